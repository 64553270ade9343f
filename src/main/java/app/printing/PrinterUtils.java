/*
 * Static helpers that decide whether two printer records describe the same device, keep per-owner
 * printer list and usage state in a SealedStore, and pick a printer to move a stalled job to.
 * Identity is derived from verified records in a fixed priority: uuid, then serial key from
 * device_id, then a stored hardware host, then a plain host key. isDifferentDevice and
 * isSamePrinter compare these keys. State lives in the store under "printer_list_state_v1" (hidden
 * and seen maps) and "printer_usage_snapshot_v1", each tagged with an owner; data whose owner does
 * not match the store's session is ignored. The static methods that write this state are
 * synchronized on the class, so their read-modify-write cycles do not interleave.
 */
package app.printing;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PrinterUtils {
    /**
     * Fields prefixed expected_ come from original_request, and the others come from the current
     * request. getString throws JSONException if any of the seven fields is missing, so a partly
     * filled job produces no request at all.
     */
    public static JSONObject buildResubmitRequest(JSONObject job) throws JSONException {
        JSONObject original = job.getJSONObject("original_request");
        JSONObject current = job.getJSONObject("request");
        return new JSONObject()
                .put("expected_device_id", original.getString("device_id"))
                .put("expected_printer_id", original.getString("printer_id"))
                .put("expected_recipient_kid", original.getString("recipient_kid"))
                .put("device_id", current.getString("device_id"))
                .put("printer_id", current.getString("printer_id"))
                .put("sender_kid", current.getString("sender_kid"))
                .put("recipient_kid", current.getString("recipient_kid"));
    }

    /**
     * Returns {target, pin} for the single online printer that shares the offline source printer's
     * canonical_device_id and printer_key. Returns null when there is no match, more than one
     * match, or any precondition fails.
     */
    public static JSONObject findRetargetCandidate(
            JSONObject status, JSONObject printerList,
            SealedStore secretStore, JSONObject sessionInfo
    ) throws IOException, JSONException {
        // The job must belong to this session and must not already have a pending move, an
        // attempt, a cancel request or a non-empty hold.
        if (!Checks.isOwnedBy(status, sessionInfo)
                || status.has("pending_target_move")
                || status.has("attempt_id")
                || status.optBoolean("cancel_requested")
                || !status.optString("hold").isEmpty()) return null;
        JSONObject showingTarget;
        // A submitted job must be retargetable on the remote side. A job without a request
        // qualifies only while its state is waiting_local.
        if (status.has("request")) {
            if (!isRetargetable(status.optJSONObject("remote"))) return null;
        } else if (!"waiting_local".equals(status.optString("state"))) return null;
        JSONObject current = status.optJSONObject("target");
        JSONArray printers = printerList.optJSONArray("printers");
        JSONObject source = null;
        if (current == null || printers == null) return null;
        // The source is the list entry matching both printer_id and device_id of the current
        // target. If several entries match, the last one wins.
        for (
                int index = 0;
                index < printers.length();
                index++
        ) {
            JSONObject printer = printers.optJSONObject(index);
            if (printer != null
                    && current.optString("printer_id").equals(printer.optString("id"))
                    && current.optString("device_id").equals(printer.optString("device_id")))
                source = printer;
        }
        // A job is only moved away from a source that is offline and not virtual.
        if (source == null
                || source.optBoolean("online")
                || source.optBoolean("is_virtual")) return null;
        String printerKey;
        String canonicalDeviceId = source.optString("canonical_device_id");
        printerKey = source.optString("printer_key");
        // An empty or missing value fails these hex patterns. Without them, printers lacking both
        // fields would all match each other through empty-string equality in the loop below.
        if (!canonicalDeviceId.matches("[a-f0-9]{32}") || !printerKey.matches("[a-f0-9]{64}"))
            return null;
        try {
            // Any exception while loading the source device's pin ends the search with null.
            showingTarget = OwnerUtils.loadPrivatePin(
                    secretStore, current.getString("device_id"), sessionInfo);
        } catch (Exception _ex) {
            return null;
        }
        // For a submitted job, the source pin must carry the same installation_id, sender_kid and
        // recipient_kid as the job. Waiting_local jobs skip this check.
        if (status.has("request")
                && (!status.optString("installation_id").equals(showingTarget.optString("installation_id"))
                || !status.getJSONObject("request").optString("sender_kid").equals(showingTarget.optString("sender_kid"))
                || !status.getJSONObject("request").optString("recipient_kid").equals(showingTarget.optString("recipient_kid"))))
            return null;
        JSONObject printerInfo = null;
        for (
                int idx = 0;
                idx < printers.length();
                idx++
        ) {
            JSONObject printer = printers.optJSONObject(idx);
            // Skips the source device itself and any entry that is offline, virtual, lacks
            // capabilities, or differs in canonical id or key.
            if (printer == null
                    || printer.optString("device_id").equals(current.optString("device_id"))
                    || !canonicalDeviceId.equals(printer.optString("canonical_device_id"))
                    || !printerKey.equals(printer.optString("printer_key"))
                    || !printer.optBoolean("online")
                    || printer.optBoolean("is_virtual")
                    || printer.optJSONObject("capabilities") == null) continue;
            String matchPrinterId;
            try {
                matchPrinterId = printer.getString("device_id");
            } catch (Exception _ex) {
                continue;
            }
            JSONObject targetPrivate;
            try {
                targetPrivate = OwnerUtils.loadPrivatePin(secretStore, matchPrinterId, sessionInfo);
                // The target pin must be for this very device and share sender_kid and
                // installation_id with the source pin. Its recipient_kid may differ but must
                // decode to 32 bytes.
                if (!targetPrivate.optString("device_id").equals(printer.optString("device_id"))
                        || !showingTarget.getString("sender_kid").equals(targetPrivate.optString("sender_kid"))
                        || !showingTarget.getString("installation_id").equals(targetPrivate.optString("installation_id")))
                    continue;
                Checks.validateIdentity(targetPrivate.getString("installation_id"));
                Base64Url.requireDecodedLength(targetPrivate.getString("sender_kid"), 32);
                Base64Url.requireDecodedLength(targetPrivate.getString("recipient_kid"), 32);
                // The job's chosen print options must also be valid for the target's capabilities.
                // Any exception in this block skips only this printer, not the whole search.
                LocalIntakeUtils.validatePrintSelection(
                        printer.getJSONObject("capabilities"),
                        status.getJSONObject("input").getJSONObject("options"));
            } catch (Exception _ex) {
                continue;
            }
            // Parsing targetPrivate's string form gives the candidate its own JSONObject, separate
            // from the loaded pin.
            JSONObject candidate = new JSONObject()
                    .put("target", LocalPrinterCatalog.buildBinding(printer))
                    .put("pin", new JSONObject(targetPrivate.toString()));
            // A second qualifying printer makes the choice ambiguous, so null is returned instead
            // of picking one.
            if (printerInfo != null) return null; // multiple matches
            printerInfo = candidate;
        }
        return printerInfo;
    }

    /**
     * Does nothing when the given session's owner differs from the store's session. Also skips the
     * write when the new data is canonically identical to the stored snapshot and its captured_at
     * is 0 to 59,999 ms after the stored one. A negative difference (older data) is always
     * written.
     */
    public synchronized static void recordUsageSnapshot(
            SealedStore secretStore, JSONObject sessionInfo, JSONObject usageData
    ) throws IOException, JSONException {
        if (!OwnerUtils.sameOwner(sessionInfo, secretStore.getSessionInfo())) return;
        JSONObject snapshot = getUsageSnapshot(secretStore);
        long capturedDiff = usageData.optLong("captured_at")
                - snapshot.optLong("captured_at");
        if (capturedDiff >= 0 && capturedDiff < 60_000
                && JsonCanonicalizer.toCanonicalString(snapshot).equals(
                JsonCanonicalizer.toCanonicalString(usageData))) return;
        secretStore.put2("printer_usage_snapshot_v1",
                new JSONObject().put("owner", OwnerUtils.buildOwner(sessionInfo))
                        .put("data", usageData).toString());
    }

    /**
     * Reports a difference only on positive evidence: both uuids present and unequal, both serial
     * keys present and unequal, both hardware hosts present and unequal when neither side has a
     * uuid or serial, or unequal host keys when neither side has any identity key. A key present
     * on one side only is never a difference.
     */
    public static boolean isDifferentDevice(JSONObject a, JSONObject b) {
        String uuidA = getUuid(a), uuidB = getUuid(b);
        String serialA = getSerialKey(a), serialB = getSerialKey(b);
        return (!uuidA.isEmpty() && !uuidB.isEmpty()
                && !uuidA.equals(uuidB))
                || (!serialA.isEmpty() && !serialB.isEmpty()
                && !serialA.equals(serialB))
                || (uuidA.isEmpty() && uuidB.isEmpty()
                && serialA.isEmpty() && serialB.isEmpty()
                && !getHardwareHost(a).isEmpty()
                && !getHardwareHost(b).isEmpty()
                && !getHardwareHost(a).equals(getHardwareHost(b)))
                || (getPrinterIdentityKey(a).isEmpty()
                && getPrinterIdentityKey(b).isEmpty()
                && !getHardwareHostKey(a).isEmpty()
                && !getHardwareHostKey(b).isEmpty()
                && !getHardwareHostKey(a).equals(getHardwareHostKey(b)));
    }

    /**
     * Annotates each printer with a 30-day usage count, last use time and an unused flag, drops
     * hidden printers, and returns printerList sorted, with its printers array replaced. Keys for
     * printers seen for the first time are recorded with now as their first-seen time.
     */
    public synchronized static JSONObject updateUsageStats(
            SealedStore secretStore, JSONObject printerList, long now
    ) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject state = getPrinterListState(secretStore);
        JSONObject hidden = state.getJSONObject("hidden");
        JSONObject seen = state.getJSONObject("seen");
        JSONObject usage = getUsageSnapshot(secretStore);
        JSONObject days = usage.optJSONObject("records");
        ArrayList<JSONObject> visible = new ArrayList<>();
        JSONArray printers = printerList.getJSONArray("printers");
        boolean seenChanged = false;
        for (
                int index = 0;
                index < printers.length();
                index++
        ) {
            JSONObject printer = printers.getJSONObject(index);
            JSONArray aliases = getAliasIds(printer);
            long lastUsed = 0L;
            int total = 0;
            boolean hidePrinter = false;
            long firstSeen = now;
            // Becomes true when any alias key of the printer is listed in the snapshot's pending
            // array.
            boolean stale = false;
            for (
                    int j = 0;
                    j < aliases.length();
                    j++
            ) {
                // Each alias of a printer gets its own key. Results are merged: the earliest seen
                // time, the latest use, summed counts, and hidden if any alias is hidden.
                String key = OwnerUtils.usageKey(printer.optString("device_id"),
                        aliases.getString(j), secretStore.getSessionInfo());
                if (!seen.has(key)) {
                    seen.put(key, now);
                    seenChanged = true;
                }
                firstSeen = Math.min(firstSeen, seen.optLong(key, now));
                hidePrinter |= hidden.has(key);
                JSONObject record = days == null ? null : days.optJSONObject(key);
                if (record != null) {
                    lastUsed = Math.max(lastUsed, record.optLong("last"));
                    JSONObject dayCounts = record.optJSONObject("days");
                    if (dayCounts != null)
                        for (String date : OwnerUtils.keysOf(dayCounts))
                            try {
                                // Day keys are epoch-day numbers, and a day counts when it is at
                                // least today minus 29, covering 30 days including today. For
                                // example, with today as day 20000, days 19971 and later count.
                                // Non-numeric keys are ignored, and negative counts add 0.
                                if (Long.parseLong(date) < now / 86_400_000L - 29L) continue;
                                total += Math.max(0, dayCounts.optInt(date));
                            } catch (NumberFormatException ignored) {
                            }
                }
                // Set when the printer has a pending submission; such printers are never reported unused.
                JSONArray pending = usage.optJSONArray("pending");
                for (int p = 0; pending != null && p < pending.length(); p++)
                    stale |= key.equals(pending.optString(p));
            }
            // Unused is only reported when the usage snapshot was captured within the last five minutes.
            boolean unused = false;
            // A missing snapshot gives captured_at 0, which in practice fails the five-minute
            // window and leaves unused false.
            if (!stale && now - usage.optLong("captured_at") >= 0
                    && now - usage.optLong("captured_at") <= 300_000L) {
                // Unused needs usage tracking to have begun at least 30 days ago. The latest of
                // last use, first seen and added_at must also be at or before that cutoff, so a
                // printer first seen just now never qualifies.
                long usageBegan = usage.optLong("began", now);
                long staleCutoff = now - 30L * 86_400_000L;
                unused = usageBegan <= staleCutoff
                        && Math.max(Math.max(lastUsed, firstSeen),
                        printer.optLong("added_at")) <= staleCutoff;
            }
            printer.put("usage_30_days", total).put("last_used_at", lastUsed)
                    .put("unused_30_days", unused);
            if (!hidePrinter) visible.add(printer);
        }
        // The seen map is written only when it gained keys. A failed write is ignored, and the
        // annotated list is still returned.
        if (seenChanged) try {
            secretStore.put2("printer_list_state_v1", state.toString());
        } catch (Exception ignored) {
        }
        // Sort order is most uses first, then most recent use, then device name ignoring case,
        // then id as a final tie-break.
        visible.sort(Comparator
                .comparingInt((JSONObject printer) ->
                        printer.optInt("usage_30_days")).reversed()
                .thenComparing(
                        printer -> printer.optLong("last_used_at"),
                        Comparator.reverseOrder())
                .thenComparing(printer -> printer.optString("device_name"),
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(printer -> printer.optString("id")));
        JSONArray visiblePrinters = new JSONArray();
        for (JSONObject printer : visible) visiblePrinters.put(printer);
        return printerList.put("printers", visiblePrinters);
    }

    /**
     * Records hardware_host only for verified printers whose status came from mDNS. The hex id is
     * taken from the first "[hex]" or "(aa:bb:…)" group in service_identity.
     */
    public static void addHardwareHost(JSONObject printer, JSONObject neutralStatus
    )
            throws JSONException {
        if (neutralStatus == null
                || !printer.optBoolean("verified")
                || !"mdns".equals(neutralStatus.optString("source")))
            return;
        String host = getHostname(printer);
        String hardwareIdentifier = neutralStatus.optString("service_identity");
        Matcher matcher = Pattern.compile(
                "(?i)(?:\\[([a-f0-9]{6,16})\\]|\\(((?:[a-f0-9]{2}:){2,5}[a-f0-9]{2})\\))")
                .matcher(hardwareIdentifier);
        // For example, identity "Printer [A1B2C3]" and host "printer-a1b2c3.local" give the
        // stripped host "printer-a1b2c3". It ends with "a1b2c3", so "printer-a1b2c3|" plus the
        // endpoint path is stored. A parenthesised "(AA:BB:CC)" compares as "aabbcc".
        if (!host.isEmpty() && matcher.find()
                && host.endsWith(matcher.group(matcher.group(1) == null ? 2 : 1)
                .replace(":", "").toLowerCase(Locale.ROOT)))
            printer.put("hardware_host", host + "|" + LocalIntakeUtils.endpointOf(printer).path);
    }

    /**
     * The stored value is accepted only while it still equals the current hostname and path, so a
     * changed host or path invalidates it. An empty hostname, or an exception from the endpoint
     * lookup, gives "".
     */
    public static String getHardwareHost(JSONObject printer) {
        if (printer == null || !printer.optBoolean("verified")) return "";
        String key = printer.optString("hardware_host");
        try {
            return key.equals(getHostname(printer)
                    + "|" + LocalIntakeUtils.endpointOf(printer).path)
                    && !getHostname(printer).isEmpty() ? key : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The prefixes keep keys of different kinds from ever comparing equal.
     */
    public static String getPrinterIdentityKey(JSONObject printer) {
        String uuid = getUuid(printer), serial = getSerialKey(printer),
                hardwareHost = getHardwareHost(printer);
        if (!uuid.isEmpty()) return "uuid:" + uuid;
        if (!serial.isEmpty()) return "serial:" + serial;
        return hardwareHost.isEmpty() ? "" : "hardware-host:" + hardwareHost;
    }

    /**
     * Unlike getHostname, this keeps a ".local" suffix. It is the weakest key, which isSamePrinter
     * uses only when neither side has an identity key.
     */
    public static String getHardwareHostKey(JSONObject printer) {
        if (printer == null || !printer.optBoolean("verified")) return "";
        String host = normalizeHost(printer.optString("printer_host"));
        try {
            return host.isEmpty() ? "" : "host:" + host + "|"
                    + LocalIntakeUtils.endpointOf(printer).path;
        } catch (Exception ignored) {
            return "";
        }
    }

    public static String getHostname(JSONObject printerInfo) {
        return normalizeHost(printerInfo.optString("printer_host"))
                .replaceFirst("\\.local$", "");
    }

    public static String normalizeHost(String host) {
        if (host == null) return "";
        host = host.trim().toLowerCase(Locale.ROOT);
        // Trailing dots are removed before the length and pattern checks, so "host.local." and
        // "host.local" normalise alike.
        while (host.endsWith("."))
            host = host.substring(0, host.length() - 1);
        if (host.length() < 4 || host.length() > 253
                || host.equals("localhost")
                || !host.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")
                || host.contains("..")
                || host.matches("[0-9.]+")) return "";
        // If parseAddress succeeds, the text is an address literal and is rejected. An exception
        // means it is a name, which is kept.
        try {
            EndpointAddress.parseAddress(host);
            return "";
        } catch (Exception ignored) {
        }
        return host;
    }

    public static String getUuid(JSONObject printer) {
        if (printer == null || !printer.optBoolean("verified")
                || printer.isNull("uuid")) return "";
        // Lowercasing happens before the prefix check, so an upper-case "URN:UUID:" prefix is also
        // stripped.
        String uuid = printer.optString("uuid").trim().toLowerCase(Locale.ROOT);
        if (uuid.startsWith("urn:uuid:")) uuid = uuid.substring(9);
        return uuid.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}") ? uuid : "";
    }

    /**
     * Parses device_id as semicolon-separated KEY:value pairs, splitting at the first colon so
     * values may contain colons. Later duplicate keys overwrite earlier ones. For example,
     * "MFG:X;MDL:Y;SN:AB12" gives "x|y|ab12".
     */
    public static String getSerialKey(JSONObject printer) {
        if (printer == null || !printer.optBoolean("verified")
                || printer.isNull("device_id")) return "";
        String serialNumber = "", manufacturer = "", model = "";
        for (String fragment : printer.optString("device_id").split(";")) {
            int separator = fragment.indexOf(':');
            if (separator < 0) continue;
            String key = fragment.substring(0, separator).trim().toUpperCase(Locale.ROOT);
            String value = fragment.substring(separator + 1).trim().toLowerCase(Locale.ROOT);
            if (key.matches("SN|SERN|SERIALNUMBER|SERIAL")) serialNumber = value;
            if (key.matches("MFG|MANUFACTURER")) manufacturer = value;
            if (key.matches("MDL|MODEL")) model = value;
        }
        // A serial shorter than 4 or longer than 128 characters, one made only of zeros and
        // hyphens, or a missing manufacturer or model yields no key.
        return serialNumber.length() < 4 || serialNumber.length() > 128
                || serialNumber.matches("[0-]+")
                || manufacturer.isEmpty() || model.isEmpty() ? "" :
                manufacturer + "|" + model + "|" + serialNumber;
    }

    /**
     * Requires a positive match, not just the absence of a conflict. The check is asymmetric: a's
     * stored hardware host is compared with b's current hostname and path, so b need not have a
     * hardware_host of its own.
     */
    public static boolean isSamePrinter(JSONObject a, JSONObject b, boolean canEquateHost) {
        if (a == null || b == null
                || !a.optBoolean("verified") || !b.optBoolean("verified")
                || isDifferentDevice(a, b)) return false;
        String uuidA = getUuid(a), uuidB = getUuid(b);
        String serialA = getSerialKey(a), serialB = getSerialKey(b);
        if (!uuidA.isEmpty() && !uuidB.isEmpty())
            return uuidA.equals(uuidB);
        if (!serialA.isEmpty() && !serialB.isEmpty())
            return serialA.equals(serialB);
        String host = getHardwareHost(a);
        if (!host.isEmpty()) {
            try {
                return host.equals(getHostname(b)
                        + "|" + LocalIntakeUtils.endpointOf(b).path);
            } catch (Exception ignored) {
                return false;
            }
        }
        // When a has an identity key but b offers no matching kind (for example a has a uuid and b
        // only a host), the host-key fallback is not allowed.
        if (!getPrinterIdentityKey(a).isEmpty()) return false;
        String stableKey = getHardwareHostKey(a);
        // Matching on the plain host key alone is allowed only when the caller permits it.
        return canEquateHost && !stableKey.isEmpty()
                && stableKey.equals(getHardwareHostKey(b));
    }

    public static boolean matchesInfo(
            JSONObject printerPin, JSONObject candidateInfo, long network, int bootGeneration
    ) {
        // A host-only match is allowed only when both the stored network and the boot marker equal
        // the given values.
        boolean sameNetwork = printerPin.optLong("network", -1) == network
                && printerPin.optInt("boot_marker", -2) == bootGeneration;
        return isSamePrinter(printerPin.optJSONObject("info"), candidateInfo, sameNetwork);
    }

    public static boolean isSamePin(JSONObject printerPin, JSONObject otherPin) {
        // Ids must be equal, and the info must match under otherPin's network and boot marker.
        return printerPin.optString("id").equals(otherPin.optString("id"))
                && matchesInfo(printerPin, otherPin.optJSONObject("info"),
                otherPin.optLong("network", -1L), otherPin.optInt("boot_marker", -2));
    }

    /**
     * The printer's own id always comes first. local_alias_ids entries equal to it are skipped,
     * but other duplicates are kept.
     */
    public static JSONArray getAliasIds(JSONObject printer) {
        JSONArray aliases = new JSONArray().put(printer.optString("id"));
        JSONArray localAliases = printer.optJSONArray("local_alias_ids");
        for (int index = 0; localAliases != null && index < localAliases.length(); index++)
            if (!printer.optString("id").equals(localAliases.optString(index)))
                aliases.put(localAliases.optString(index));
        return aliases;
    }

    /**
     * A parse error or an owner mismatch yields an empty object, which callers read as no records
     * and captured_at 0.
     */
    public static JSONObject getUsageSnapshot(SealedStore secretStore) {
        try {
            JSONObject wrapper = new JSONObject(secretStore.getSecret(
                    "printer_usage_snapshot_v1", "{}"));
            return OwnerUtils.sameOwner(wrapper.optJSONObject("owner"),
                    secretStore.getSessionInfo())
                    ? wrapper.getJSONObject("data") : new JSONObject();
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns an active status only for a non-premium quota with a positive limit whose fields
     * agree with each other. Any failure, such as an unknown timezone or an unparsable resetAt,
     * gives the same inactive result as premium.
     */
    public static QuotaStatus evaluateQuota(EntitlementInfo quota, long now) {
        QuotaStatus result = new QuotaStatus(false, 0, 0);
        int limit = quota.limit;
        if (quota.isPremium() || limit <= 0) return result;
        try {
            Instant instant = Instant.ofEpochMilli(now);
            ZoneId zone = ZoneId.of(quota.timezone);
            YearMonth currentMonth = YearMonth.from(instant.atZone(zone));
            // monthEnd is the first instant of the following month in the quota's own timezone.
            // resetAt must equal it exactly, and month must equal the current "yyyy-MM".
            Instant monthEnd = currentMonth.plusMonths(1).atDay(1).atStartOfDay(zone).toInstant();
            if (!currentMonth.toString().equals(quota.month)
                    || !monthEnd.equals(Instant.parse(quota.resetAt))
                    || !instant.isBefore(monthEnd)) return result;
            // For example, limit 100 with 30 used and 10 reserved expects 60. remainingPages of 60
            // is accepted, and 61 is rejected.
            long expectedRemaining = Math.max(
                    0L, (long) limit - quota.usedPages - quota.reservedPages);
            if (quota.remainingPages <= limit
                    && quota.remainingPages == expectedRemaining)
                return new QuotaStatus(true, quota.remainingPages, limit);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * A fresh state for the current owner is returned on an owner mismatch. It is not saved until
     * a caller writes it.
     */
    public static JSONObject getPrinterListState(SealedStore secretStore
    ) throws IOException, JSONException {
        JSONObject state = new JSONObject(
                secretStore.getSecret("printer_list_state_v1", "{}"));
        return OwnerUtils.sameOwner(state.optJSONObject("owner"),
                secretStore.getSessionInfo()) ? state : new JSONObject()
                .put("owner", OwnerUtils.buildOwner(secretStore.getSessionInfo()))
                .put("hidden", new JSONObject()).put("seen", new JSONObject());
    }

    /**
     * printerList here is one printer entry. Every alias key is hidden with the current time, and
     * the state is always written back.
     */
    public synchronized static void hidePrinterAliases(SealedStore secretStore, JSONObject printerList
    ) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject state = getPrinterListState(secretStore);
        JSONArray aliases = getAliasIds(printerList);
        for (
                int index = 0;
                index < aliases.length();
                index++
        )
            state.getJSONObject("hidden").put(OwnerUtils.usageKey(
                    printerList.optString("device_id"), aliases.getString(index),
                    secretStore.getSessionInfo()), System.currentTimeMillis());
        secretStore.put2("printer_list_state_v1", state.toString());
        // For the grouped local_network entry, its member ids are also passed to
        // LocalPrinterCatalog.ignorePrinters.
        if ("local_network".equals(printerList.optString("device_id")))
            LocalPrinterCatalog.ignorePrinters(secretStore, printerList.optJSONArray("local_member_ids"));
    }

    /**
     * Unhides every alias in each group that contains printerId. Keys are built with the fixed
     * device "local_network", and the state is written only if a hidden key was actually removed.
     */
    public synchronized static void unhidePrinter(SealedStore secretStore, String printerId
    ) throws IOException, NoSuchAlgorithmException, JSONException {
        JSONObject state = getPrinterListState(secretStore);
        JSONObject hidden = state.getJSONObject("hidden");
        List<PrinterList> printerLists = Checks.groupDuplicateJobs(
                LocalPrinterCatalog.loadPrinterList(secretStore));
        boolean changed = false;
        for (PrinterList selection : printerLists) {
            JSONArray ids = selection.printerIds();
            boolean selected = false;
            for (
                    int index = 0;
                    index < ids.length();
                    index++
            )
                selected |= printerId.equals(ids.optString(index));
            if (!selected) continue;
            for (
                    int index = 0;
                    index < ids.length();
                    index++
            ) {
                String key = OwnerUtils.usageKey(
                        "local_network", ids.getString(index), secretStore.getSessionInfo());
                changed |= hidden.has(key);
                hidden.remove(key);
            }
        }
        if (changed) secretStore.put2("printer_list_state_v1", state.toString());
    }

    /**
     * Returns 1 without a local route, 2 for the grouped local_network entry, and 3 for any other
     * printer with a local route.
     */
    public static int getPrinterSource(JSONObject printer) {
        return printer.optJSONObject("local_route") == null
                ? 1 : "local_network".equals(printer.optString("device_id"))
                ? 2 : 3;
    }

    /**
     * A PrintException is replaced by a new one with the same code. Other errors map to 1 for
     * SecurityException and 2 otherwise.
     */
    public static PrintException toPrintException(Exception error) {
        if (error instanceof PrintException) {
            int reason = ((PrintException) error).code;
            return new PrintException(reason);
        }
        int reason = error instanceof SecurityException ? 1 : 2;
        return new PrintException(reason);
    }

    /**
     * Returns {@code value} as an int when it is an integral number in [1, max], otherwise 0.
     * The range is checked before narrowing so large values can't wrap through the cast.
     */
    public static int parseBoundedInt(int max, Object value) {
        if (!(value instanceof Number)) return 0;
        double numericValue = ((Number) value).doubleValue();
        // For example, with max 5: 3.0 gives 3, 2.5 gives 0 because rint changes it, 0 and 6 give
        // 0, and NaN or infinity gives 0.
        if (!(Double.isFinite(numericValue))
                || numericValue < 1 || numericValue > max
                || numericValue != Math.rint(numericValue)) return 0;
        return (int) numericValue;
    }

    public static boolean isRetargetable(JSONObject job) {
        // isNull is true for both a missing and a JSON-null private_attempt_id. A job that was
        // resubmitted even once is never retargetable.
        return job != null && job.optBoolean("can_retarget", false)
                && "queued".equals(job.optString("status"))
                && (job.isNull("private_attempt_id")
                || job.optString("private_attempt_id").isEmpty())
                && job.optInt("resubmit_count", 0) == 0;
    }
}
