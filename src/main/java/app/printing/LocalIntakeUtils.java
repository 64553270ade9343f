/*
 * Static helpers for a local print intake flow: a convexity and area check for normalized crop
 * corners, session identity and expiry checks against a SealedStore, a single picker request kept
 * in one store slot, a mapping from JSON printer capabilities to Android's
 * PrinterCapabilitiesInfo, grouping of discovered printer entries into devices, pairing receipts,
 * page range parsing and small view builders. The picker methods share the slot
 * "local_direct_picker_v1". createPickerRequest writes it in phase "picker", confirmPickerRequest
 * moves it to "importing", and the two clear methods remove it. Those four methods are static
 * synchronized, so their read-modify-write steps on the slot do not interleave with each other.
 */
package app.printing;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;

/**
 * Declared abstract and holding only static members, so it is used without creating an instance.
 */
public abstract class LocalIntakeUtils {

    // Corners are normalized (x, y) pairs; they must form a convex quadrilateral with positive area.
    public static boolean isValidQuad(float[] corners) {
        // Exactly four (x, y) pairs are required; rejecting other lengths first keeps every index
        // used below inside the array.
        if (corners.length != 8) {
            return false;
        }
        for (float value : corners) {
            // NaN and infinities fail Float.isFinite, so only real coordinates inside the unit
            // square pass.
            if (!Float.isFinite(value) || value < 0f || value > 1f) {
                return false;
            }
        }
        double area = 0d;
        // At each vertex the 2D cross product of the edge into it and the edge out of it must be
        // positive above a small epsilon. That rejects clockwise order, three collinear points and
        // self-crossing shapes, which mix signs. Example: for (0,0),(1,0),(1,1),(0,1) the first
        // turn has ab=(1,0) and bc=(0,1), so the cross product is 1.
        for (int index = 0; index < 4; index++) {
            int next = (index + 1) % 4;
            int across = (index + 2) % 4;
            float abX = corners[next * 2] - corners[index * 2];
            float abY = corners[next * 2 + 1] - corners[index * 2 + 1];
            float bcX = corners[across * 2] - corners[next * 2];
            float bcY = corners[across * 2 + 1] - corners[next * 2 + 1];
            if (abX * bcY - abY * bcX <= 0.0001d) {
                return false;
            }
            // Shoelace sum, which yields twice the signed area. For the unit square the four terms
            // are 0, 1, 1 and 0, giving 2.
            area += corners[index * 2] * corners[next * 2 + 1]
                    - corners[next * 2] * corners[index * 2 + 1];
        }
        // Because the sum is doubled, the 0.01 threshold means the quad must cover more than 0.5%
        // of the normalized frame.
        return area > 0.01d;
    }

    /**
     * Throws unless the requested identity has a non-empty token, the same owner as the stored
     * session, and an equal token. The empty check comes first so an empty token can never match
     * an empty stored one.
     */
    public static void checkIdentity(SealedStore store, JSONObject requested) throws IOException {
        JSONObject current = store.getSessionInfo();
        if (requested.optString("token").isEmpty()
                || !OwnerUtils.sameOwner(requested, current)
                || !requested.optString("token").equals(current.optString("token"))) {
            throw new IOException("local_intake_identity");
        }
    }

    /**
     * Runs the live session check first, then ties a stored request to the caller. The request's
     * owner must match, its session_fingerprint must equal the SHA-256 hex of the caller's token,
     * and expires_at must not be earlier than now. A missing expires_at reads as 0, so it counts
     * as expired for any positive now. A request that expires exactly at now still passes.
     */
    public static void verifyIdentityAndExpiry(
            SealedStore store,
            JSONObject request,
            JSONObject requested,
            long now)
            throws IOException, NoSuchAlgorithmException, JSONException {
        checkIdentity(store, requested);
        if (!OwnerUtils.sameOwner(
                request.optJSONObject("owner"), requested)
                || !LocalPrinterCatalog.sha256Hex(
                        requested.getString("token")).equals(
                        request.optString("session_fingerprint"))
                || request.optLong("expires_at") < now) {
            throw new IOException("local_intake_identity_or_expiry");
        }
    }

