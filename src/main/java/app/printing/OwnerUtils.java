/*
 * Guards a phone printing client's session-bound state and validates the JSON it stores and
 * exchanges. Plan entitlements are cached in a SealedStore as a snapshot tied to the session's
 * origin, account id and a SHA-256 fingerprint of its token; checkConnection, snapshotMatches and
 * savePlanSnapshot refuse to read or write that snapshot once the session differs. Job objects are
 * reduced to an effective state and a normalized hold reason, which drive both the long and short
 * status texts. Queue entries feed per-printer usage records kept for 30 days and trimmed to 128
 * records. Other helpers check print options, owners, LAN printer QR codes, private pins and pin
 * approvals, and fail with translated IOExceptions or IllegalArgumentException.
 */
package app.printing;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;

/**
 * Has only static members; because it is abstract, it cannot be instantiated directly.
 */
public abstract class OwnerUtils {
  /** The form without a server answer (phone bootstrap): the client must still match the session. */
  public static void activatePlan(SealedStore prefs, ApiClient api) throws IOException {
    // Only compares the client with the stored session; no snapshot is read or written.
    checkConnection(prefs, api);
  }

  /**
   * Accepts a server installation answer only when the connection still matches, a subscription is
   * confirmed if one is expected, and a snapshot for the same installation already exists. On
   * success it overwrites that snapshot.
   */
  public static EntitlementInfo activatePlan(SealedStore prefs, ApiClient api, JSONObject installation, boolean
      expectsSubscription) throws IOException, NoSuchAlgorithmException, JSONException {
    // Read before the check so that savePlanSnapshot, which compares it against a fresh read,
    // rejects the write if the session changed in between.
    JSONObject session = prefs.getSessionInfo();
    checkConnection(prefs, api);
    EntitlementInfo entitlement = new EntitlementInfo(installation);
    // For example, a premium entitlement with source "play" passes, while a premium one from any
    // other source, or a non-premium one, throws whenever a subscription is expected.
    if (expectsSubscription && (!entitlement.isPremium() || (!"admin_grant".equals(entitlement.source)
        && !"play".equals(entitlement.source)))) {
      throw new IOException(L10n.translate("Activarea nu a fost confirmată de server. Verifică planul."));
    }
    EntitlementInfo previous = loadPlanSnapshot(prefs);
    // loadPlanSnapshot also returns null when the session no longer matches, so activation cannot
    // succeed until refreshPlan has stored a snapshot for this session.
    if (previous == null || !previous.installationId.equals(entitlement.installationId)) {
      throw new IOException(L10n.translate("Identitatea telefonului s-a schimbat. Verifică din nou abonamentul."));
    }
    savePlanSnapshot(prefs, session, entitlement);
    return entitlement;
  }

