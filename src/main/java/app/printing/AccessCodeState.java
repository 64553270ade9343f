package app.printing;

import com.google.android.gms.internal.measurement.A5;
import com.google.android.gms.internal.measurement.F5;
import com.google.android.gms.internal.measurement.G6;
import com.google.android.gms.internal.measurement.H5;
import com.google.android.gms.internal.measurement.I5;
import com.google.android.gms.internal.measurement.I6;
import com.google.android.gms.internal.measurement.L5;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

import org.json.JSONException;
import org.json.JSONObject;

import checks.Arguments;
import codec.HttpCodec;
import collect.ArrayBackedSet;
import collect.FixedMap;
import collect.FixedSet;
import collect.ListBuilder;
import collect.ListView;
import connection.ConnectionStream;
import connection.HttpCall;
import connection.PooledConnection;
import connection.RouteFinder;
import flags.FlagReader;
import http.ResponseBuilder;
import http2.ShutdownException;
import http2.StreamError;
import maps.MapBuilder;

public final class AccessCodeState {
  // Shared slots; what each one holds depends on the constructor that filled it.
  public boolean available;
  public Object token;
  public Object context;
  public Object client;
  public Object session;

  public AccessCodeState(L5 snapshot, FlagReader reader) {
    this.available = true;
    // The snapshot's flags and config are read separately. Overrides from the config replace or
    // extend the flags.
    I5 flags = snapshot.a;
    F5 config = snapshot.b;
    if (flags.a_3.isEmpty()) {
      F5.A().equals(config);
    }
    token = config.t();
    this.context = config.u();
    Map overrideMap;
    if (config.x() == 0) {
      overrideMap = null;
    } else {
      overrideMap = config.y();
    }
    if (overrideMap != null) {
      Collection keys = overrideMap.keySet();
      if (!(keys instanceof FixedSet) || keys instanceof SortedSet || ((FixedSet) keys).isPartial()) {
        Object[] keyArray = keys.toArray();
        FixedSet.create(keyArray.length, keyArray);
      }
    } else {
      Object[] emptyKeys = ArrayBackedSet.EMPTY_ARRAY;
    }
    I5 current = snapshot.a;
    if (config.x() > 0) {
      Iterable overrides = config.y().values();
      FixedMap overrideValues;
      if (overrides == null) {
        overrideValues = FixedMap.EMPTY;
      } else {
        MapBuilder builder = new MapBuilder(4);
        for (A5 flag : (Iterable<A5>) overrides) {
          int kind = flag.H();
          if (kind == 0) {
            throw null;
          }
          // The kind is 1-based. Kind 0 throws a NullPointerException, and any kind above 5 fails
          // the whole override set.
          switch (kind - 1) {
            case 0:
              builder.put(flag.t(), flag.u());
              break;
            case 1:
              builder.put(flag.t(), flag.v());
              break;
            case 2:
              builder.put(flag.t(), flag.w());
              break;
            case 3:
              builder.put(flag.t(), flag.x());
              break;
            case 4:
              builder.put(flag.t(), flag.y().k());
              break;
            default:
              throw new IllegalStateException(
                  "Could not serialize Flag for override: ".concat(String.valueOf(flag.t())));
          }
        }
        overrideValues = builder.build(false);
      }
      // With no usable overrides, the snapshot's flag list is used unchanged.
      if (!overrideValues.isEmpty()) {
        HashMap remaining = new HashMap<>(overrideValues);
        ListBuilder merged = new ListBuilder();
        Iterator iterator = current.a_3.iterator();
        while (iterator.hasNext()) {
          H5 flag = (H5) iterator.next();
          String name = flag.l;
          long id = flag.k;
          // An unnamed flag is matched by its id written in decimal, so the override key "42"
          // replaces the flag with id 42.
          if (name == null) {
            name = Long.toString(id);
          }
          // Removing the matched key leaves only overrides for flags absent from the snapshot, and
          // those are appended below.
          Object value = remaining.remove(name);
          if (value == null) {
            merged.add(flag);
            continue;
          }
          if (value instanceof String) {
            merged.add(new H5(flag.k, flag.l, 4, 0L, value));
            continue;
          }
          if (value instanceof byte[]) {
            merged.add(new H5(flag.k, flag.l, 5, 0L, value));
            continue;
          }
          if (value instanceof Boolean) {
            // Booleans carry their value in the type slot as 0 or 1. The other types use 2 for
            // Long, 3 for Double, 4 for String and 5 for byte[].
            int booleanValue = ((Boolean) value).booleanValue() ? 1 : 0;
            merged.add(new H5(flag.k, flag.l, booleanValue, 0L, null));
            continue;
          }
          if (value instanceof Long) {
            long longValue = (Long) value;
            merged.add(new H5(flag.k, flag.l, 2, longValue, null));
            continue;
          }
          if (value instanceof Double) {
            // Doubles are kept as raw bits in the long slot, which preserves the exact bit
            // pattern, including NaN payloads.
            long rawBits = Double.doubleToRawLongBits((Double) value);
            merged.add(new H5(flag.k, flag.l, 3, rawBits, null));
            continue;
          }
          String flagName = flag.l;
          if (flagName == null) {
            flagName = Long.toString(id);
          }
          throw new IllegalStateException(
              "Cannot serialize override for existing flag " + flagName + ": " + value.toString());
        }
        for (String name : (Set<String>) remaining.keySet()) {
          Object value = remaining.get(name);
          int length = name.length();
          long id;
          // A name made only of digits, without a leading zero, is taken as the flag id.
          parsed: {
            invalid: {
              if (length <= 19) {
                if (length == 0) {
                  id = 0L;
                  break parsed;
                }
                id = name.charAt(0) - 48;
                if (id >= 1L) {
                  if (id > 9L) {
                    id = 0L;
                    break parsed;
                  }
                  for (int i = 1; i < length; i++) {
                    int digit = name.charAt(i) - 48;
                    if (digit < 0 | digit > 9) {
                      break invalid;
                    }
                    id = id * 10L + digit;
                  }
                  if (id >= 0L && id <= 2305843009213693951L) {
                    break parsed;
                  }
                }
              }
            }
            id = 0L;
          }
          String flagName;
          // A parsed id is stored without a name. Id 0 keeps the original key as the name.
          if (id == 0L) {
            flagName = name;
          } else {
            flagName = null;
          }
          if (value instanceof String) {
            merged.add(new H5(id, flagName, 4, 0L, value));
            continue;
          }
          if (value instanceof byte[]) {
            merged.add(new H5(id, flagName, 5, 0L, value));
            continue;
          }
          if (value instanceof Boolean) {
            int booleanValue = ((Boolean) value).booleanValue() ? 1 : 0;
            merged.add(new H5(id, flagName, booleanValue, 0L, null));
            continue;
          }
          if (value instanceof Long) {
            long longValue = (Long) value;
            merged.add(new H5(id, flagName, 2, longValue, null));
            continue;
          }
          if (!(value instanceof Double)) {
            throw new IllegalStateException(
                "Cannot serialize override " + name + ": " + String.valueOf(value));
          }
          long rawBits = Double.doubleToRawLongBits((Double) value);
          merged.add(new H5(id, flagName, 3, rawBits, null));
        }
        current = new I5(merged.build());
      }
    }
    // The three extra slots are for the reserved "__phenotype_" entries added after the flags.
    int expectedSize = ((ListView) current.a_3).delegate.size() + 3;
    Arguments.checkNonNegative("expectedSize", expectedSize);
    MapBuilder values = new MapBuilder(expectedSize);
    Iterator iterator = current.a_3.iterator();
    while (iterator.hasNext()) {
      H5 flag = (H5) iterator.next();
      String name = flag.l;
      if (name == null) {
        name = Long.toString(flag.k);
      }
      values.put(name, flag.a());
    }
    values.put("__phenotype_server_token", config.v());
    values.put("__phenotype_snapshot_token", config.t());
    values.put("__phenotype_configuration_version", config.w());
    // Reader and built map end up in session and client. The flag slots are shared with other
    // constructors.
    this.client = values.build(false);
    this.session = reader;
  }

