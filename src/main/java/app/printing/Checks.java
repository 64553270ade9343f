/*
 * Validates and classifies print-job and printer records held as JSON, and turns rendered pages
 * into the byte stream a printer accepts. Private job records are checked against the request that
 * created them, and retry helpers decide which of a user's jobs are due and when to wake next.
 * Per-printer color choices are stored as a capped list in a SealedStore. Discovered printer
 * entries are grouped when they describe one device, and a saved entry is chosen per group.
 * writeDocument picks PDF, PWG raster, PCLm or URF output from capabilities.mimeType. Validation
 * failures surface as IOException carrying a translated message.
 */
package app.printing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import app.flow.ColorSpace;
import app.flow.PageSequence;
import app.flow.PageSource;
import app.flow.PrintSettings;
import app.flow.RenderedPage;
import app.executor.RasterFieldWriter;
import print.options.RasterFormat;
import print.options.RasterHeader;
import print.options.RasterOutputStream;
import print.options.RasterPageHeader;
import print.options.RasterPageRenderer;
import pclm.PclmLayout;
import pclm.PclmOperation;
import pclm.PclmStrip;
import pclm.PclmStripEncoder;
import pclm.PclmStripWriter;
import pclm.PclmWriter;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Holds only static methods; being abstract, it is not instantiated directly.
 */
public abstract class Checks {

   /**
    * Returns a checked copy of the stored record, never the argument itself. The checks run in a
    * fixed order and the first failure throws IOException: both ids must be 32 lowercase hex
    * characters, the installation must match, nine request fields must match, the status must be
    * known, the attempt id must be absent or a lowercase UUID, and resubmit_count must be 0 or 1.
    * A key missing from the record or the request makes getString or get throw JSONException
    * instead.
    */
   public static JSONObject validatePrivateRecord(String installationId, JSONObject _record, JSONObject request) throws IOException, JSONException {
      // Round-trips through text so that later edits to the returned object cannot reach the
      // caller's _record.
      JSONObject record = new JSONObject(_record.toString());
      validateIdentity(record.getString("id"));
      validateIdentity(record.getString("installation_id"));
      if (!installationId.equals(record.getString("installation_id"))) {
         throw new IOException(L10n.translate("Jobul aparține altei instalări."));
      } else {
         String[] required = new String[]{"idempotency_key", "device_id", "printer_id", "sender_kid", "recipient_kid", "copies", "color", "duplex", "paper"};

         // Values are compared by their string form, so a numeric 2 in one object and the string
         // "2" in the other both give "2" and count as equal. These nine keys are the ones
         // buildSubmitPayload puts into a submit payload.
         for (String key : required) {
            if (!request.get(key).toString().equals(record.get(key).toString())) {
               throw new IOException(L10n.translate("Datele cererii private au fost schimbate."));
            }
         }

         if (!record.getString("status").matches("queued|claimed|spooling|submitted|failed|needs_attention|cancelled")) {
            throw new IOException(L10n.translate("Stare privată necunoscută."));
         } else {
            // The literal text "null" is accepted the same way as an absent attempt id. Any other
            // value must be a lowercase hyphenated UUID; uppercase hex fails the pattern.
            String attempt = record.optString("private_attempt_id", "");
            if (!attempt.isEmpty() && !"null".equals(attempt) && !attempt.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
               throw new IOException(L10n.translate("Încercare privată invalidă."));
            } else {
               // A missing count reads as 0. Only 0 and 1 pass, so a record with resubmit_count 2
               // or -1 is rejected.
               int resubmitCount = record.optInt("resubmit_count", 0);
               if (resubmitCount >= 0 && resubmitCount <= 1) {
                  return record;
               } else {
                  throw new IOException(L10n.translate("Limita reîncercării nu este validă."));
               }
            }
         }
      }
   }

   /**
    * A previously saved identity wins. Otherwise an identity is derived from mDNS entries that
    * share this printer's network, boot marker and host, and it takes the form
    * "service:<name>|<endpoint uri>". The result is returned only when exactly one distinct
    * identity comes out; none, or two that disagree, give "". Any failure to resolve the endpoint
    * also gives "".
    */
   public static String resolveViewIdentity(JSONObject printer, JSONArray entries) {
      String key = printer.optString("saved_view_identity");
      if (!key.isEmpty()) {
         return key;
      } else {
         JSONObject info = printer.optJSONObject("info");
         if (info == null) {
            return "";
         } else {
            String endpoint;
            try {
               endpoint = LocalIntakeUtils.endpointOf(info).uri;
            } catch (Exception e) {
               return "";
            }

            HashSet<String> identities = new HashSet<>();

            for (int i = 0; i < entries.length(); i++) {
               JSONObject entry = entries.optJSONObject(i);
               JSONObject entryInfo = entry == null ? null : entry.optJSONObject("info");
               // The different fallbacks (-1 against -2) mean that a network or boot_marker
               // missing on either side never counts as a match. The printer itself can qualify
               // when its own info came from mdns.
               if (entryInfo != null
                  && "mdns".equals(entryInfo.optString("source"))
                  && entry.optLong("network", -1L) == printer.optLong("network", -2L)
                  && entry.optInt("boot_marker", -1) == printer.optInt("boot_marker", -2)
                  && LocalIntakeUtils.getPrinterHost(info).equals(LocalIntakeUtils.getPrinterHost(entryInfo))) {
                  // Normalizes the service name. "Office._ipps._tcp.local." is lowercased, loses
                  // its trailing dot, then loses "._ipps._tcp.local", leaving "office".
                  String service = entryInfo.optString("service_identity").toLowerCase(Locale.ROOT).replaceFirst("\\.$", "");
                  service = service.replaceFirst("\\._(?:ipp|ipps|printer|pdl-datastream)\\._tcp(?:\\.local)?$", "");
                  // Rejects names longer than 200 characters or containing control characters. A
                  // name emptied by the stripping also fails, because the pattern needs at least
                  // one character.
                  if (service.length() <= 200 && service.matches("[^\\p{Cntrl}]+")) {
                     identities.add("service:" + service + "|" + endpoint);
                  }
               }
            }

            // The set removes duplicates, so several mDNS entries carrying the same name and
            // endpoint still count as one identity.
            return identities.size() == 1 ? identities.iterator().next() : "";
         }
      }
   }