  /**
   * A missing key is accepted unless required. A present value must be a String that is not blank,
   * at most maximum UTF-16 chars long, and free of control characters. A JSON null is not a
   * String, so it fails.
   */
  public static void requireString(JSONObject object, String key, int maximum, boolean required)
      throws JSONException {
    if (!object.has(key)) {
      if (required) throw new IllegalArgumentException();
      return;
    }
    Object value = object.get(key);
    if (!(value instanceof String) || ((String) value).trim().isEmpty()
        || ((String) value).length() > maximum || ((String) value).matches("(?s).*[\\p{Cntrl}].*")) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Any parse error, missing "data" or session mismatch yields null. The "{}" default never
   * matches a session because its fields are empty.
   */
  public static EntitlementInfo loadPlanSnapshot(SealedStore prefs) {
    try {
      JSONObject snapshot = new JSONObject(prefs.getSecret("plan_snapshot", "{}"));
      if (!snapshotMatches(snapshot, prefs.getSessionInfo())) return null;
      return new EntitlementInfo(snapshot.getJSONObject("data"));
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Checks both the effective state and the local "state" field, so a job cancelled on either side
   * counts.
   */
  public static boolean isCancelled(JSONObject job) {
    return "cancelled".equals(effectiveState(job))
        || "cancelled".equals(job.optString("state"));
  }

  /**
   * With no client there is nothing to compare. Otherwise the client must point at the configured
   * origin and carry the session's current token.
   */
  public static void checkConnection(SealedStore prefs, ApiClient api) throws IOException {
    if (api == null) {
      return;
    }
    JSONObject session = prefs.getSessionInfo();
    // Validates the stored origin; the normalized value itself is not needed here.
    LocalPrinterCatalog.normalizeServerUrl(session.optString("origin"));
    if (!api.origin.equals(ServerConfig.origin())
        || !api.token.equals(session.optString("token"))) {
      throw new IOException(L10n.translate("Conectarea s-a schimbat. Reia explicit operațiunea."));
    }
  }

  /**
   * Builds a fresh object holding only the four checked fields, so any extra keys in raw are
   * dropped. For example, copies 2, paper "A4", color "mono" and duplex "long_edge" pass. A
   * missing copies value defaults to 0 and is rejected.
   */
  public static JSONObject buildPrintOptions(JSONObject raw) throws IOException, JSONException {
    int copies = raw.optInt("copies", 0);
    String paper = raw.optString("paper");
    String color = raw.optString("color");
    String sides = raw.optString("duplex");
    if (copies < 1 || copies > 99 || !paper.matches("[a-zA-Z0-9_-]{1,128}")
        || (!"mono".equals(color) && !"color".equals(color))
        || (!"simplex".equals(sides) && !"long_edge".equals(sides)
            && !"short_edge".equals(sides))) {
      throw new IOException(L10n.translate("Opțiunile documentului nu sunt valide."));
    }
    return new JSONObject().put("copies", copies).put("paper", paper).put("color", color)
        .put("duplex", sides);
  }

  /**
   * The source origin is only validated; the result always carries ServerConfig.origin(). The
   * account id must be 1 to 128 characters from letters, digits, '_' and '-'.
   */
  public static JSONObject buildOwner(JSONObject source) throws IOException, JSONException {
    LocalPrinterCatalog.normalizeServerUrl(source.optString("origin"));
    String account = source.optString("account_id");
    if (account.isEmpty() || account.length() > 128 || !account.matches("[a-zA-Z0-9_-]+")) {
      throw new IOException(L10n.translate("Identitatea telefonului nu este disponibilă."));
    }
    return new JSONObject().put("origin", ServerConfig.origin()).put("account_id", account);
  }

  /**
   * Owner and options are canonicalized before the "system" check, so an invalid owner or options
   * fails with its own message first.
   */
  public static JSONObject buildDocumentSource(String source, JSONObject owner, JSONObject options)
      throws IOException, JSONException {
    if (!"share".equals(source) && !"picker".equals(source) && !"system".equals(source)) {
      throw new IOException(L10n.translate("Sursa documentului nu este acceptată."));
    }
    JSONObject result = new JSONObject().put("source", source);
    if (owner != null) {
      result.put("owner", buildOwner(owner));
    }
    if (options != null) {
      result.put("options", buildPrintOptions(options));
    }
    // A "system" source must carry both an owner and options. "share" and "picker" may omit
    // either.
    if ("system".equals(source)
        && (owner == null || options == null)) {
      throw new IOException(L10n.translate("Documentul Android trebuie să păstreze identitatea și opțiunile alese."));
    }
    return result;
  }

  /**
   * Either the effective state is "submitted" or the local state is "delivered".
   */
  public static boolean isSubmitted(JSONObject job) {
    String state = effectiveState(job);
    return "submitted".equals(state) || "delivered".equals(job.optString("state"));
  }

  /**
   * The order of checks sets precedence. A dismissed or locally cancelled job wins over
   * everything, then submission, then cancellation, then the quota and local holds. These holds
   * win over a "failed" state, and the remaining holds win over "spooling" and the waiting texts.
   */
  public static String describeStatus(JSONObject job) {
    if (job.optBoolean("dismissed") || job.optBoolean("cancelled_locally")) {
      return L10n.translate("Trimiterea de pe telefon a fost oprită. O copie preluată deja de Windows poate fi imprimată.");
    }
    if (isSubmitted(job)) {
      return L10n.translate(job.has("lan")
          ? "Predat direct imprimantei din rețeaua locală. Nu este o confirmare a imprimării pe hârtie."
          : "Predat cozii Windows. Nu este o confirmare a imprimării pe hârtie.");
    }
    if (isCancelled(job)) return L10n.translate("Document anulat.");
    String state = effectiveState(job);
    String hold = holdReason(job);
    if ("quota".equals(hold)) {
      return L10n.translate("Documentul depășește paginile gratuite rămase luna aceasta. Nu a fost trimis. Verifică planul sau reia după reînnoirea limitei.");
    }
    if ("local_uncertain".equals(hold)) {
      return L10n.translate("Imprimarea nu a fost confirmată. Verifică imprimanta înainte de a trimite din nou; poate ieși încă un exemplar.");
    }
    if ("local_failed".equals(hold)) {
      return L10n.translate("Documentul nu a putut fi imprimat. Verifică imprimanta și opțiunile înainte de o nouă trimitere.");
    }
    if ("needs_attention".equals(state)) {
      return L10n.translate("Imprimarea nu a fost confirmată. Verifică imprimanta înainte de a trimite din nou; poate ieși încă un exemplar.");
    }
    if ("failed".equals(state)) {
      return L10n.translate("Documentul nu a putut fi imprimat. Verifică imprimanta și opțiunile înainte de o nouă trimitere.");
    }
    // holdReason never returns null, so the switch is safe. An empty reason matches no case and
    // falls through to the state-based texts.
    switch (hold) {
      case "capabilities":
        // && binds tighter than ||, so the A4 prefix appears either when the job has "lan", or
        // when its target's device_id is "local_network".
        String media = job.has("lan") || job.optJSONObject("target") != null
            && "local_network".equals(job.optJSONObject("target").optString("device_id"))
            ? L10n.translate("Hârtie") + ": A4. " : "";
        return media + L10n.translate("Setările documentului nu mai sunt acceptate de imprimanta aleasă. Verifică destinația și opțiunile. Documentul este păstrat pe telefon; trimiterea automată este oprită.");
      case "retry_limit":
        return L10n.translate("Trimiterea automată s-a oprit după 5 încercări nereușite. Documentul este păstrat pe telefon. După verificarea conexiunii, poți reîncerca aceeași cerere; nu trebuie să adaugi documentul din nou.");
      case "target":
        return L10n.translate("Accesul la imprimanta aleasă nu este disponibil. Verifică asocierea cu calculatorul. Documentul este păstrat pe telefon; trimiterea automată este oprită.");
      case "unknown":
        return L10n.translate("Trimiterea necesită verificare. Documentul este păstrat pe telefon; trimiterea automată este oprită.");
      case "auth":
        return L10n.translate("Sesiunea trebuie recuperată; documentul este păstrat pe telefon. Trimiterea automată este oprită.");
      case "protocol":
        return L10n.translate("Cererea sau răspunsul de imprimare nu a putut fi validat. Documentul este păstrat pe telefon; trimiterea automată este oprită. O reîncercare păstrează aceeași cerere.");
      case "key_changed":
        return L10n.translate("Cheia calculatorului nu mai corespunde asocierii păstrate. Verifică asocierea înainte de retrimitere. Documentul este păstrat pe telefon; trimiterea automată este oprită.");
    }
    if ("spooling".equals(state)) return L10n.translate("Calculatorul pregătește imprimarea.");
    // Without a target the user must still choose a printer. Otherwise the waiting text depends on
    // whether the job goes over the local network.
    return !job.has("target") ? L10n.translate("Alege imprimanta pentru acest document.")
        : L10n.translate(job.has("lan")
            ? "Așteaptă imprimanta din aceeași rețea locală."
            : "Păstrat pe telefon. Așteaptă conexiunea și calculatorul.");
  }

  /**
   * Returns a copy built from the stored text, so changes by the caller do not reach the stored
   * map. A pin that belongs to a different owner is treated as missing.
   */
  public static JSONObject loadPrivatePin(SealedStore prefs, String computerId, JSONObject account)
      throws IOException, JSONException {
    JSONObject all = new JSONObject(prefs.getSecret("private_pins_v1", "{}"));
    JSONObject pin = all.optJSONObject(computerId);
    if (pin == null || !sameOwner(pin.optJSONObject("owner"), account)) {
      throw new IOException(L10n.translate("Scanează noul QR de pe acest calculator pentru transfer privat."));
    }
    return new JSONObject(pin.toString());
  }

  /**
   * A missing "hold" gives "" and passes through. Any unrecognized value, such as "disk_full",
   * becomes "unknown", so callers only ever see the listed reasons.
   */
  public static String holdReason(JSONObject job) {
    String reason = job.optString("hold");
    switch (reason) {
      case "": case "auth": case "quota": case "unknown": case "capabilities": case "target":
      case "protocol": case "key_changed": case "local_failed": case "local_uncertain":
      case "retry_limit": return reason;
      default: return "unknown";
    }
  }

  /**
   * A string that cannot be parsed as a URI returns false instead of throwing.
   */
  public static boolean isLanUri(String address) {
    try {
      java.net.URI uri = new java.net.URI(address);
      return "qri-print".equals(uri.getScheme()) && "lan".equals(uri.getHost());
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Joins origin, account, computer and printer with newlines and hashes the result. Equal inputs
   * give the same hex key, which lets summarizePrinterUsage's pending list line up with
   * updatePrinterUsage's records.
   */
  public static String usageKey(String computerId, String printerId, JSONObject owner)
      throws NoSuchAlgorithmException {
    return LocalPrinterCatalog.sha256Hex(owner.optString("origin") + "\n"
        + owner.optString("account_id") + "\n" + computerId + "\n" + printerId);
  }

  /**
   * Returns a detached list, so callers such as updatePrinterUsage can remove keys from the object
   * while walking the list.
   */
  public static java.util.ArrayList<String> keysOf(JSONObject object) {
    java.util.ArrayList<String> keys = new java.util.ArrayList<>();
    java.util.Iterator<String> iterator = object.keys();
    while (iterator.hasNext()) keys.add(iterator.next());
    return keys;
  }

  /**
   * Validates in stages: URI shape, query format, base64url decoding, strict UTF-8 decoding, a
   * nesting pre-scan, then field checks. Any exception along the way, including a JSON error,
   * becomes IllegalArgumentException("lan_qr_invalid").
   */
  public static JSONObject parseLanQr(String raw) {
    try {
      if (raw == null || raw.length() > 8_192) throw new IllegalArgumentException();
      java.net.URI uri = new java.net.URI(raw);
      // The URI must have no user info, port or fragment, and an empty path, so only the scheme,
      // host and query carry data.
      if (!isLanUri(raw) || uri.getRawUserInfo() != null || uri.getPort() != -1
          || uri.getRawFragment() != null
          || !java.util.Objects.equals("", uri.getRawPath())) {
        throw new IllegalArgumentException();
      }
      String query = uri.getRawQuery();
      // The query must be exactly "v=1&data=" followed by 1 to 7500 unpadded base64url characters.
      // Any other parameter order or extra parameter is rejected.
      if (query == null || !query.matches("v=1&data=[A-Za-z0-9_-]{1,7500}")) {
        throw new IllegalArgumentException();
      }
      byte[] bytes = java.util.Base64.getUrlDecoder().decode(query.substring("v=1&data=".length()));
      if (bytes.length > 6_144) throw new IllegalArgumentException();
      // REPORT makes malformed bytes raise an exception instead of being replaced, so the catch
      // below turns them into an invalid-QR error.
      String json = java.nio.charset.StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
          .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
      // Limits nesting depth and structure count before handing the text to the JSON parser.
      int depth = 0;
      boolean quoted = false;
      boolean escaped = false;
      int structures = 0;
      for (int index = 0; index < json.length(); index += 1) {
        char character = json.charAt(index);
        // Brackets inside string literals are ignored. An escaped quote does not end the string,
        // because the character after a backslash is skipped.
        if (quoted) {
          if (escaped) escaped = false;
          else if (character == '\\') escaped = true;
          else if (character == '"') quoted = false;
        } else if (character == '"') {
          quoted = true;
        } else if (character == '{' || character == '[') {
          depth += 1;
          structures += 1;
          // For example, {"a":[{}]} reaches depth 3 with 3 structures and passes; a fifth nested
          // level, or a 33rd object or array anywhere, is rejected.
          if (depth > 4 || structures > 32) throw new IllegalArgumentException();
        } else if (character == '}' || character == ']') {
          depth -= 1;
          if (depth < 0) throw new IllegalArgumentException();
        }
      }
      // Rejects unbalanced brackets and an unterminated string before the JSON parser sees them.
      if (depth != 0 || quoted) throw new IllegalArgumentException();
      JSONObject descriptor = new JSONObject(json);
      // "v" must be numeric and equal to 1, so 1.0 also passes. Only the six listed keys may
      // appear, and "uri" must be a string; "name" is required by the check below.
      if (!(descriptor.opt("v") instanceof Number) || descriptor.getDouble("v") != 1
          || !Arrays.asList("v", "uri", "name", "windows_printer_key", "windows_device_id",
              "media_default").containsAll(keysOf(descriptor))
          || !(descriptor.opt("uri") instanceof String)) {
        throw new IllegalArgumentException();
      }
      // Replaces the given uri with the form produced by EndpointAddress.parse, which also rejects
      // addresses it cannot parse.
      descriptor.put("uri", EndpointAddress.parse(descriptor.getString("uri")).uri);
      requireString(descriptor, "name", 120, true);
      requireString(descriptor, "windows_printer_key", 128, false);
      requireString(descriptor, "windows_device_id", 64, false);
      if (descriptor.has("media_default")) {
        JSONObject media = descriptor.getJSONObject("media_default");
        // At most four keys are allowed: width, height and the optional id and label.
        if (media.length() > 4) throw new IllegalArgumentException();
        for (String key : new String[] {"width_mils", "height_mils"}) {
          // media.get throws when the key is absent, so both dimensions are required.
          Object value = media.get(key);
          // Each dimension must be a finite whole number from 100 to 100000. For example, 8500 and
          // 8500.0 pass, while 8500.5 and 50 fail.
          if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
              || ((Number) value).doubleValue() != Math.rint(((Number) value).doubleValue())
              || ((Number) value).doubleValue() < 100
              || ((Number) value).doubleValue() > 100_000) {
            throw new IllegalArgumentException();
          }
        }
        requireString(media, "id", 128, false);
        requireString(media, "label", 128, false);
      }
      return descriptor;
    } catch (Exception ignored) {
      throw new IllegalArgumentException("lan_qr_invalid");
    }
  }

  /**
   * Requires a matching connection and a non-empty token, then fetches the entitlement and stores
   * it as the new snapshot for this session.
   */
  public static EntitlementInfo refreshPlan(SealedStore prefs, ApiClient api, String computerName)
      throws IOException, NoSuchAlgorithmException, JSONException {
    JSONObject session = prefs.getSessionInfo();
    checkConnection(prefs, api);
    if (session.optString("token").isEmpty()) {
      throw new IOException(L10n.translate("Conectează telefonul pentru a verifica planul."));
    }
    EntitlementInfo snapshot = loadPlanSnapshot(prefs);
    JSONObject installation;
    // An installation already registered with this version only needs the entitlement.
    if (snapshot != null && "1.1.1".equals(snapshot.raw.optJSONObject("installation")
        .optString("version"))) {
      installation = api.getJson("/v1/entitlement");
    } else {
      // When the installation is new or was registered with another version, it is registered
      // first. If the answer lacks an entitlement, a second request fetches it.
      installation = api.postJson("/v1/installation", new JSONObject()
          .put("name", computerName).put("version", "1.1.1").put("platform", "android"));
      if (!installation.has("entitlement")) installation = api.getJson("/v1/entitlement");
    }
    EntitlementInfo refreshed = new EntitlementInfo(installation);
    savePlanSnapshot(prefs, session, refreshed);
    return refreshed;
  }

  /**
   * An empty session token never matches, so a signed-out session never reads a snapshot. The
   * token is compared only through its SHA-256 hex fingerprint.
   */
  public static boolean snapshotMatches(JSONObject snapshot, JSONObject session)
      throws NoSuchAlgorithmException {
    return !session.optString("token").isEmpty()
        && snapshot.optString("origin").equals(session.optString("origin"))
        && snapshot.optString("account_id").equals(session.optString("account_id"))
        && snapshot.optString("session_fingerprint")
            .equals(LocalPrinterCatalog.sha256Hex(session.optString("token")));
  }

  /**
   * False if either side is null or the candidate has no account id, so two owners that are both
   * empty do not count as the same.
   */
  public static boolean sameOwner(JSONObject candidate, JSONObject account) {
    return candidate != null && account != null && !candidate.optString("account_id").isEmpty()
        && candidate.optString("origin").equals(account.optString("origin"))
        && candidate.optString("account_id").equals(account.optString("account_id"));
  }

  /**
   * getString makes a missing session origin or token throw before anything is written. The built
   * snapshot is checked against a fresh session read, so a snapshot captured from an older session
   * is never stored.
   */
  public static void savePlanSnapshot(SealedStore prefs, JSONObject session, EntitlementInfo entitlement)
      throws IOException, NoSuchAlgorithmException, JSONException {
    JSONObject snapshot = new JSONObject().put("origin", session.getString("origin"))
        .put("account_id", session.optString("account_id"))
        .put("session_fingerprint", LocalPrinterCatalog.sha256Hex(session.getString("token")))
        .put("data", entitlement.raw).put("observed_at", System.currentTimeMillis());
    if (!snapshotMatches(snapshot, prefs.getSessionInfo())) {
      throw new IOException(L10n.translate("Conectarea s-a schimbat. Planul anterior nu va fi aplicat."));
    }
    prefs.putSecret("plan_snapshot", snapshot.toString());
  }

  /**
   * Synchronized on the class, so concurrent calls cannot interleave the read-modify-write of the
   * pin map and lose an update.
   */
  public static synchronized void savePrivatePin(SealedStore prefs, JSONObject account, JSONObject privatePin)
      throws IOException, JSONException {
    JSONObject all = new JSONObject(prefs.getSecret("private_pins_v1", "{}"));
    // Stores a copy with a canonical owner. device_id and recipient_kid must be present, or
    // getString throws.
    JSONObject pin = new JSONObject(privatePin.toString());
    pin.put("owner", buildOwner(account));
    JSONObject current = all.optJSONObject(pin.getString("device_id"));
    // A pin for the same owner may be replaced only while its recipient key id stays the same. A
    // pin belonging to another owner is overwritten.
    if (current != null && sameOwner(current.optJSONObject("owner"), account)
        && !current.optString("recipient_kid").equals(pin.getString("recipient_kid"))) {
      throw new IOException(L10n.translate("Cheia calculatorului diferă de asocierea păstrată."));
    }
    all.put(pin.getString("device_id"), pin);
    prefs.putSecret("private_pins_v1", all.toString());
  }

  /**
   * Precedence differs from describeStatus: an uncertain send is reported before the quota hold,
   * and the quota hold before a failed state. Local failure holds have no short text and return
   * "".
   */
  public static String shortStatus(JSONObject job) {
    if (isSubmitted(job) || isCancelled(job)) return "";
    if ("needs_attention".equals(effectiveState(job))) return L10n.translate("Trimitere incertă");
    if ("quota".equals(holdReason(job))) return L10n.translate("Pagini Free epuizate");
    if ("failed".equals(effectiveState(job))) return L10n.translate("Trimitere nereușită");
    switch (holdReason(job)) {
      case "capabilities": return L10n.translate("Verifică opțiunile");
      case "target": return L10n.translate("Verifică destinația");
      case "quota": return L10n.translate("Pagini Free epuizate");
      case "auth": return L10n.translate("Recuperează conectarea");
      case "key_changed": return L10n.translate("Verifică asocierea");
      case "retry_limit": return L10n.translate("Oprit după 5 încercări");
      case "protocol":
      case "unknown": return L10n.translate("Necesită verificare");
    }
    return "";
  }

  /**
   * Updates the usage records first, which changes the queue, and then returns a detached copy
   * stamped with now. The "pending" list holds the usage key of each entry that has an owner and a
   * target, is not delivered or cancelled, and is not dismissed.
   */
  public static JSONObject summarizePrinterUsage(JSONObject queue, long now)
      throws NoSuchAlgorithmException, JSONException {
    updatePrinterUsage(queue, now);
    JSONObject summary = new JSONObject(queue.getJSONObject("printer_usage").toString())
        .put("captured_at", now);
    JSONArray pending = new JSONArray();
    for (int index = 0; index < queue.getJSONArray("entries").length(); index += 1) {
      JSONObject entry = queue.getJSONArray("entries").getJSONObject(index);
      JSONObject input = entry.optJSONObject("input");
      JSONObject owner = input == null ? null : input.optJSONObject("owner");
      JSONObject target = entry.optJSONObject("target");
      if (owner != null && target != null && !entry.optString("state").matches("delivered|cancelled")
          && !entry.optBoolean("dismissed")) {
        pending.put(usageKey(target.optString("device_id"), target.optString("printer_id"), owner));
      }
    }
    return summary.put("pending", pending);
  }

  public static String effectiveState(JSONObject job) {
    // States that JobStates treats as local override the remote status. Without a remote object,
    // the local state is used as well.
    if (JobStates.isLocalState(job.optString("state"))) return job.optString("state");
    JSONObject remote = job.optJSONObject("remote");
    if (remote == null) return job.optString("state");
    return remote.optString("status");
  }

  /**
   * Each entry is counted at most once, and only if it has an owner with an account id, a target,
   * and a submitted LAN phase or remote status. Counts are kept per usage key as daily tallies
   * plus the newest acceptance time.
   */
  public static void updatePrinterUsage(JSONObject queue, long now)
      throws NoSuchAlgorithmException, JSONException {
    JSONObject usage = queue.optJSONObject("printer_usage");
    if (usage == null) {
      usage = new JSONObject().put("began", now).put("records", new JSONObject());
      queue.put("printer_usage", usage);
    }
    JSONObject records = usage.getJSONObject("records");
    JSONArray entries = queue.getJSONArray("entries");
    // Daily counts are kept for the last 30 days.
    long firstDay = now / 86400000L - 29L;
    for (int index = 0; index < entries.length(); index += 1) {
      JSONObject entry = entries.getJSONObject(index);
      if (entry.optBoolean("printer_usage_counted")) continue;
      JSONObject owner = null;
      JSONObject input = entry.optJSONObject("input");
      if (input != null) owner = input.optJSONObject("owner");
      JSONObject target = entry.optJSONObject("target");
      JSONObject remote = entry.optJSONObject("remote");
      JSONObject lan = entry.optJSONObject("lan");
      if (owner == null || target == null || owner.optString("account_id").isEmpty()) continue;
      boolean lanSubmitted = lan != null && "submitted".equals(lan.optString("phase"));
      boolean remoteSubmitted = remote != null && "submitted".equals(remote.optString("status"));
      if (!lanSubmitted && !remoteSubmitted) continue;
      // LAN submissions use accepted_at, or copy_retained_at as a fallback. Remote submissions use
      // the remote "updated_at" instant, and 0 when it is missing or unparsable.
      long acceptedAt = entry.optLong("accepted_at", entry.optLong("copy_retained_at", 0L));
      if (!lanSubmitted) {
        acceptedAt = 0L;
        try {
          acceptedAt = Instant.parse(remote.getString("updated_at")).toEpochMilli();
        } catch (Exception ignored) {
        }
      }
      // The flag is set before the time check, so entries with a zero or future time are marked
      // and never reconsidered, and they leave no record.
      entry.put("printer_usage_counted", true);
      if (acceptedAt > 0L && acceptedAt <= now) {
        String key = usageKey(target.optString("device_id"), target.optString("printer_id"), owner);
        JSONObject record = records.optJSONObject(key);
        if (record == null) {
          record = new JSONObject().put("last", 0).put("days", new JSONObject());
          records.put(key, record);
        }
        // "last" keeps the newest acceptance time even when entries arrive out of order.
        record.put("last", Math.max(acceptedAt, record.optLong("last")));
        long day = acceptedAt / 86400000L;
        if (day >= firstDay) {
          JSONObject days = record.getJSONObject("days");
          days.put(Long.toString(day), days.optInt(Long.toString(day)) + 1);
        }
      }
    }
    // Removes day keys older than firstDay or not numeric. Records whose last use is more than 31
    // days old (31 × 86400000 ms) are then dropped.
    ArrayList keys = keysOf(records);
    for (int index = 0; index < keys.size(); index += 1) {
      String key = (String) keys.get(index);
      JSONObject record = records.getJSONObject(key);
      JSONObject days = record.getJSONObject("days");
      ArrayList dayKeys = keysOf(days);
      for (int dayIndex = 0; dayIndex < dayKeys.size(); dayIndex += 1) {
        String dayKey = (String) dayKeys.get(dayIndex);
        try {
          if (Long.parseLong(dayKey) < firstDay) days.remove(dayKey);
        } catch (NumberFormatException e) {
          days.remove(dayKey);
        }
      }
      // Records without use in the last 31 days are dropped.
      if (record.optLong("last") < now - 2678400000L) records.remove(key);
    }
    // Evicts the least recently used records until the size limits are met.
    while (records.length() > 128 || usage.toString().length() > 65536) {
      ArrayList candidates = keysOf(records);
      long oldest = Long.MAX_VALUE;
      String oldestKey = null;
      for (int index = 0; index < candidates.size(); index += 1) {
        String key = (String) candidates.get(index);
        if (records.getJSONObject(key).optLong("last") < oldest) {
          oldest = records.getJSONObject(key).optLong("last");
          oldestKey = key;
        }
      }
      // Stops once no records are left, even if the serialized usage is still over the size limit,
      // so the loop cannot run forever.
      if (oldestKey == null) break;
      records.remove(oldestKey);
      // "began" is reset on each eviction, so it shows when the retained history last lost a
      // record.
      usage.put("began", now);
    }
  }

  /**
   * Each expected id in the scanned pin, when present, must equal the server's answer, and a
   * request id in the scanned response must match too. Both key ids must match, and both recipient
   * keys must verify against the recipient key id. The approval is built from the server's values.
   */
  public static JSONObject buildPinApproval(JSONObject scannedQr, JSONObject apiResponse)
      throws HttpStatusException, IOException, ParseException, JSONException {
    JSONObject privatePin = scannedQr.getJSONObject("private_pin");
    if (!privatePin.optString("expected_account_id").isEmpty()
        && !privatePin.getString("expected_account_id")
        .equals(apiResponse.getJSONObject("user").getString("id"))) {
      throw new IOException(L10n.translate("Asocierea nu poate înlocui identitatea telefonului."));
    }
    if (!privatePin.optString("expected_installation_id").isEmpty()
        && !privatePin.getString("expected_installation_id")
        .equals(apiResponse.getString("installation_id"))) {
      throw new IOException(L10n.translate("Asocierea nu poate înlocui planul telefonului."));
    }
    if (!privatePin.optString("expected_device_id").isEmpty()
        && !privatePin.getString("expected_device_id")
        .equals(apiResponse.getJSONObject("device").getString("id"))) {
      throw new IOException(L10n.translate("Asocierea nu poate înlocui calculatorul verificat."));
    }
    if (scannedQr.optJSONObject("response") != null
        && scannedQr.getJSONObject("response").has("request_id")
        && !scannedQr.getJSONObject("response").getString("request_id")
        .equals(apiResponse.optString("request_id"))) {
      throw new IOException(L10n.translate("Aprobarea aparține altei cereri de asociere."));
    }
    String recipientId = apiResponse.getString("recipient_kid");
    String senderId =
        apiResponse.getString("private_sender_kid");
    if (!recipientId.equals(privatePin.getString("recipient_kid"))
        || !senderId.equals(privatePin.getString("sender_kid"))) {
      throw new IOException(
          L10n.translate("Cheile aprobate nu corespund codului QR scanat."));
    }
    // The server's recipient key is verified and returned; the scanned key is only verified
    // against the same key id.
    JSONObject recipientKey = apiResponse.getJSONObject("private_recipient_jwk");
    KeyVerifier.verify(recipientId, recipientKey);
    KeyVerifier.verify(recipientId, privatePin.getJSONObject("recipient_jwk"));
    JSONObject approval = new JSONObject();
    String deviceId = apiResponse.getJSONObject("device").getString("id");
    // Device and installation ids are validated before they go into the approval.
    Checks.validateIdentity(deviceId);
    approval.put("device_id", deviceId);
    String installationId = apiResponse.getString("installation_id");
    Checks.validateIdentity(installationId);
    return approval.put("installation_id", installationId)
        .put("recipient_kid", recipientId).put("sender_kid", senderId)
        .put("recipient_jwk", recipientKey);
  }

  // Names the queue's callers use for members above.
  public static JSONObject canonicalOwner(JSONObject source) throws IOException, JSONException { return buildOwner(source); }
  public static JSONObject canonicalOptions(JSONObject raw) throws IOException, JSONException { return buildPrintOptions(raw); }
  public static JSONObject buildInput(String source, JSONObject owner, JSONObject options) throws IOException, JSONException { return buildDocumentSource(source, owner, options); }
}