  public AccessCodeState(JSONObject billing) throws IOException, JSONException {
    JSONObject billingSnapshot = billing.getJSONObject("billing");
    // Throws JSONException when "available" is missing or not a boolean.
    var available = billingSnapshot.getBoolean("available");
    this.available = available;
    // Any other product or base plan is refused even when billing is available.
    if (!"qri_premium".equals(billingSnapshot.getString("product_id"))
        || !"monthly".equals(billingSnapshot.getString("base_plan_id"))) {
      throw new IOException(ro.solvador.print.L10n.translate(
          "Abonamentul configurat nu este recunoscut."));
    }
    String accountId = billingSnapshot.optString("obfuscated_account_id");
    token = accountId;
    String profileId = billingSnapshot.optString("obfuscated_profile_id");
    context = profileId;
    String privacyUrl = billingSnapshot.optString("privacy_url");
    client = privacyUrl;
    String termsUrl = billingSnapshot.optString("terms_url");
    session = termsUrl;
    // Identifier and document checks apply only when the subscription is available. Otherwise the
    // values are stored as read.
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

  public AccessCodeState(G6 snapshot, FlagReader reader) {
    available = false;
    G6.A().equals(snapshot);
    token = snapshot.t();
    context = snapshot.u();
    int tableSize = FixedSet.TABLE_SIZE;
    Object[] emptyKeys = ArrayBackedSet.EMPTY_ARRAY;
    int expectedSize = snapshot.y() + 3;
    Arguments.checkNonNegative("expectedSize", expectedSize);
    MapBuilder values = new MapBuilder(expectedSize);
    for (I6 flag : (Iterable<I6>) snapshot.x()) {
      int kind = flag.G();
      if (kind == 0) {
        throw null;
      }
      switch (kind - 1) {
        case 0:
          values.put(flag.t(), flag.u());
          break;
        case 1:
          values.put(flag.t(), flag.v());
          break;
        case 2:
          values.put(flag.t(), flag.w());
          break;
        case 3:
          values.put(flag.t(), flag.x());
          break;
        case 4:
          values.put(flag.t(), flag.y().k());
          break;
        // Unlike the override path, unknown kinds here are skipped silently rather than thrown.
        default:
          break;
      }
    }
    values.put("__phenotype_server_token", snapshot.v());
    values.put("__phenotype_snapshot_token", snapshot.t());
    values.put("__phenotype_configuration_version", snapshot.w());
    client = values.build(false);
    this.session = reader;
  }

  public AccessCodeState() {}

  public static String errorMessage(Exception error) {
    // Same text as the rejection in normalizeAccessCode, which throws this exception type.
    if (error instanceof IllegalArgumentException) {
      return ro.solvador.print.L10n.translate("Introdu codul complet, de 32 de caractere.");
    }
    if (error instanceof HttpStatusException) {
      var apiError = (HttpStatusException) error;
      if (apiError.statusCode == 429) {
        // Retry-After is clamped to 0 through 24 hours and rounded up to whole minutes, with a
        // minimum of 1. For example, 90000 ms gives 2 and 0 ms gives 1.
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
    return ro.solvador.print.L10n.translate("Activarea nu poate fi verificată momentan. Verifică "
        + "internetul și planul înainte să încerci din nou. Nu se retrimite automat.");
  }

  public static String normalizeAccessCode(String code) {
    // A null code becomes "" and then fails the pattern. Locale.ROOT keeps lowercasing independent
    // of the device language, so uppercase hex is accepted.
    var normalized = code == null ? "" : code.trim().toLowerCase(java.util.Locale.ROOT);
    if (!normalized.matches("[a-f0-9]{32}")) {
      throw new IllegalArgumentException(ro.solvador.print.L10n.translate(
          "Introdu codul complet, de 32 de caractere."));
    }
    return normalized;
  }

  public boolean checkAvailability() throws IOException, JSONException {
    // Cleared first so that any failure below leaves the code reported as unavailable.
    available = false;
    verifyConnection();
    JSONObject response = ((ApiClient) client).getJson("/v1/mobile/access-code");
    // Checked again after the request so a connection that changed mid-request discards the
    // answer.
    verifyConnection();
    var accessCode = response.optJSONObject("access_code");
    // Only a real JSON boolean counts; the string "true" is rejected.
    if (accessCode == null || !(accessCode.opt("available") instanceof Boolean)) {
      throw new IOException(ro.solvador.print.L10n.translate(
          "Disponibilitatea codului nu poate fi verificată."));
    }
    available = accessCode.getBoolean("available");
    return available;
  }

  public Entitlement submitAccessCode(String code) throws IOException,
      NoSuchAlgorithmException, JSONException {
    var api = (ApiClient) this.client;
    var store = (SessionStore) this.context;
    // Malformed codes are rejected before any network call or connection check.
    var normalized = normalizeAccessCode(code);
    verifyConnection();
    // Requires an earlier checkAvailability that returned true.
    if (!available) {
      throw new HttpStatusException(503, "access_code_unavailable",
          ro.solvador.print.L10n.translate("Codurile nu sunt disponibile."));
    }
    // A plan snapshot must exist locally before activation, so one is fetched if missing.
    if (OwnerUtils.loadPlanSnapshot(store) == null) {
      OwnerUtils.refreshPlan(store, api, (String) token);
    }
    verifyConnection();
    JSONObject response = api.postJson("/v1/mobile/access-code", new JSONObject().put("code", normalized));
    verifyConnection();
    return OwnerUtils.activatePlan(store, api, response, true);
  }

  public void verifyConnection() throws IOException {
    var api = (ApiClient) this.client;
    var sessionInfo = ((SessionStore) context).getSessionInfo();
    var expected = (JSONObject) this.session;
    // An empty expected token never matches. Token, account and origin must all equal the current
    // session.
    if (expected.optString("token").isEmpty()
        || !expected.optString("token").equals(sessionInfo.optString("token"))
        || !expected.optString("account_id").equals(sessionInfo.optString("account_id"))
        || !expected.optString("origin").equals(sessionInfo.optString("origin"))) {
      throw new IOException(ro.solvador.print.L10n.translate(
          "Conectarea s-a schimbat. Închide și deschide din nou codul de acces."));
    }
    var baseUrl = (String) api.baseUrl;
    Origins.requireValid(expected.optString("origin"));
    // The client must still point at the fixed base URL and carry the expected token.
    if (!baseUrl.equals("https://print.example")
        || !((String) api.sessionToken).equals(expected.optString("token"))) {
      throw new IOException(ro.solvador.print.L10n.translate(
          "Conectarea s-a schimbat. Închide și deschide din nou codul de acces."));
    }
  }

  public ConnectionStream openStream() throws SocketException {
    var exchange = (HttpCall) this.context;
    // A stream can be opened only once per exchange; a second call throws.
    if (exchange.timeoutExited) {
      throw new IllegalStateException("Check failed.");
    }
    exchange.timeoutExited = true;
    exchange.timeout.exit();
    var connection = ((HttpCodec) this.session).connection();
    Socket socket = Objects.requireNonNull(connection.socket);
    var source = Objects.requireNonNull(connection.source);
    var sink = Objects.requireNonNull(connection.sink);
    // Zero disables the read timeout, so the stream can wait indefinitely for data.
    socket.setSoTimeout(0);
    // The connection is handed over to the stream and takes no further exchanges.
    connection.stopNewExchanges();
    return new ConnectionStream(source, sink, this);
  }

  public ResponseBuilder obtainCodec(boolean reusable) {
    try {
      var pooledConnection = ((HttpCodec) this.session).readResponseHeaders(reusable);
      if (pooledConnection != null) {
        // A null result is returned as is. Otherwise the builder is tied to this exchange.
        pooledConnection.exchange = this;
      }
      return pooledConnection;
    } catch (Exception e) {
      if (e instanceof IOException) {
        // Failures are recorded before rethrowing so the connection and route are marked.
        recordFailure((IOException) e);
      }
      // Rethrows the original exception, checked or not, without wrapping.
      throw AccessCodeState.<RuntimeException>sneakyThrow(e);
    }
  }

  public IOException finishExchange(boolean requestDone, boolean responseDone, IOException io) {
    var exchange = (HttpCall) this.context;
    if (io != null) {
      // Recorded before messageDone so the connection state is updated first.
      recordFailure(io);
    }
    return exchange.messageDone(this, responseDone, requestDone, io);
  }

  public void recordFailure(IOException e) {
    available = true;
    ((RouteFinder) client).trackFailure(e);
    var connection = ((HttpCodec) this.session).connection();
    var exchange = (HttpCall) this.context;
    synchronized (connection) {
      if (e instanceof StreamError) {
        // For error code 8 the first occurrence is tolerated, and only a repeat stops the
        // connection.
        if (((StreamError) e).errorCode == 8) {
          connection.refusedStreamCount += 1;
          if (connection.refusedStreamCount > 1) {
            connection.noNewExchanges = true;
            connection.routeFailureCount += 1;
          }
        } else if (((StreamError) e).errorCode != 9 || !exchange.canceled) {
          connection.noNewExchanges = true;
          connection.routeFailureCount += 1;
        }
      } else if (connection.http2 == null || (e instanceof ShutdownException)) {
        connection.noNewExchanges = true;
        // A route failure is charged only if the connection never completed an exchange.
        if (connection.successCount == 0) {
          PooledConnection.recordConnectFailure(exchange.client, connection.route, e);
          connection.routeFailureCount += 1;
        }
      }
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