   /**
    * Only positive ids can match. Two equal values of 0 or below are never treated as the same
    * job.
    */
   public static boolean isSameJob(long a, long b) {
      return a > 0L && a == b;
   }

   /**
    * Adds without overflow, returning Long.MAX_VALUE when the sum would pass it. For example,
    * (Long.MAX_VALUE - 5) + 10 gives Long.MAX_VALUE. A negative b also gives Long.MAX_VALUE, so
    * 100 + (-1) yields Long.MAX_VALUE rather than 99.
    */
   public static long saturatedAdd(long a, long b) {
      return b >= 0L && a <= Long.MAX_VALUE - b ? a + b : Long.MAX_VALUE;
   }

   // The private queue's names for members of this class (JobStore).
   public static long retryAt(long now, long delay) { return saturatedAdd(now, delay); }
   public static int automaticFailures(JSONObject job) { return failureCount(job); }
   public static boolean ownedBy(JSONObject job, JSONObject identity) { return isOwnedBy(job, identity); }
   /**
    * Returns the validated copy, not the record passed in.
    */
   public static JSONObject verifyStatus(String installationId, JSONObject record, JSONObject request) throws IOException, JSONException { return validatePrivateRecord(installationId, record, request); }

   /**
    * The order of tests decides overlapping cases. 401 is "auth" whatever the code. 402 is "quota"
    * only with quota_exceeded. private_key_changed is "key_changed" at any status. grant_revoked
    * at any status, or 403 with one of four denial codes, is "target". For example, 402 with any
    * other code becomes "protocol", and 500 becomes "".
    */
   public static String errorCategory(String code, int status) {
      if (status == 401) {
         return "auth";
      }
      if (status == 402 && "quota_exceeded".equals(code)) {
         return "quota";
      }
      if ("private_key_changed".equals(code)) {
         return "key_changed";
      }
      if ("grant_revoked".equals(code)
         || status == 403
            && ("forbidden".equals(code)
               || "access_denied".equals(code)
               || "permission_denied".equals(code)
               || "target_denied".equals(code))) {
         return "target";
      }
      // Non-403 statuses end here: 4xx other than 409 and 429 is "protocol", and anything else,
      // including 5xx, is "". A 403 reaching the last line is "protocol" only for
      // attempt_required.
      if (status != 403) {
         return status >= 400 && status < 500 && status != 409 && status != 429 ? "protocol" : "";
      }
      return "attempt_required".equals(code) ? "protocol" : "";
   }

   /**
    * Never throws. A stored value longer than 65536 characters, or one that fails to parse, is
    * read as an empty list, so callers simply see no saved colors.
    */
   public static JSONArray loadQuickPrintColors(SealedStore prefs) {
      try {
         String raw = prefs.getSecret("quick_print_colors_v1", "[]");
         return raw.length() > 65536 ? new JSONArray() : new JSONArray(raw);
      } catch (Exception e) {
         return new JSONArray();
      }
   }

   /**
    * First looks up a saved color under the usage key for the printer's own id. For local_network
    * printers it then tries each local alias id in order until one gives a color. The result is
    * returned only if the printer still supports it. Otherwise the method falls back to the
    * printer's default color, then "mono", then "color", and throws if none is supported.
    */
   public static String resolveColorMode(SealedStore prefs, JSONObject session, JSONObject printer) throws IOException, NoSuchAlgorithmException, JSONException {
      JSONArray entries = loadQuickPrintColors(prefs);
      String printerId = printer.getString("id");
      OwnerUtils.buildOwner(session);
      String color = findColorForKey(
         entries, OwnerUtils.usageKey(printer.getString("device_id"), printerId, session)
      );
      // Alias ids are consulted only for local_network printers; for any other device the loop
      // below is skipped.
      JSONArray aliasArray = "local_network".equals(printer.optString("device_id"))
         ? printer.optJSONArray("local_alias_ids")
         : null;
      int index = 0;

      // Stops at the first alias with a non-empty saved color, so earlier aliases take priority.
      while (color.isEmpty() && aliasArray != null && index < aliasArray.length()) {
         String alias = aliasArray.getString(index);
         OwnerUtils.buildOwner(session);
         color = findColorForKey(
            entries,
            OwnerUtils.usageKey(
               printer.getString("device_id"), alias, session
            )
         );
         index++;
      }

      if (supportsColorMode(color, printer)) {
         return color;
      } else {
         String defaultColor = LocalPrinterCatalog.buildDefaultSettings(printer).getString("color");
         if (supportsColorMode(defaultColor, printer)) {
            return defaultColor;
         } else if (supportsColorMode("mono", printer)) {
            return "mono";
         } else if (supportsColorMode("color", printer)) {
            return "color";
         } else {
            throw new IOException(L10n.translate("Opțiunile nu mai sunt acceptate de imprimanta aleasă."));
         }
      }
   }

