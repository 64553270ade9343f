/*
 * Validates a billing snapshot for the access-code flow and submits access codes to the server,
 * turning failures into user-facing messages. The billing constructor fills availability, ids and
 * document URLs, and the dialog must then set store, client (an ApiClient) and session (a
 * JSONObject) before checkAvailability, submitAccessCode or verifyConnection run, since each casts
 * or dereferences them. Every server request is bracketed by verifyConnection calls, so a session
 * that changes mid-request is rejected. submitAccessCode refuses to post unless available is true,
 * which the constructor or checkAvailability sets.
 */
package app.printing;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessCodeState {
  // The billing config (JSONObject constructor) fills available and the four ids and URLs; the
  // access-code dialog fills store, client, deviceName and session.
  public boolean available;
  public String accountId, profileId, privacyUrl, termsUrl;
  public SealedStore store;
  public String deviceName;
  public Object client;
  public Object session;

  /**
   * Requires a nested "billing" object whose product and plan ids match fixed values, otherwise
   * throws before any id or URL field is assigned.
   */
  public AccessCodeState(JSONObject billing) throws IOException, JSONException {
    JSONObject billingSnapshot = billing.getJSONObject("billing");
    var available = billingSnapshot.getBoolean("available");
    this.available = available;
    if (!"qri_premium".equals(billingSnapshot.getString("product_id"))
        || !"monthly".equals(billingSnapshot.getString("base_plan_id"))) {
      throw new IOException(ro.solvador.print.L10n.translate(
          "Abonamentul configurat nu este recunoscut."));
    }
    String accountId = billingSnapshot.optString("obfuscated_account_id");
    this.accountId = accountId;
    String profileId = billingSnapshot.optString("obfuscated_profile_id");
    this.profileId = profileId;
    String privacyUrl = billingSnapshot.optString("privacy_url");
    this.privacyUrl = privacyUrl;
    String termsUrl = billingSnapshot.optString("terms_url");
    this.termsUrl = termsUrl;
    // Ids are checked only when billing is available and must be 16 to 64 letters, digits,
    // underscores or hyphens; a missing key gives optString's empty string, which fails the length
    // bound.
    if (available && (accountId == null || !accountId.matches("[a-zA-Z0-9_-]{16,64}")
        || profileId == null || !profileId.matches("[a-zA-Z0-9_-]{16,64}"))) {
      throw new IOException(ro.solvador.print.L10n.translate(
          "Abonamentul nu poate fi asociat sigur acestui telefon."));
    }
    if (available && (!KeyVerifier.isSafeUrl(privacyUrl) || !KeyVerifier.isSafeUrl(termsUrl))) {
      throw new IOException(ro.solvador.print.L10n.translate(
          "Documentele abonamentului nu sunt încă disponibile."));
    }
  }

  public AccessCodeState() {}

  public static String errorMessage(Exception error) {
    // Thrown by normalizeAccessCode when the code is not 32 hex characters.
    if (error instanceof IllegalArgumentException) {
      return ro.solvador.print.L10n.translate("Introdu codul complet, de 32 de caractere.");
    }
    if (error instanceof HttpStatusException) {
      var apiError = (HttpStatusException) error;
      if (apiError.statusCode == 429) {
        // Clamps the server wait to 0..24 hours, then rounds up to whole minutes with a floor of
        // 1, e.g. 90_000 ms gives (90_000 + 59_999) / 60_000 = 2 and 0 ms gives 1.
        var waitMillis = Math.max(0, Math.min(86_400_000L, apiError.retryAfterMs));
        var minutes = Math.max(1, (waitMillis + 59_999) / 60_000);
        return ro.solvador.print.L10n.translate("Prea multe încercări. Reîncearcă peste ") + minutes
            + ro.solvador.print.L10n.translate(" minute. Nu se retrimite automat.");
      }
      if (apiError.statusCode == 403) {
        return ro.solvador.print.L10n.translate("Codul nu este valid. Verifică-l și încearcă din nou.");
      }
      if (apiError.statusCode == 422) {
        return ro.solvador.print.L10n.translate(
            "Verifică codul de acces: trebuie să conțină 32 de caractere.");
      }
      if (apiError.statusCode == 503) {
        return ro.solvador.print.L10n.translate(
            "Codurile de acces nu sunt disponibile momentan. Reîncearcă mai târziu.");
      }
      if (apiError.statusCode == 401) {
        return ro.solvador.print.L10n.translate(
            "Conectarea telefonului trebuie recuperată. Revino la pagina Conectare.");
      }
    }
    // Any other status code or exception type falls through to this generic message.
    return ro.solvador.print.L10n.translate("Activarea nu poate fi verificată momentan. Verifică "
        + "internetul și planul înainte să încerci din nou. Nu se retrimite automat.");
  }

  public static String normalizeAccessCode(String code) {
    // Null becomes an empty string so it fails the pattern below; surrounding spaces and uppercase
    // are accepted, e.g. " ABCD…" of 32 hex digits becomes "abcd…".
    var normalized = code == null ? "" : code.trim().toLowerCase(java.util.Locale.ROOT);
    if (!normalized.matches("[a-f0-9]{32}")) {
      throw new IllegalArgumentException(ro.solvador.print.L10n.translate(
          "Introdu codul complet, de 32 de caractere."));
    }
    return normalized;
  }

  public boolean checkAvailability() throws IOException, JSONException {
    // Reset first so a failed request or bad response leaves the code marked unavailable.
    available = false;
    verifyConnection();
    JSONObject response = ((ApiClient) client).getJson("/v1/mobile/access-code");
    verifyConnection();
    var accessCode = response.optJSONObject("access_code");
    // A missing or non-boolean flag is rejected instead of being coerced to false.
    if (accessCode == null || !(accessCode.opt("available") instanceof Boolean)) {
      throw new IOException(ro.solvador.print.L10n.translate(
          "Disponibilitatea codului nu poate fi verificată."));
    }
    available = accessCode.getBoolean("available");
    return available;
  }

  public EntitlementInfo submitAccessCode(String code) throws IOException,
      NoSuchAlgorithmException, JSONException {
    var api = (ApiClient) this.client;
    var store = this.store;
    var normalized = normalizeAccessCode(code);
    verifyConnection();
    if (!available) {
      // Thrown locally with status 503 so errorMessage shows the same unavailable message as a
      // server 503.
      throw new HttpStatusException(503, "access_code_unavailable",
          ro.solvador.print.L10n.translate("Codurile nu sunt disponibile."));
    }
    // A stored plan snapshot is fetched first when none exists, before the code is posted.
    if (OwnerUtils.loadPlanSnapshot(store) == null) {
      OwnerUtils.refreshPlan(store, api, deviceName);
    }
    verifyConnection();
    JSONObject response = api.postJson("/v1/mobile/access-code", new JSONObject().put("code", normalized));
    // Rechecked after the post so a session switch during the request is not applied to the new
    // session's store.
    verifyConnection();
    return OwnerUtils.activatePlan(store, api, response, true);
  }

  /** Other name the access-code dialog's worker uses for submitAccessCode. */
  public EntitlementInfo fetchEntitlement(String code) throws IOException, NoSuchAlgorithmException, JSONException {
    return submitAccessCode(code);
  }

  /**
   * Throws unless the expected session has a non-empty token and its token, account id and origin
   * all equal the store's current session info.
   */
  public void verifyConnection() throws IOException {
    var api = (ApiClient) this.client;
    var sessionInfo = store.getSessionInfo();
    var expected = (JSONObject) this.session;
    if (expected.optString("token").isEmpty()
        || !expected.optString("token").equals(sessionInfo.optString("token"))
        || !expected.optString("account_id").equals(sessionInfo.optString("account_id"))
        || !expected.optString("origin").equals(sessionInfo.optString("origin"))) {
      throw new IOException(ro.solvador.print.L10n.translate(
          "Conectarea s-a schimbat. Închide și deschide din nou codul de acces."));
    }
    var baseUrl = (String) api.baseUrl;
    LocalPrinterCatalog.normalizeServerUrl(expected.optString("origin"));
    // Also requires the client's base URL to match the configured origin and its token to match
    // the expected one.
    if (!baseUrl.equals(ServerConfig.origin())
        || !((String) api.sessionToken).equals(expected.optString("token"))) {
      throw new IOException(ro.solvador.print.L10n.translate(
          "Conectarea s-a schimbat. Închide și deschide din nou codul de acces."));
    }
  }
}