    /**
     * Linear scan with string comparison. A null array returns false instead of throwing.
     */
    public static boolean containsValue(JSONArray source, String value) {
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                if (value.equals(source.optString(index))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The chosen paper must equal some media id, and the color and duplex values must each be
     * listed. Missing keys in either object throw JSONException from the get calls rather than
     * IllegalArgumentException.
     */
    public static void validatePrintSelection(JSONObject capabilities, JSONObject selected)
            throws JSONException {
        if (capabilities == null) {
            throw new IllegalArgumentException(L10n.translate("Imprimanta nu raportează capabilități."));
        }
        JSONArray media = capabilities.getJSONArray("media_sizes");
        boolean paperSupported = false;
        for (int index = 0; index < media.length(); index++) {
            if (selected.getString("paper")
                    .equals(media.getJSONObject(index).getString("id"))) {
                paperSupported = true;
            }
        }
        if (!paperSupported || !containsValue(capabilities.getJSONArray("color_modes"),
                selected.getString("color"))
                || !containsValue(capabilities.getJSONArray("duplex_modes"),
                selected.getString("duplex"))) {
            throw new IllegalArgumentException(L10n.translate("Setările nu mai sunt acceptate de imprimanta aleasă. Reia previzualizarea."));
        }
    }

    /**
     * Rounds to the nearest pixel; for example, 16 dp at density 2.625 gives 42 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Checks run in order: approval status, same origin in the stored state and the incoming data,
     * then the phone account. An empty incoming account_id accepts any user id from the response.
     * A non-empty one must equal it, so an existing identity is never replaced. A response without
     * a user object throws JSONException.
     */
    public static void checkAssociation(
            JSONObject state,
            JSONObject incoming,
            JSONObject response)
            throws IOException, JSONException {
        if (!"approved".equals(response.optString("status"))) {
            throw new IOException(L10n.translate(
                    "Asocierea nu a fost aprobată de calculator."));
        }
        if (!state.getString("origin").equals(incoming.getString("origin"))) {
            throw new IOException(L10n.translate(
                    "Asocierea aparține altui server."));
        }
        String existing = incoming.optString("account_id");
        String fresh = response.getJSONObject("user").getString("id");
        if (!existing.isEmpty() && !existing.equals(fresh)) {
            throw new IOException(L10n.translate(
                    "Asocierea nu poate înlocui identitatea telefonului."));
        }
    }

    /**
     * 32 bytes from SecureRandom become 64 lowercase hex characters. Masking with 0xff formats
     * negative bytes as unsigned, so -1 becomes "ff".
     */
    public static String generateToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder result = new StringBuilder(64);
        for (byte value : bytes) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Validates the session, route and binding, advances a persisted sequence, builds the intake
     * record, checks the session again and stores the record as the only picker request. Throws
     * IOException with a short code for each failed check.
     */
    public static synchronized JSONObject createPickerRequest(
            SealedStore store,
            JSONObject requested,
            JSONObject printer,
            long network,
            int boot,
            long now) throws IOException, NoSuchAlgorithmException, JSONException {
        checkIdentity(store, requested);
        JSONObject route = printer.getJSONObject("local_route");
        // Paper is forced to "auto" and copies to 1. The same settings object is checked for
        // support, stored under "options" and used to build the stored route record.
        JSONObject settings = LocalPrinterCatalog.buildDefaultSettings(printer)
                .put("paper", "auto")
                .put("copies", 1);
        // The route must be added, be a network printer and support the settings. It must also
        // carry the same positive network value and non-negative boot marker the caller passed.
        // The -1 default for a missing boot_marker can never equal an accepted boot value.
        if (network <= 0L
                || boot < 0
                || !route.optBoolean("added")
                || !LocalPrinterCatalog.isNetworkPrinter(route)
                || route.optLong("network") != network
                || route.optInt("boot_marker", -1) != boot
                || !LocalPrinterCatalog.supportsSettings(route, settings)) {
            throw new IOException("local_intake_route");
        }
        JSONObject binding = LocalPrinterCatalog.buildBinding(printer);
        // The printer's binding must appear in the route's bindings with both printer_id and
        // device_id equal. A missing bindings array leaves found false and throws.
        JSONArray bindings = route.optJSONArray("bindings");
        boolean found = false;
        if (bindings != null) {
            for (int index = 0; index < bindings.length(); index++) {
                JSONObject current = bindings.getJSONObject(index);
                found |= binding.getString("printer_id")
                        .equals(current.optString("printer_id"))
                        && binding.getString("device_id")
                        .equals(current.optString("device_id"));
            }
        }
        if (!found) {
            throw new IOException("local_intake_binding");
        }
        // The last sequence is kept as a string secret. A missing or unparsable value becomes -1,
        // so the next sequence is 0.
        int previous;
        try {
            previous = Integer.parseInt(store.getSecret(
                    "local_direct_picker_sequence_v1",
                    "-1"));
        } catch (NumberFormatException ignored) {
            previous = -1;
        }
        // floorMod keeps the sequence in 0..9999 even after int overflow. For example, 9999 wraps
        // to 0, and a stored Integer.MAX_VALUE overflows to MIN_VALUE, which maps to 6352.
        // request_code below is therefore always in 30000..39999.
        int sequence = Math.floorMod(previous + 1, 10000);
        // The counter is saved before the record is built, so a later failure still uses up that
        // sequence number.
        store.putSecret(
                "local_direct_picker_sequence_v1",
                Integer.toString(sequence));
        // The random UUID in "operation" is the key clearPickerByOperation matches on. The token
        // is stored only as its SHA-256 hex, and expiry is one hour (3,600,000 ms) after now.
        JSONObject intake = new JSONObject()
                .put("operation", UUID.randomUUID().toString())
                .put("request_code", sequence + 30000)
                .put("phase", "picker")
                .put("owner", OwnerUtils.buildOwner(requested))
                .put("session_fingerprint", LocalPrinterCatalog.sha256Hex(
                        requested.getString("token")))
                .put("target", binding)
                .put("options", settings)
                .put("route", LocalPrinterCatalog.buildPrinterRecord(route, settings))
                .put("expires_at", now + 3_600_000L);
        // Repeats the session check right before the write, so the stored request matches the
        // session as read at that moment.
        checkIdentity(store, requested);
        // There is a single slot, so this replaces any earlier picker request in any phase.
        store.putSecret("local_direct_picker_v1", intake.toString());
        // Parsing the serialized text gives the caller a separate object from the one just stored.
        return new JSONObject(intake.toString());
    }

    /**
     * Returns null when there is no request, the code differs or the phase is no longer "picker".
     * A second confirm for the same code therefore returns null. Identity or expiry failures throw
     * instead. On success the phase becomes "importing" and is persisted before a copy is
     * returned.
     */
    public static synchronized JSONObject confirmPickerRequest(
            SealedStore store,
            int expectedCode,
            JSONObject requested,
            long now) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject state = readPickerState(store);
        if (state == null
                || state.optInt("request_code") != expectedCode
                || !"picker".equals(state.optString("phase"))) {
            return null;
        }
        verifyIdentityAndExpiry(store, state, requested, now);
        state.put("phase", "importing");
        store.putSecret("local_direct_picker_v1", state.toString());
        return new JSONObject(state.toString());
    }

    public static synchronized void clearPickerByRequestCode(
            SealedStore store,
            int expectedCode) throws IOException, JSONException {
        // Removes the request only while it is still in the picker phase with the same code. An
        // importing request survives this call.
        JSONObject state = readPickerState(store);
        if (state != null
                && state.optInt("request_code") == expectedCode
                && "picker".equals(state.optString("phase"))) {
            store.putSecret("local_direct_picker_v1", null);
        }
    }

    public static synchronized void clearPickerByOperation(
            SealedStore store,
            String operation) throws IOException, JSONException {
        // Unlike the request-code variant, this clears the slot whatever its phase, as long as the
        // operation id matches.
        JSONObject state = readPickerState(store);
        if (state != null && operation.equals(state.optString("operation"))) {
            store.putSecret("local_direct_picker_v1", null);
        }
    }

    public static JSONObject readPickerState(SealedStore store)
            throws IOException, JSONException {
        // An empty value means no request and yields null. Text longer than 24,576 characters is
        // refused before parsing, and malformed JSON throws JSONException.
        String raw = store.getSecret(
                "local_direct_picker_v1", "");
        if (raw.isEmpty()) {
            return null;
        }
        if (raw.length() > 24_576) {
            throw new IOException("local_intake_invalid");
        }
        return new JSONObject(raw);
    }

    /**
     * Converts the JSON capability description into Android print capabilities and rejects
     * descriptions whose lists are empty or oversized, whose sizes are out of range, or whose
     * defaults are not listed.
     */
    public static PrinterCapabilitiesInfo buildPrinterCapabilities(
            PrinterId printerId,
            JSONObject capabilities) throws JSONException {
        if (capabilities == null) {
            throw new IllegalArgumentException(L10n.translate(
                    "Capabilități indisponibile"));
        }
        JSONArray media = capabilities.getJSONArray("media_sizes");
        JSONArray colors = capabilities.getJSONArray("color_modes");
        JSONArray duplex = capabilities.getJSONArray("duplex_modes");
        JSONObject defaults = capabilities.getJSONObject("defaults");
        // Between 1 and 128 media entries are accepted.
        if (media.length() == 0 || media.length() > 128) {
            throw new IllegalArgumentException(L10n.translate(
                    "Formate indisponibile"));
        }
        PrinterCapabilitiesInfo.Builder wrap =
                new PrinterCapabilitiesInfo.Builder(printerId);
        boolean defaultFound = false;
        for (int index = 0; index < media.length(); index++) {
            JSONObject paper = media.getJSONObject(index);
            int width = paper.getInt("width_mils");
            int height = paper.getInt("height_mils");
            // Widths and heights are in mils (thousandths of an inch), which
            // PrintAttributes.MediaSize expects. The accepted range is 0.1 to 200 inches per side.
            if (width < 100 || height < 100
                    || width > 200_000 || height > 200_000) {
                throw new IllegalArgumentException(L10n.translate(
                        "Format invalid"));
            }
            boolean defaultPaper = paper.getString("id")
                    .equals(defaults.getString("media_id"));
            // The default is flagged per entry as sizes are added. If no id equals
            // defaults.media_id, the check after the loop throws.
            defaultFound |= defaultPaper;
            wrap.addMediaSize(new PrintAttributes.MediaSize(
                    paper.getString("id"), paper.getString("label"),
                    width, height), defaultPaper);
        }
        if (!defaultFound) {
            throw new IllegalArgumentException(L10n.translate(
                    "Format implicit invalid"));
        }
        // Builds a bitmask from the listed modes; strings other than "mono" and "color" add no
        // bit.
        int colorMask = (containsValue(colors, "mono")
                ? PrintAttributes.COLOR_MODE_MONOCHROME : 0)
                | (containsValue(colors, "color")
                ? PrintAttributes.COLOR_MODE_COLOR : 0);
        String defaultColor = defaults.getString("color");
        // The stored default must be one of the listed colors even though it is overridden when
        // mono exists. For example, colors ["mono","color"] with default "color" passes this check
        // and then gets a monochrome default below.
        boolean colorDefaultApplied = containsValue(colors, defaultColor);
        if (!colorDefaultApplied) {
            throw new IllegalArgumentException(L10n.translate(
                    "Culoare implicită invalidă"));
        }
        // Monochrome stays the default whenever the printer offers it.
        wrap.setColorModes(colorMask, "color".equals(
                !containsValue(colors, "mono") ? defaultColor : "mono")
                ? PrintAttributes.COLOR_MODE_COLOR
                : PrintAttributes.COLOR_MODE_MONOCHROME);
        // Same masking for duplex: simplex maps to NONE, and the two edge modes map to their own
        // bits.
        int duplexMask = (containsValue(duplex, "simplex")
                ? PrintAttributes.DUPLEX_MODE_NONE : 0)
                | (containsValue(duplex, "long_edge")
                ? PrintAttributes.DUPLEX_MODE_LONG_EDGE : 0)
                | (containsValue(duplex, "short_edge")
                ? PrintAttributes.DUPLEX_MODE_SHORT_EDGE : 0);
        String defaultDuplex = defaults.getString("duplex");
        boolean duplexDefaultApplied = containsValue(duplex, defaultDuplex);
        if (!duplexDefaultApplied) {
            throw new IllegalArgumentException(L10n.translate(
                    "Fețe implicite invalide"));
        }
        // Only "long_edge" and "short_edge" map to edge modes. Any other listed default, such as
        // "simplex", becomes DUPLEX_MODE_NONE.
        wrap.setDuplexModes(duplexMask, "long_edge".equals(defaultDuplex)
                ? PrintAttributes.DUPLEX_MODE_LONG_EDGE
                : "short_edge".equals(defaultDuplex)
                ? PrintAttributes.DUPLEX_MODE_SHORT_EDGE
                : PrintAttributes.DUPLEX_MODE_NONE);
        // A single 200 by 200 dpi resolution is offered as the default, with zero minimum margins.
        wrap.addResolution(new PrintAttributes.Resolution(
                        "qri-200", "QRI PDF • 200 dpi", 200, 200), true)
                .setMinMargins(new PrintAttributes.Margins(0, 0, 0, 0));
        return wrap.build();
    }

    public static String normalizeField(String type, JSONObject source) {
        // A missing field gives "", which stays "" through every step. Lowercasing with
        // Locale.ROOT keeps results independent of the device locale.
        String value = source.optString(type).trim().toLowerCase(Locale.ROOT);
        // Strips every trailing dot from a fully qualified name.
        while (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        // For service names, a trailing DNS-SD print service type is also removed. For example,
        // "Office._ipp._tcp.local." becomes "office".
        if (type.equals("service_identity")) {
            return value.replaceFirst(
                    "\\._(?:ipp|ipps|printer|pdl-datastream)\\._tcp(?:\\.local)?$",
                    "");
        }
        return value;
    }

    /**
     * Only pages 1..200 and panel counts 1, 2, 4 or 9 are accepted.
     */
    public static int computeGridRows(int pagesPerSheet, int panelCount) {
        if (pagesPerSheet < 1 || pagesPerSheet > 200
                || (panelCount != 1 && panelCount != 2
                && panelCount != 4 && panelCount != 9)) {
            throw new IllegalArgumentException("studio_layout");
        }
        // Ceiling division: 7 pages with 4 panels gives (7+3)/4 = 2 rows.
        return (pagesPerSheet + panelCount - 1) / panelCount;
    }

    public static String normalizeUuid(JSONObject info) {
        if (info == null) {
            return "";
        }
        // The uuid field is used only when the entry is verified and the uuid is not null.
        // Otherwise identity_hint is the fallback, which is also used when the uuid is empty.
        String raw = info.optBoolean("verified") && !info.isNull("uuid")
                ? info.optString("uuid") : "";
        if (raw.isEmpty() && !info.isNull("identity_hint")) {
            raw = info.optString("identity_hint");
        }
        raw = raw.trim().toLowerCase(Locale.ROOT);
        // The prefix is removed after lowercasing, so "URN:UUID:…" is accepted too; 9 is the
        // prefix length.
        if (raw.startsWith("urn:uuid:")) {
            raw = raw.substring(9);
        }
        // Only the canonical 8-4-4-4-12 lowercase hex form survives; anything else, including a
        // braced uuid, becomes "".
        if (!raw.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) {
            return "";
        }
        return raw;
    }

    public static String getPrinterHost(JSONObject info) {
        if (info == null) {
            return "";
        }
        try {
            // Prefers the host of the parsed endpoint URI. If parsing throws, the raw address
            // field is parsed and formatted with InetAddress.getByAddress, which formats the bytes
            // without a name lookup. Any failure on both paths yields "".
            return endpointOf(info).host;
        } catch (Exception ignored) {
            try {
                byte[] address = EndpointAddress.parseAddress(
                        info.optString("address"));
                return InetAddress.getByAddress(address)
                        .getHostAddress().toLowerCase(Locale.ROOT);
            } catch (Exception ignoredAgain) {
                return "";
            }
        }
    }

    public static String getEndpointDomain(JSONObject info) {
        try {
            // Returns the path field of the parsed endpoint. Parse errors, and a null info that
            // throws inside endpointOf, become "".
            return endpointOf(info).path;
        } catch (Exception ignored) {
            return "";
        }
    }

    public static EndpointAddress endpointOf(JSONObject info) {
        // A nested endpoint.uri takes priority over a top-level uri.
        JSONObject endpoint = info.optJSONObject("endpoint");
        return EndpointAddress.parse(endpoint != null
                ? endpoint.optString("uri") : info.optString("uri"));
    }

    public static boolean isConflictingIdentity(JSONObject left, JSONObject right) {
        // A conflict needs both entries verified and both normalized uuids non-empty and
        // different. Unverified or uuid-less entries never conflict.
        return left != null && right != null
                && left.optBoolean("verified") && right.optBoolean("verified")
                && !normalizeUuid(left).isEmpty()
                && !normalizeUuid(right).isEmpty()
                && !normalizeUuid(left).equals(normalizeUuid(right));
    }

    public static boolean isMdnsMatch(JSONObject primary, JSONObject latest) {
        // Only entries that both came from mDNS can match this way. They match when the non-empty
        // host identities are equal or the non-empty service identities are equal after
        // normalization.
        if (!"mdns".equals(primary.optString("source"))
                || !"mdns".equals(latest.optString("source"))) {
            return false;
        }
        String primaryHost = normalizeField("host_identity", primary);
        String primaryService = normalizeField("service_identity", primary);
        return !primaryHost.isEmpty() && primaryHost.equals(
                normalizeField("host_identity", latest))
                || !primaryService.isEmpty() && primaryService.equals(
                normalizeField("service_identity", latest));
    }

    /**
     * primary is a single discovered entry with an "info" object, and latest is a group with an
     * "aliases" array. Both must carry the same network and boot_marker. A value missing on both
     * sides reads as the same sentinel and counts as equal.
     */
    public static boolean isSameDevice(
            JSONObject primary,
            JSONObject latest,
            boolean strict) throws JSONException {
        if (primary.optLong("network", Long.MIN_VALUE)
                != latest.optLong("network", Long.MIN_VALUE)
                || primary.optInt("boot_marker", -1)
                != latest.optInt("boot_marker", -1)) {
            return false;
        }
        JSONObject info = primary.getJSONObject("info");
        JSONArray aliases = latest.getJSONArray("aliases");
        // A verified uuid conflict with any alias vetoes the match before any positive evidence is
        // considered.
        for (int index = 0; index < aliases.length(); index++) {
            if (isConflictingIdentity(info, aliases.getJSONObject(index))) {
                return false;
            }
        }
        for (int index = 0; index < aliases.length(); index++) {
            JSONObject alias = aliases.getJSONObject(index);
            if (!strict) {
                String primaryUuid = normalizeUuid(info);
                String aliasUuid = normalizeUuid(alias);
                // Relaxed matching needs no device difference per PrinterUtils and one of three
                // signals. The signals are a PrinterUtils printer match, equal non-empty uuids, or
                // an equal non-empty endpoint path together with an equal host or an mDNS name
                // match.
                boolean relaxed = !isConflictingIdentity(info, alias)
                        && !PrinterUtils.isDifferentDevice(info, alias)
                        && (PrinterUtils.isSamePrinter(info, alias, true)
                        || !primaryUuid.isEmpty()
                        && primaryUuid.equals(aliasUuid)
                        || !getEndpointDomain(info).isEmpty()
                        && getEndpointDomain(info).equals(
                        getEndpointDomain(alias))
                        && (!getPrinterHost(info).isEmpty()
                        && getPrinterHost(info).equals(
                        getPrinterHost(alias))
                        || isMdnsMatch(info, alias)));
                if (relaxed) {
                    return true;
                }
            }
            // Strict matching drops the PrinterUtils checks and the path condition. It accepts
            // only equal non-empty uuids, equal non-empty hosts or an mDNS match.
            if (strict
                    && (!normalizeUuid(info).isEmpty()
                    && normalizeUuid(info).equals(normalizeUuid(alias))
                    || !getPrinterHost(info).isEmpty()
                    && getPrinterHost(info).equals(getPrinterHost(alias))
                    || isMdnsMatch(info, alias))) {
                return true;
            }
        }
        return false;
    }

    public static JSONObject newDeviceEntry(JSONObject info) throws JSONException {
        // Copies the entry and adds empty members, protocols and aliases with covered false.
        // Merging the entry into its own copy then makes it the group's first member and alias.
        JSONObject device = new JSONObject(info.toString())
                .put("members", new JSONArray())
                .put("protocols", new JSONArray())
                .put("aliases", new JSONArray())
                .put("covered", false);
        mergeDeviceInfo(device, info);
        return device;
    }

    public static void mergeDeviceInfo(JSONObject target, JSONObject source) throws JSONException {
        // Members are appended without deduplication, and each alias is a separate copy of the
        // source's info.
        target.getJSONArray("members").put(source.optString("id"));
        target.getJSONArray("aliases").put(new JSONObject(
                source.getJSONObject("info").toString()));
        // When no protocol is given, it is inferred from the endpoint as "ipps" for secure and
        // "ipp" otherwise. If the endpoint cannot be parsed the protocol stays "" and nothing is
        // added.
        String protocol = source.getJSONObject("info").optString("protocol");
        if (protocol.isEmpty()) {
            try {
                protocol = endpointOf(source.getJSONObject("info")).isSecure()
                        ? "ipps" : "ipp";
            } catch (Exception ignored) {
            }
        }
        JSONArray protocols = target.getJSONArray("protocols");
        boolean known = false;
        for (int index = 0; index < protocols.length(); index++) {
            known |= protocol.equals(protocols.optString(index));
        }
        if (!protocol.isEmpty() && !known) {
            protocols.put(protocol);
        }
        // covered is sticky: the group stays covered once any merged entry was added, known to
        // Windows or has at least one binding.
        boolean covered = source.optBoolean("added")
                || source.optBoolean("known_windows")
                || source.optJSONArray("bindings") != null
                && source.getJSONArray("bindings").length() > 0;
        target.put("covered", target.optBoolean("covered") || covered);
    }

    // Groups discovered printer entries that describe the same physical device; covered groups are dropped.
    public static JSONArray mergeDiscoveredPrinters(JSONArray printers) {
        try {
            ArrayList<JSONObject> devices = new ArrayList<>();
            // At most the first 192 entries are considered. Null, info-less and ignored entries
            // are skipped. WS-Discovery entries are kept only when flagged as printers, added or
            // known to Windows.
            for (int index = 0; index < Math.min(192, printers.length());
                 index++) {
                JSONObject printer = printers.optJSONObject(index);
                if (printer != null
                        && printer.optJSONObject("info") != null
                        && !printer.optBoolean("ignored")
                        && (!"ws-discovery".equals(printer.getJSONObject(
                        "info").optString("source"))
                        || printer.getJSONObject("info").optBoolean("wsd_printer")
                        || printer.optBoolean("added")
                        || printer.optBoolean("known_windows"))) {
                    // Each kept entry is copied, so merging never alters the caller's array.
                    devices.add(new JSONObject(printer.toString()));
                }
            }
            // Entries with higher PrinterScoreFunction values come first. Each group's first member is
            // therefore the highest-ranked entry among those that formed it, and the earliest-made
            // group receives later merges.
            devices.sort(Comparator.comparingInt(new PrinterScoreFunction(0)).reversed());
            ArrayList<JSONObject> merged = new ArrayList<>();
            ArrayList<JSONObject> withoutDomain = new ArrayList<>();
            for (JSONObject device : devices) {
                // Entries without an endpoint path are set aside and handled in a stricter second
                // pass after all path-bearing entries are grouped.
                if (getEndpointDomain(device.getJSONObject("info")).isEmpty()) {
                    withoutDomain.add(device);
                    continue;
                }
                // Collects every existing group that relaxed-matches this entry, since one entry
                // can link several groups.
                ArrayList<JSONObject> matches = new ArrayList<>();
                for (JSONObject current : merged) {
                    if (isSameDevice(device, current, false)) {
                        matches.add(current);
                    }
                }
                boolean conflict = false;
                // Checks every alias pair across the matched groups, including pairs within one
                // group. Any verified uuid conflict means the groups must not be joined, so the
                // entry starts its own group.
                for (JSONObject first : matches) {
                    for (JSONObject second : matches) {
                        for (int firstIndex = 0;
                             firstIndex < first.getJSONArray("aliases").length();
                             firstIndex++) {
                            for (int secondIndex = 0;
                                 secondIndex < second.getJSONArray("aliases").length();
                                 secondIndex++) {
                                conflict |= isConflictingIdentity(
                                        first.getJSONArray("aliases").getJSONObject(firstIndex),
                                        second.getJSONArray("aliases").getJSONObject(secondIndex));
                            }
                        }
                    }
                }
                if (matches.isEmpty() || conflict) {
                    merged.add(newDeviceEntry(device));
                    continue;
                }
                // The entry joins the first, earliest-created match. Any other matched groups are
                // folded into it: their members and aliases are appended and protocols added only
                // if new. Their covered flags are ORed in, and each folded group is then removed
                // from the list.
                JSONObject target = matches.get(0);
                mergeDeviceInfo(target, device);
                for (int matchIndex = 1; matchIndex < matches.size(); matchIndex++) {
                    JSONObject current = matches.get(matchIndex);
                    for (String field : new String[]{"members", "aliases", "protocols"}) {
                        JSONArray from = current.getJSONArray(field);
                        JSONArray to = target.getJSONArray(field);
                        for (int index = 0; index < from.length(); index++) {
                            if (!"protocols".equals(field)
                                    || !containsValue(to, from.optString(index))) {
                                to.put(from.get(index));
                            }
                        }
                    }
                    target.put("covered", target.optBoolean("covered")
                            || current.optBoolean("covered"));
                    merged.remove(matches.get(matchIndex));
                }
            }
            // Second pass with strict matching: a single matching group takes the entry, but a
            // second match resets target and breaks, treating the choice as ambiguous.
            for (JSONObject device : withoutDomain) {
                device.getJSONObject("info");
                JSONObject target = null;
                for (JSONObject current : merged) {
                    if (isSameDevice(device, current, true)) {
                        if (target != null) {
                            target = null;
                            break;
                        }
                        target = current;
                    }
                }
                if (target == null) {
                    // On no match or an ambiguous match, the first path-less group that strictly
                    // matches is used; failing that, the entry starts a new group.
                    for (JSONObject current : merged) {
                        if (getEndpointDomain(current.getJSONObject("info")).isEmpty()
                                && isSameDevice(device, current, true)) {
                            target = current;
                            break;
                        }
                    }
                    if (target == null) {
                        merged.add(newDeviceEntry(device));
                    } else {
                        mergeDeviceInfo(target, device);
                    }
                } else {
                    mergeDeviceInfo(target, device);
                }
            }
            JSONArray aggregated = new JSONArray();
            // Groups marked covered are left out of the result.
            for (JSONObject device : merged) {
                if (!device.optBoolean("covered")) {
                    aggregated.put(device);
                }
            }
            return aggregated;
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public static TextView createTextView(
            Context context,
            String text,
            int textSize,
            int textColor,
            boolean emphasize) {
        TextView view = new TextView(context);
        view.setText(text);
        // setTextSize with one argument treats the value as scaled pixels (sp).
        view.setTextSize(textSize);
        view.setTextColor(textColor);
        // emphasize switches between the medium and regular sans-serif families, both with normal
        // style.
        view.setTypeface(Typeface.create(emphasize ? "sans-serif-medium"
                : "sans-serif", Typeface.NORMAL));
        return view;
    }

    public static GradientDrawable createRoundedBackground(Context context, int color, int radius, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Radius is given in dp and converted here, and the optional stroke is 1 dp wide.
        drawable.setCornerRadius(dpToPx(context, radius));
        if (stroke) {
            drawable.setStroke(dpToPx(context, 1), -2036752);
        }
        return drawable;
    }

    public static Button createActionButton(
            Context context,
            String text,
            String icon,
            Runnable action) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTextColor(-1);
        // Both the TextView and the View minimum height are set to 50 dp. Widths are zeroed
        // through both setters, so no theme minimum applies.
        button.setMinHeight(dpToPx(context, 50));
        button.setMinimumHeight(dpToPx(context, 50));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dpToPx(context, 16), dpToPx(context, 8),
                dpToPx(context, 16), dpToPx(context, 8));
        button.setElevation(0f);
        // Zero elevation and no state list animator leave the button flat when pressed.
        button.setStateListAnimator(null);
        // The ripple draws over a rounded background with a 14 dp radius and no separate mask.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33000000),
                createRoundedBackground(context, -16746622, 14, false), null));
        // The icon sits in the start compound slot, sized from 22 dp.
        button.setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(
                icon, -1, dpToPx(context, 22)), null, null, null);
        button.setCompoundDrawablePadding(dpToPx(context, 8));
        button.setOnClickListener(new ClickAction(action, 0));
        return button;
    }

    public static boolean checkQrAssociation(
            JSONObject state,
            JSONObject incoming,
            HealthMonitorState qr)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // Returns false, rather than throwing, when the origin or the QR fingerprint differs,
        // meaning the association is for another QR state. The state must hold a private_pin
        // object, otherwise JSONException is thrown.
        if (!incoming.getString("origin").equals(state.optString("origin"))
                || !qrFingerprint(qr).equals(
                state.optString("qr_fingerprint"))) {
            return false;
        }
        String accountId = state.getJSONObject("private_pin").optString(
                "expected_account_id");
        // A pinned expected account id, written by storePairingReceipt, must equal the incoming
        // account_id; an empty pin accepts any account.
        if (!accountId.isEmpty()
                && !accountId.equals(incoming.optString("account_id"))) {
            throw new IOException(L10n.translate(
                    "Asocierea aparține altei identități a telefonului."));
        }
        return true;
    }

    public static void storePairingReceipt(
            long associatedAt,
            SealedStore store,
            JSONObject incoming,
            JSONObject state,
            JSONObject response)
            throws IOException, JSONException {
        // Does nothing for non-QR states or when the QR expired at or before associatedAt;
        // equality counts as expired.
        if (!state.has("qr_fingerprint")
                || state.optLong("qr_expires_at") <= associatedAt) {
            return;
        }
        // Throws before anything is written if the association was not approved, came from another
        // origin or would replace the phone identity.
        checkAssociation(state, incoming, response);
        JSONObject receipt = new JSONObject(state.toString());
        // The receipt is a copy of the state with the auth token blanked, the enrollment and QR
        // secrets removed, and the account, installation and device ids pinned from the response.
        // Retry bookkeeping is also dropped.
        receipt.put("auth_token", "");
        receipt.getJSONObject("payload").remove("private_enrollment");
        receipt.getJSONObject("payload").remove("qr_secret");
        receipt.getJSONObject("private_pin")
                .put("expected_account_id", response.getJSONObject("user").getString("id"))
                .put("expected_installation_id", response.getString("installation_id"))
                .put("expected_device_id", response.getJSONObject("device").getString("id"));
        receipt.remove("auto_paused");
        receipt.remove("retry_at");
        receipt.remove("retry_failures");
        JSONArray existing = new JSONArray(store.getSecret(
                "private_pairing_receipts_v1", "[]"));
        JSONArray fresh = new JSONArray();
        // Only the last 8 stored receipts are examined. Those that are still valid and carry a
        // different fingerprint are kept, so a repeat of the same QR replaces its old receipt.
        int start = Math.max(0, existing.length() - 8);
        for (int index = start; index < existing.length(); index++) {
            JSONObject current = existing.getJSONObject(index);
            if (current.optLong("qr_expires_at") > associatedAt
                    && !receipt.getString("qr_fingerprint").equals(
                    current.optString("qr_fingerprint"))) {
                fresh.put(current);
            }
        }
        JSONArray bounded = new JSONArray();
        // Keeps at most the 7 newest survivors and appends the new receipt, so the stored list
        // never exceeds 8. For example, with 10 stored, indices 2 to 9 are examined, and if all
        // survive, the last 7 plus the new receipt are saved.
        for (int index = Math.max(0, fresh.length() - 7);
             index < fresh.length();
             index++) {
            bounded.put(fresh.getJSONObject(index));
        }
        bounded.put(receipt);
        store.putSecret("private_pairing_receipts_v1", bounded.toString());
    }

    /**
     * Returns zero-based page indices in the order written. For example, "1-3, 5" with 10 pages
     * gives [0,1,2,4], and "5,1" gives [4,0].
     */
    public static ArrayList<Integer> parsePageRanges(String input, int pageCount) {
        if (pageCount < 1 || pageCount > 200 || input == null
                || input.length() > 2000) {
            throw new IllegalArgumentException();
        }
        ArrayList<Integer> requested = new ArrayList<>();
        boolean[] used = new boolean[pageCount];
        // The -1 limit keeps empty parts, so "1," or "3-" reaches parseInt with "" and throws
        // NumberFormatException, itself an IllegalArgumentException.
        for (String part : input.split(",", -1)) {
            String[] bounds = part.trim().split("-", -1);
            if (bounds.length < 1 || bounds.length > 2) {
                throw new IllegalArgumentException();
            }
            int start = Integer.parseInt(bounds[0].trim());
            int end = bounds.length == 1 ? start : Integer.parseInt(bounds[1].trim());
            // Reversed ranges, page 0 and pages past pageCount are rejected.
            if (start < 1 || end < start || end > pageCount) {
                throw new IllegalArgumentException();
            }
            for (int page = start; page <= end; page++) {
                // A page listed twice, even through overlapping ranges like "1-3,2", is rejected.
                if (used[page - 1]) {
                    throw new IllegalArgumentException();
                }
                used[page - 1] = true;
                requested.add(page - 1);
            }
        }
        if (requested.isEmpty()) {
            throw new IllegalArgumentException();
        }
        return requested;
    }

    public static String qrFingerprint(HealthMonitorState payload)
            throws NoSuchAlgorithmException {
        // Fields are joined with "|" in a fixed order. Changing the order or the separator would
        // change every fingerprint, so stored qr_fingerprint values would no longer match in
        // checkQrAssociation or storePairingReceipt.
        String canonical = payload.pairingId + "|" + payload.secret
                + "|" + payload.recipientKid + "|" + payload.enrollmentSecret
                + "|" + payload.expiresAt;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                canonical.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder();
        // The 32-byte digest becomes 64 lowercase hex characters, with bytes masked to unsigned as
        // in generateToken.
        for (byte value : hash) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }
}