   /**
    * Accepts only "color" or "mono", and only when that exact string appears in
    * capabilities.color_modes. Missing capabilities or a missing color_modes array yields false.
    */
   public static boolean supportsColorMode(String color, JSONObject printer) {
      JSONObject capabilities = printer.optJSONObject("capabilities");
      JSONArray colorModes = capabilities == null ? null : capabilities.optJSONArray("color_modes");
      if (!"color".equals(color) && !"mono".equals(color)) {
         return false;
      } else {
         for (int i = 0; colorModes != null && i < colorModes.length(); i++) {
            if (color.equals(colorModes.optString(i))) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Returns the printer's default settings with color overwritten. An unsupported color throws
    * instead of being silently replaced.
    */
   public static JSONObject applyColor(String color, JSONObject printer) throws IOException, JSONException {
      if (!supportsColorMode(color, printer)) {
         throw new IOException(L10n.translate("Opțiunile nu mai sunt acceptate de imprimanta aleasă."));
      } else {
         return LocalPrinterCatalog.buildDefaultSettings(printer).put("color", color);
      }
   }

   /**
    * Synchronized on the class, so two saves cannot interleave their read, filter and write of the
    * stored list. The connection check runs before anything is read or stored. An unsupported
    * color is ignored without error and leaves the store unchanged.
    */
   public static synchronized void saveQuickPrintColor(
      SealedStore prefs, String color, JSONObject session, JSONObject printer
   ) throws IOException, NoSuchAlgorithmException, JSONException {
      JobStore.verifyConnection(session, prefs.getSessionInfo());
      if (supportsColorMode(color, printer)) {
         String localGroupId = printer.getString("id");
         OwnerUtils.buildOwner(session);
         String key = OwnerUtils.usageKey(printer.getString("device_id"), localGroupId, session);
         JSONArray previous = loadQuickPrintColors(prefs);
         JSONArray entries = new JSONArray();

         // Keeps at most the newest 255 earlier entries and drops any old entry for the same key.
         // With 300 stored entries the loop starts at index 45, so at most 256 entries remain
         // after the new one is added.
         for (int i = Math.max(0, previous.length() - 255); i < previous.length(); i++) {
            JSONObject entry = previous.optJSONObject(i);
            if (entry != null && !key.equals(entry.optString("key"))) {
               entries.put(entry);
            }
         }

         // Appended last, which makes it the entry that findColorForKey finds first when scanning
         // from the end.
         entries.put(new JSONObject().put("key", key).put("color", color));
         prefs.putSecret("quick_print_colors_v1", entries.toString());
      }
   }

   /**
    * Ownership is read from input.owner. It requires an identity with a non-empty token and lets
    * OwnerUtils.sameOwner decide the match. A job without input is never owned.
    */
   public static boolean isOwnedBy(JSONObject job, JSONObject identity) {
      JSONObject owner = job.optJSONObject("input");
      return owner != null
         && identity != null
         && !identity.optString("token").isEmpty()
         && OwnerUtils.sameOwner(owner.optJSONObject("owner"), identity);
   }

   /**
    * Prefers automatic_failures, falls back to retry_failures, and uses 0 when both are missing.
    * Negative stored values are clamped to 0.
    */
   public static int failureCount(JSONObject job) {
      return Math.max(0, job.optInt("automatic_failures", job.optInt("retry_failures")));
   }

   /**
    * A job counts as stuck with any non-empty hold or after five or more automatic failures.
    */
   public static boolean isStuck(JSONObject job) {
      return !job.optString("hold").isEmpty() || failureCount(job) >= 5;
   }

   /**
    * True only for a LAN attempt left in the uncertain phase with a matching job state and hold,
    * not cancelled or dismissed in any of the three ways, and with fewer than five receipt checks.
    */
   public static boolean isLocalUncertain(JSONObject job) {
      JSONObject attempt = job.optJSONObject("lan");
      return attempt != null
         && "uncertain".equals(attempt.optString("phase"))
         && "uncertain".equals(job.optString("state"))
         && "local_uncertain".equals(job.optString("hold"))
         && !job.optBoolean("cancel_requested")
         && !job.optBoolean("dismissed")
         && !job.optBoolean("cancelled_locally")
         && attempt.optInt("receipt_checks") < 5;
   }

   /**
    * Requires an owned job that is not in a final state, and whose remote status is not one of the
    * four listed. Among holds, only quota, auth and retry_limit still allow submission.
    */
   public static boolean isReadyForSubmit(JSONObject job, JSONObject identity) {
      if (isOwnedBy(job, identity) && !JobStore.isFinalState(job.optString("state"))) {
         JSONObject remote = job.optJSONObject("remote");
         if (remote != null && remote.optString("status").matches("submitted|cancelled|failed|needs_attention")) {
            return false;
         } else {
            String hold = job.optString("hold");
            return hold.isEmpty() || "quota".equals(hold) || "auth".equals(hold) || "retry_limit".equals(hold);
         }
      } else {
         return false;
      }
   }

   /**
    * The call optJSONObject("input").optJSONObject("options") relies on isOwnedBy running first:
    * it returns false when input is missing, and && stops before the dereference.
    */
   public static boolean isWaitingLocal(JSONObject job, JSONObject identity) {
      return isOwnedBy(job, identity)
         && "waiting_local".equals(job.optString("state"))
         && !job.has("attempt_id")
         && !isStuck(job)
         && job.optJSONObject("target") != null
         && job.optJSONObject("input").optJSONObject("options") != null;
   }

   /**
    * A job is pending retry by one of three routes: an uncertain local LAN attempt, even when the
    * job is stuck; a LAN record, or a remote request that is still being created or pending, on a
    * job that is not stuck; or an attempt id whose transfer is in progress or uncertain.
    */
   public static boolean isRetryPending(JSONObject job, JSONObject identity) {
      String state = job.optString("state");
      if (isOwnedBy(job, identity) && isLocalUncertain(job)) {
         return true;
      } else if (isOwnedBy(job, identity)
            && job.has("lan")
            && !isStuck(job)
            && !JobStore.isFinalState(state)
         || isOwnedBy(job, identity)
            && !isStuck(job)
            && job.has("request")
            && ("creating_remote".equals(state) || "remote_pending".equals(state))) {
         return true;
      } else {
         return isOwnedBy(job, identity)
            && job.has("attempt_id")
            && !isStuck(job)
            && ("transferring".equals(state) || "uncertain".equals(state));
      }
   }

   /**
    * Collects owned jobs that are waiting locally or pending retry and are already due. A missing
    * retry_at reads as 0 and is therefore always due. The due jobs are sorted with the comparator
    * key JobSortKey(1).
    */
   public static JSONArray getRetryableJobs(JSONArray jobs, JSONObject identity, long now) {
      ArrayList<JSONObject> ready = new ArrayList<>();

      for (int i = 0; i < jobs.length(); i++) {
         JSONObject job = jobs.optJSONObject(i);
         if (job != null && (isWaitingLocal(job, identity) || isRetryPending(job, identity)) && job.optLong("retry_at") <= now) {
            ready.add(job);
         }
      }

      ready.sort(Comparator.comparingLong(new JobSortKey(1)));
      JSONArray result = new JSONArray();

      for (JSONObject job : ready) {
         result.put(job);
      }

      return result;
   }

   /**
    * Returns the earliest retry time among candidate jobs, never earlier than now. A missing
    * retry_at counts as now. With now=1000 and retry_at values 500 and 1500, the result is 1000.
    * The result is -1 when no job qualifies, and also when every qualifying time is
    * Long.MAX_VALUE.
    */
   public static long nextRetryTime(JSONArray jobs, JSONObject identity, long now) {
      long nextTime = Long.MAX_VALUE;

      for (int i = 0; i < jobs.length(); i++) {
         JSONObject job = jobs.optJSONObject(i);
         if (job != null && (isWaitingLocal(job, identity) || isRetryPending(job, identity))) {
            nextTime = Math.min(nextTime, Math.max(now, job.optLong("retry_at", now)));
         }
      }

      return nextTime == Long.MAX_VALUE ? -1L : nextTime;
   }

   /**
    * Builds the nine-field request that validatePrivateRecord later compares against the stored
    * record. The job id becomes the idempotency key, both target ids must be 32 lowercase hex
    * characters, and both key ids must decode to 32 bytes. Print options come from
    * OwnerUtils.buildPrintOptions rather than from the raw input.
    */
   public static JSONObject buildSubmitPayload(JSONObject job, JSONObject session) throws IOException, JSONException {
      JSONObject target = job.getJSONObject("target");
      JSONObject options = OwnerUtils.buildPrintOptions(job.getJSONObject("input").getJSONObject("options"));
      JSONObject result = new JSONObject().put("idempotency_key", job.getString("id"));

      for (String key : new String[]{"device_id", "printer_id"}) {
         String value = target.getString(key);
         validateIdentity(value);
         result.put(key, value);
      }

      for (String key : new String[]{"sender_kid", "recipient_kid"}) {
         String value = session.getString(key);
         Base64Url.requireDecodedLength(value, 32);
         result.put(key, value);
      }

      for (String key : new String[]{"copies", "color", "duplex", "paper"}) {
         result.put(key, options.get(key));
      }

      return result;
   }

   /**
    * Works in two passes. The first pass adds hardware host data to every printer's info. Only
    * after that do added printers get their view identity, which compares hosts across all
    * entries. A printer whose display name is a local host name takes the first non-local display
    * name from an entry on the same network, boot and host.
    */
   public static void assignSavedIdentities(JSONArray printers) throws JSONException {
      for (int i = 0; i < printers.length(); i++) {
         JSONObject info = printers.getJSONObject(i).optJSONObject("info");
         if (info != null) {
            PrinterUtils.addHardwareHost(info, info);
         }
      }

      for (int i = 0; i < printers.length(); i++) {
         JSONObject printer = printers.getJSONObject(i);
         if (printer.optBoolean("added")) {
            String viewIdentity = resolveViewIdentity(printer, printers);
            if (!viewIdentity.isEmpty()) {
               printer.put("saved_view_identity", viewIdentity);
            }

            if (LocalPrinterCatalog.isLocalHostName(LocalPrinterCatalog.printerDisplayName(printer.optJSONObject("info")))) {
               for (int j = 0; j < printers.length(); j++) {
                  JSONObject candidate = printers.getJSONObject(j);
                  JSONObject candidateInfo = candidate.optJSONObject("info");
                  if (candidateInfo != null
                     && candidate.optLong("network", -1L) == printer.optLong("network", -2L)
                     && candidate.optInt("boot_marker", -1) == printer.optInt("boot_marker", -2)
                     && LocalIntakeUtils.getPrinterHost(candidateInfo)
                        .equals(LocalIntakeUtils.getPrinterHost(printer.optJSONObject("info")))
                     && !LocalPrinterCatalog.isLocalHostName(LocalPrinterCatalog.printerDisplayName(candidateInfo))) {
                     printer.put("saved_display_name", LocalPrinterCatalog.printerDisplayName(candidateInfo));
                     break;
                  }
               }
            }
         }
      }
   }

   /**
    * Only groups that contain the identity and have no added bindings change. The printer to keep
    * is the matched one unless a duplicate is online, networked, has an identity key, and is the
    * same printer or shares a non-empty view identity. The loop does not break, so the last such
    * duplicate wins. Every other added duplicate is demoted and points to the kept printer through
    * merged_into.
    */
   public static void markAddedPrinters(JSONArray printers, String identity) throws JSONException {
      assignSavedIdentities(printers);
      ArrayList<PrinterList> groups = groupDuplicateJobs(printers);

      for (PrinterList group : groups) {
         JSONObject match = group.findPrinter(identity);
         ArrayList<JSONObject> duplicates = group.printers;
         if (match != null && !group.hasAddedBindings()) {
            JSONObject selected = match;
            for (JSONObject duplicate : duplicates) {
               if (LocalPrinterCatalog.isOnline(duplicate)
                  && LocalPrinterCatalog.isNetworkPrinter(duplicate)
                  && !PrinterUtils.getPrinterIdentityKey(duplicate.optJSONObject("info")).isEmpty()
                  && (
                     PrinterUtils.isSamePrinter(match.optJSONObject("info"), duplicate.optJSONObject("info"), false)
                        || !resolveViewIdentity(match, printers).isEmpty()
                           && resolveViewIdentity(match, printers).equals(resolveViewIdentity(duplicate, printers))
                  )) {
                  selected = duplicate;
               }
            }

            // A name that is only a local host name is not saved, so any earlier
            // saved_display_name is kept.
            String displayName = group.displayName(selected);
            if (!LocalPrinterCatalog.isLocalHostName(displayName)) {
               selected.put("saved_display_name", displayName);
            }

            selected.put("added", true).put("ignored", false).remove("merged_into");

            for (JSONObject duplicate : duplicates) {
               if (duplicate != selected && duplicate.optBoolean("added")) {
                  duplicate.put("added", false).put("merged_saved", true).put("merged_into", selected.optString("id"));
               }
            }
         }
      }
   }

   /**
    * Scans from the end so the most recent entry for a key wins. Returns "" when no entry matches,
    * and also when the match has no color.
    */
   public static String findColorForKey(JSONArray values, String key) {
      for (int i = values.length() - 1; i >= 0; i--) {
         JSONObject value = values.optJSONObject(i);
         if (value != null && key.equals(value.optString("key"))) {
            return value.optString("color");
         }
      }

      return "";
   }

   /**
    * Every entry's view identity is computed up front from the whole input, but only the first 192
    * entries are placed into groups. An entry joins each existing group in which some member is
    * linked to it and no member is a different device. Entries sharing an id share one map slot,
    * and the last one's identity wins.
    */
   public static ArrayList<PrinterList> groupDuplicateJobs(JSONArray input) throws JSONException {
      ArrayList<PrinterList> groups = new ArrayList<>();
      HashMap<String, String> viewIdentities = new HashMap<>();

      for (int i = 0; i < input.length(); i++) {
         JSONObject item = input.getJSONObject(i);
         viewIdentities.put(item.optString("id"), resolveViewIdentity(item, input));
      }

      for (int i = 0; i < Math.min(192, input.length()); i++) {
         JSONObject item = input.getJSONObject(i);
         ArrayList<PrinterList> matches = new ArrayList<>();

         for (PrinterList group : groups) {
            boolean matched = false;
            boolean conflict = false;

            for (JSONObject existing : group.printers) {
               // A single conflicting member excludes the whole group, even when another member
               // links to the item.
               conflict |= PrinterUtils.isDifferentDevice(existing.optJSONObject("info"), item.optJSONObject("info"));
               JSONObject existingInfo = existing.optJSONObject("info");
               JSONObject itemInfo = item.optJSONObject("info");
               boolean linked = false;
               if (existingInfo != null && itemInfo != null && !PrinterUtils.isDifferentDevice(existingInfo, itemInfo)) {
                  if (PrinterUtils.isSamePrinter(existingInfo, itemInfo, false)) {
                     linked = true;
                  } else {
                     // Same endpoint counts as linked only within the same network and boot
                     // marker; missing values never match because the fallbacks differ.
                     if (existing.optLong("network", -1L) == item.optLong("network", -2L)
                        && existing.optInt("boot_marker", -1) == item.optInt("boot_marker", -2)) {
                        try {
                           linked = LocalIntakeUtils.endpointOf(existingInfo).equals(LocalIntakeUtils.endpointOf(itemInfo));
                        } catch (Exception e) {
                           // Unresolvable endpoint: fall back to the saved view identity.
                        }
                     }

                     if (!linked) {
                        String existingView = viewIdentities.getOrDefault(existing.optString("id"), "");
                        String itemView = viewIdentities.getOrDefault(item.optString("id"), "");
                        linked = !existingView.isEmpty() && existingView.equals(itemView);
                     }
                  }
               }

               matched |= linked;
            }

            if (matched && !conflict) {
               matches.add(group);
            }
         }

         boolean blocked = false;

         // Every pair of printers across the matched groups is compared, including pairs within
         // one group and a printer with itself. Any different-device pair stops the merge.
         for (PrinterList firstGroup : matches) {
            for (PrinterList secondGroup : matches) {
               for (JSONObject firstPrinter : firstGroup.printers) {
                  for (JSONObject secondPrinter : secondGroup.printers) {
                     blocked |= PrinterUtils.isDifferentDevice(firstPrinter.optJSONObject("info"), secondPrinter.optJSONObject("info"));
                  }
               }
            }
         }

         // With no match, or with a blocked merge, the item starts a group of its own.
         if (matches.isEmpty() || blocked) {
            PrinterList singleGroup = new PrinterList();
            singleGroup.printers.add(item);
            groups.add(singleGroup);
         } else {
            // The item joins the first matched group, and the other matched groups are folded into
            // it and removed, so three linked groups become one.
            PrinterList targetGroup = matches.get(0);
            targetGroup.printers.add(item);

            for (int j = 1; j < matches.size(); j++) {
               targetGroup.printers.addAll(matches.get(j).printers);
               groups.remove(matches.get(j));
            }
         }
      }

      return groups;
   }

   /**
    * Accepts exactly 32 lowercase hex characters. Null, uppercase and other lengths all throw.
    */
   public static void validateIdentity(String identity) throws IOException {
      if (identity == null || !identity.matches("[a-f0-9]{32}")) {
         throw new IOException(L10n.translate("Identitate privată invalidă."));
      }
   }

   /**
    * Chooses the output from capabilities.mimeType. PDF, PWG raster and PCLm each return after
    * writing, and URF is the final case. Any other type throws lan_conversion_format_invalid
    * before a byte is written. In every branch the rows of a page are rendered in bands of at most
    * 64.
    */
   public static void writeDocument(PdfStripRenderer renderer, PrinterCapabilities2 capabilities, JSONObject options, SizeLimitedOutputStream out) throws IOException {
      boolean color = capabilities.color;
      String duplex = capabilities.sides;
      String ippPageLayout = capabilities.mimeType;
      ColorSpace colorMode = color ? ColorSpace.Rgb : ColorSpace.Grayscale;
      String duplexMode = options.optString("duplex", "simplex");
      // Maps "long_edge" and "short_edge" to the two-sided modes. Any other value, including a
      // missing one, is one-sided.
      String jobSheetMode = "long_edge".equals(duplexMode)
         ? "two-sided-long-edge"
         : ("short_edge".equals(duplexMode) ? "two-sided-short-edge" : "one-sided");
      PrintSettings printSettings = new PrintSettings(colorMode, jobSheetMode, 124);
      // Offsets 0, 1 and 2 are reserved for the free entry, the catalog and the page tree, which
      // are written last.
      if ("application/pdf".equals(ippPageLayout)) {
         HistoryRepository writer = new HistoryRepository();
         ArrayList<Long> initialOffsets = new ArrayList<>();
         writer.offsets = initialOffsets;
         writer.pageObjects = new ArrayList<>();
         writer.out = out;
         Long zero = 0L;
         initialOffsets.add(zero);
         initialOffsets.add(zero);
         initialOffsets.add(zero);
         List<Long> objectOffsets = writer.offsets;
         List<Integer> pageObjects = writer.pageObjects;
         writer.writeText("%PDF-1.4\n");
         writer.writeBytes(new byte[]{'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'}, 0, 6);
         ElementIterator pages = new ElementIterator(renderer);

         while (pages.hasNext()) {
            RenderedPage page = (RenderedPage) pages.next();
            // Checked before each page is written, so a 201st page throws after 200 have been
            // emitted.
            if (pageObjects.size() >= 200) {
               throw new IOException("lan_conversion_page_limit");
            }

            int width = page.width;
            int height = page.height;
            // Both pixel dimensions must be between 1 and 20000.
            if (width < 1 || width > 20000 || height < 1 || height > 20000) {
               throw new IOException("lan_conversion_dimensions");
            }

            // Each page takes four objects: page, contents, image and image length.
            int pageNumber = objectOffsets.size();
            for (int i = 0; i < 4; i++) {
               objectOffsets.add(0L);
            }

            pageObjects.add(pageNumber);
            // MediaBox uses the capability page size, not the pixel size. The content stream below
            // scales the image to fill that box.
            String widthText = HistoryRepository.formatNumber(capabilities.pageWidth);
            String heightText = HistoryRepository.formatNumber(capabilities.pageHeight);
            writer.markObject(pageNumber);
            writer.writeText(
               "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
                  + widthText
                  + " "
                  + heightText
                  + "] /Resources << /XObject << /Im0 "
                  + (pageNumber + 2)
                  + " 0 R >> >> /Contents "
                  + (pageNumber + 1)
                  + " 0 R >>\nendobj\n"
            );
            byte[] contentBytes = new StringBuilder("q ")
                     .append(widthText)
                     .append(" 0 0 ")
                  .append(heightText)
                  .append(" 0 0 cm /Im0 Do Q")
               .toString()
               .getBytes(StandardCharsets.US_ASCII);
            writer.markObject(pageNumber + 1);
            writer.writeText("<< /Length " + contentBytes.length + " >>\nstream\n");
            writer.writeBytes(contentBytes, 0, contentBytes.length);
            writer.writeText("\nendstream\nendobj\n");
            writer.markObject(pageNumber + 2);
            // Length points to object pageNumber+3, because the compressed size is known only
            // after the stream is written.
            writer.writeText(
               "<< /Type /XObject /Subtype /Image /Width "
                  + width
                  + " /Height "
                  + height
                  + " /ColorSpace /"
                  + (color ? "DeviceRGB" : "DeviceGray")
                  + " /BitsPerComponent 8 /Filter /FlateDecode /Length "
                  + (pageNumber + 3)
                  + " 0 R >>\nstream\n"
            );
            // The position is taken after the stream header, so streamLength covers only the
            // compressed bytes.
            long streamStart = writer.position;
            Deflater deflater = new Deflater();
            DeflaterOutputStream compressor = new DeflaterOutputStream(new StreamSink(writer), deflater, 16384);
            byte[] rowBuffer = null;

            try {
               // A page 150 rows high renders bands of 64, 64 and 22 rows. The buffer is
               // reallocated only when the band size changes.
               for (int row = 0; row < height; row += 64) {
                  int rowCount = Math.min(64, height - row);
                  int rowBytesLength = colorMode.bytesPerPixel * (width * rowCount);
                  if (rowBuffer == null || rowBuffer.length != rowBytesLength) {
                     rowBuffer = new byte[rowBytesLength];
                  }

                  page.renderRows(row, rowCount, colorMode, rowBuffer);
                  compressor.write(rowBuffer);
               }

               compressor.finish();
            } finally {
               if (rowBuffer != null) {
                  Arrays.fill(rowBuffer, (byte)0);
               }

               deflater.end();
            }

            long streamLength = writer.position - streamStart;
            writer.writeText("\nendstream\nendobj\n");
            writer.markObject(pageNumber + 3);
            writer.writeText(streamLength + "\nendobj\n");
         }

         // A renderer with no pages fails with the same code as a renderer with too many pages.
         if (pageObjects.isEmpty()) {
            throw new IOException("lan_conversion_page_limit");
         }

         // Objects 1 and 2 are written after the pages; markObject records their offsets into the
         // reserved slots.
         writer.markObject(1);
         writer.writeText("<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
         writer.markObject(2);
         writer.writeText("<< /Type /Pages /Count " + pageObjects.size() + " /Kids [");

         for (int pageObjectNumber : pageObjects) {
            writer.writeText(pageObjectNumber + " 0 R ");
         }

         writer.writeText("] >>\nendobj\n");
         long xrefPosition = writer.position;
         // Object 0 is the free list head, and the loop then writes one 10-digit offset for each
         // object from 1 onward, in order.
         writer.writeText("xref\n0 " + objectOffsets.size() + "\n0000000000 65535 f \n");

         for (int objectNumber = 1; objectNumber < objectOffsets.size(); objectNumber++) {
            writer.writeText(String.format(Locale.ROOT, "%010d 00000 n \n", objectOffsets.get(objectNumber)));
         }

         // Size counts object 0 as well, matching the subsection count written in the xref line
         // above.
         writer.writeText("trailer\n<< /Size " + objectOffsets.size() + " /Root 1 0 R >>\nstartxref\n" + xrefPosition + "\n%%EOF\n");
         ((SizeLimitedOutputStream) writer.out).flush();
         return;
      }

      // The stream magic is written before any page. Pages are laid out once, and that list fixes
      // both the iteration and the page count written into every header.
      if ("image/pwg-raster".equals(ippPageLayout)) {
         RasterOutputStream rasterOut = new RasterOutputStream(out, new RasterHeader(12, duplex, printSettings));
         rasterOut.write(RasterOutputStream.MAGIC);
         RasterPageRenderer pageRenderer = new RasterPageRenderer(0, rasterOut, renderer);
         PageSequence sequence = new PageSource(renderer, pageRenderer);
         RasterHeader rasterHeader = rasterOut.header;
         PrintSettings rasterSettings = rasterHeader.settings;
         int index = 0;

         List<RenderedPage> laidOut = ((PageSource) sequence.layoutPages(rasterSettings, rasterHeader.autoRotate)).pages;
         for (Object item : laidOut) {
            // The zero-based index is passed to describePage for each page.
            int nextIndex = index + 1;
            if (index < 0) {
               CollectionsKt.throwIndexOverflow();
               throw null;
            }

            RenderedPage page = (RenderedPage) item;
            RasterPageHeader header = (RasterPageHeader) rasterOut.headerFactory.build(page, rasterHeader.describePage(renderer, page, index));
            byte[] vendorData = header.vendorData;
            // PWG raster page header
            RasterFieldWriter.writeString(rasterOut, "PwgRaster");
            RasterFieldWriter.writeString(rasterOut, header.mediaColor);
            RasterFieldWriter.writeString(rasterOut, header.mediaType);
            RasterFieldWriter.writeString(rasterOut, header.printContentOptimize);
            // Zero runs pad reserved header fields, so each following value lands at its fixed
            // position.
            RasterFieldWriter.writeZeros(rasterOut, 12);
            RasterFieldWriter.writeEnum(rasterOut, header.cutMedia);
            rasterOut.writeInt(header.duplex ? 1 : 0);
            rasterOut.writeInt(header.resolutionX);
            rasterOut.writeInt(header.resolutionY);
            RasterFieldWriter.writeZeros(rasterOut, 16);
            rasterOut.writeInt(0);
            RasterFieldWriter.writeEnum(rasterOut, header.jog);
            RasterFieldWriter.writeEnum(rasterOut, header.leadingEdge);
            RasterFieldWriter.writeZeros(rasterOut, 12);
            RasterFieldWriter.writeEnum(rasterOut, header.mediaPosition);
            rasterOut.writeInt(0);
            RasterFieldWriter.writeZeros(rasterOut, 8);
            rasterOut.writeInt(0);
            RasterFieldWriter.writeEnum(rasterOut, header.orientation);
            RasterFieldWriter.writeZeros(rasterOut, 4);
            rasterOut.writeInt(header.pageSizeWidth);
            rasterOut.writeInt(header.pageSizeHeight);
            RasterFieldWriter.writeZeros(rasterOut, 8);
            rasterOut.writeInt(header.tumble ? 1 : 0);
            rasterOut.writeInt(header.width);
            rasterOut.writeInt(header.height);
            RasterFieldWriter.writeZeros(rasterOut, 4);
            rasterOut.writeInt(header.bitsPerColor);
            rasterOut.writeInt(header.bitsPerPixel);
            rasterOut.writeInt(header.bytesPerLine);
            RasterFieldWriter.writeEnum(rasterOut, header.colorOrder);
            RasterFieldWriter.writeEnum(rasterOut, header.colorSpace);
            RasterFieldWriter.writeZeros(rasterOut, 16);
            rasterOut.writeInt(header.numColors);
            RasterFieldWriter.writeZeros(rasterOut, 28);
            // TotalPageCount: the pages of this stream.
            rasterOut.writeInt(laidOut.size());
            rasterOut.writeInt(header.crossFeedTransform);
            rasterOut.writeInt(header.feedTransform);
            rasterOut.writeInt(0);
            rasterOut.writeInt(0);
            rasterOut.writeInt(0);
            rasterOut.writeInt(0);
            rasterOut.writeInt(header.alternatePrimary);
            RasterFieldWriter.writeEnum(rasterOut, header.printQuality);
            RasterFieldWriter.writeZeros(rasterOut, 20);
            rasterOut.writeInt(0);
            rasterOut.writeInt(vendorData.length);
            rasterOut.write(vendorData, 0, vendorData.length);
            // Pads the vendor area so it always spans 1088 bytes, keeping the fields after it at
            // fixed positions.
            RasterFieldWriter.writeZeros(rasterOut, 1088 - vendorData.length);
            RasterFieldWriter.writeZeros(rasterOut, 64);
            RasterFieldWriter.writeString(rasterOut, header.renderingIntent);
            RasterFieldWriter.writeString(rasterOut, header.pageSizeName);
            byte[] rowBuffer = null;

            // The step equals the band size, so a page 150 rows high yields bands at rows 0, 64
            // and 128.
            for (int row = 0; row < page.height; row += Math.min(64, page.height - row)) {
               int rowCount = Math.min(64, page.height - row);
               ColorSpace renderColorMode = rasterSettings.colorSpace;
               Intrinsics.checkNotNullExpressionValue(renderColorMode, "colorSpace");
               int rowBytesLength = page.width * renderColorMode.bytesPerPixel * rowCount;
               if (rowBuffer == null || rowBuffer.length != rowBytesLength) {
                  rowBuffer = new byte[rowBytesLength];
               }

               page.renderRows(row, rowCount, rasterSettings.colorSpace, rowBuffer);
               ByteArrayOutputStream compressed = new ByteArrayOutputStream();
               // Each band is encoded on its own through the page header's format, then appended
               // to the stream.
               header.format.encode(new ByteArrayInputStream(rowBuffer), compressed);
               rasterOut.write(compressed.toByteArray());
               compressed.size();
            }

            index = nextIndex;
         }

         return;
      }

      if ("application/PCLm".equals(ippPageLayout)) {
         // Slots 0 to 2 start as -1 placeholders. Slots 1 and 2 are filled only by the two
         // operations added after all pages.
         PclmWriter pclmOut = new PclmWriter(out, new PclmLayout(capabilities.stripHeight, duplex, printSettings));
         Integer placeholder = -1;
         ArrayList<Integer> objects = pclmOut.objects;
         objects.add(placeholder);
         objects.add(placeholder);
         objects.add(placeholder);
         pclmOut.write("%PDF-1.7\n");
         pclmOut.write("%PCLm 1.0\n");
         PclmOperation source = new PclmOperation(pclmOut, 2);
         PageSequence sequence = new PageSource(renderer, source);
         PclmLayout layout = pclmOut.layout;

         for (RenderedPage page : (Iterable<RenderedPage>) ((PageSource) sequence.layoutPages(layout.settings, true)).pages) {
            double pageHeight = page.height;
            int stripHeight = layout.stripHeight;
            // The strip count is page height over strip height, rounded up. A 150-row page with
            // 64-row strips gives three strips of 64, 64 and 22 rows at offsets 0, 64 and 128.
            double ceil = Math.ceil(pageHeight / stripHeight);
            if (Double.isNaN(ceil)) {
               throw new IllegalArgumentException("Cannot round NaN value.");
            }

            int stripCount;
            // Clamps the rounded value into int range before the cast.
            if (ceil > 2.147483647E09) {
               stripCount = Integer.MAX_VALUE;
            } else if (ceil < -2.147483648E09) {
               stripCount = Integer.MIN_VALUE;
            } else {
               stripCount = (int) Math.round(ceil);
            }

            IntRange stripRange = RangesKt.until(0, stripCount);
            ArrayList<PclmStrip> strips = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(stripRange, 10));
            Iterator iterator = stripRange.iterator();
            int offset = 0;

            while (iterator.hasNext()) {
               int i = ((IntIterator) iterator).nextInt();
               int lastStrip = stripCount - 1;
               int height = i == lastStrip ? page.height - lastStrip * stripHeight : stripHeight;
               // The formula assumes the page object takes number N and its content N+1, where N
               // is objects.size() before the page. Each strip then takes two numbers, its encoder
               // and its end operation. With N=3, strip 0 is 5 and strip 1 is 7.
               int objectNumber = i * 2 + (objects.size() + 2);
               strips.add(new PclmStrip(objectNumber, i, height, offset));
               offset += height;
            }

            PclmStripWriter pageWriter = new PclmStripWriter(pclmOut, strips, page, renderer);
            int pageObject = objects.size();
            pclmOut.addObject(pageObject, pageWriter);
            Integer pageRef = pageObject;
            pclmOut.pageRefs.add(pageRef);
            PclmStripWriter contentWriter = new PclmStripWriter(renderer, strips, page, pclmOut);
            pclmOut.addObject(objects.size(), contentWriter);
            int pageWidth = page.width;
            // Shared with each encoder, this flag is true only while the first strip of a page is
            // encoded.
            Ref.BooleanRef firstStrip = new Ref.BooleanRef();
            firstStrip.element = true;

            for (PclmStrip strip : strips) {
               Ref.ObjectRef holder = new Ref.ObjectRef();
               PclmStripEncoder encoder = new PclmStripEncoder(pclmOut, page, strip, firstStrip, pageWidth, holder);
               pclmOut.addObject(objects.size(), encoder);
               PclmOperation stripEnd = new PclmOperation(pclmOut, 3);
               pclmOut.addObject(objects.size(), stripEnd);
               // Flushes after every strip, so each strip is written out before the next is
               // encoded.
               pclmOut.flush();
               firstStrip.element = false;
            }
         }

         pclmOut.addObject(1, new PclmOperation(pclmOut, 0));
         pclmOut.addObject(2, new PclmOperation(pclmOut, 1));
         // Read before "xref" is written, so startxref points at the table itself.
         int xrefPosition = pclmOut.xref;
         pclmOut.write("xref\n");
         // Entries start at object 1 and take their offsets from slot 1 onward. A single entry
         // uses the last slot, which is slot 1.
         pclmOut.write("1 " + (objects.size() - 1) + "\n");
         int entryCount = objects.size() - 1;
         List entries;
         if (entryCount <= 0) {
            entries = EmptyList.INSTANCE;
         } else if (entryCount == 1) {
            entries = CollectionsKt.listOf(CollectionsKt.last(objects));
         } else {
            ArrayList<Object> remaining = new ArrayList<>(entryCount);
            int size = objects.size();
            for (int i = 1; i < size; i++) {
               remaining.add(objects.get(i));
            }

            entries = remaining;
         }

         Iterator entryIterator = entries.iterator();
         while (entryIterator.hasNext()) {
            pclmOut.write(String.format("%010d 00000 n \n", Arrays.copyOf(new Object[]{Integer.valueOf(((Number) entryIterator.next()).intValue())}, 1)));
         }

         pclmOut.write("trailer\n");
         pclmOut.write("<<\n");
         pclmOut.write("/Size " + (objects.size() - 1) + "\n");
         pclmOut.write("/Root 1 0 R\n");
         pclmOut.write(">>\n");
         pclmOut.write("startxref\n");
         pclmOut.write(xrefPosition + "\n");
         pclmOut.write("%%EOF\n");
         pclmOut.flush();
         return;
      }

      if (!"image/urf".equals(ippPageLayout)) {
         throw new IOException("lan_conversion_format_invalid");
      }

      // Writes the 8-byte magic, then a page count gathered by a separate pass over the pages, so
      // the renderer's pages are iterated twice.
      DataOutputStream urfOut = new DataOutputStream(out);
      urfOut.write(new byte[]{'U', 'N', 'I', 'R', 'A', 'S', 'T', 0});
      ElementIterator counter = new ElementIterator(renderer);
      int pageCount = 0;

      while (counter.hasNext()) {
         counter.next();
         pageCount++;
      }

      urfOut.writeInt(pageCount);
      ElementIterator pages = new ElementIterator(renderer);

      while (pages.hasNext()) {
         RenderedPage page = (RenderedPage) pages.next();
         // URF page header
         byte[] header = new byte[32];
         header[0] = (byte)(color ? 24 : 8);
         header[1] = (byte)(color ? 1 : 0);
         // Stores 1 for simplex, 2 for short_edge and 3 for any other value, long_edge included.
         header[2] = (byte)("simplex".equals(duplexMode) ? 1 : ("short_edge".equals(duplexMode) ? 2 : 3));
         header[3] = 4;
         int height = page.height;
         // Writes width, height and resolution as big-endian ints at bytes 12, 16 and 20 of the
         // 32-byte header.
         ByteBuffer.wrap(header).putInt(12, page.width).putInt(16, height).putInt(20, renderer.settings.resolution);
         urfOut.write(header);
         RasterFormat format = new RasterFormat(color ? 24 : 8, page.width, 0);

         // Bands of up to 64 rows are encoded straight into the output, and each band gets a fresh
         // buffer.
         for (int row = 0; row < height; row += 64) {
            int rowCount = Math.min(64, height - row);
            byte[] rowBuffer = new byte[colorMode.bytesPerPixel * page.width * rowCount];
            page.renderRows(row, rowCount, colorMode, rowBuffer);
            format.encode(new ByteArrayInputStream(rowBuffer), urfOut);
         }
      }

      urfOut.flush();
   }
}
