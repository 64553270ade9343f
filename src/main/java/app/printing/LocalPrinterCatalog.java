/*
 * Keeps a per-account catalog of locally discovered network printers as JSON in a SealedStore,
 * alongside an owner-checked copy of the server's printer list, and merges the two when printers
 * are listed. Discovery results enter through upsertPrinter, upsertPrinters and
 * mergeDiscoveredPrinters, and user choices through addPrinter, ignorePrinters, ignoreNewPrinters,
 * restoreRemovedPrinters and clearRemovedIgnores; each of these reads the catalog, edits it in
 * memory and writes it back while holding the class lock. Entries are stamped with the static
 * networkHandle and bootCount, so refreshNetworkState must run before online checks or
 * boot-and-network matching can succeed. The same class also parses IPP responses and collections,
 * Retry-After values and server URLs.
 */
package app.printing;

import android.content.Context;
import android.net.Network;
import android.provider.Settings;

import app.printing.SealedStore;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;

/**
 * All members are static, so the class acts as a namespace for catalog and IPP helpers.
 */
public abstract class LocalPrinterCatalog {
  /**
   * saveCatalog compares the catalog's character count, not its byte count, with three times this
   * value: 262,144 × 3 = 786,432 characters.
   */
  static final long MAX_LOCAL_ENTRY_BYTES = 256 * 1024;
  /**
   * Cap on catalog entries; once it is reached, upsertPrinterEntry evicts at most one unbound
   * entry from another boot or network, or refuses the new printer.
   */
  static final int MAX_LOCAL_PRINTERS = 96;
  /**
   * Character limit for the snapshot's data as checked in saveSnapshot: 1,048,576.
   */
  static final int MAX_SNAPSHOT_BYTES = 1024 * 1024;
  /**
   * Network value used when no network is known; refreshNetworkState stores it when it is given a
   * null Network, and lookups use it as the default for missing "network" fields.
   */
  static final long PRIOR_LIFETIME_NETWORK = Long.MIN_VALUE;
  /**
   * Default boot_marker for entries that lack one; it cannot equal a real boot count, which
   * matchesBootAndNetwork requires to be at least 0.
   */
  static final int PRIOR_LIFETIME_BOOT_MARKER = -2;

  /**
   * Written by refreshNetworkState and read by isOnline; volatile so discovery and UI threads see
   * the latest value without locking.
   */
  public static volatile long networkHandle = Long.MIN_VALUE;
  /**
   * Stays -1 until refreshNetworkState reads the setting, or when the setting is absent; while it
   * is negative, matchesBootAndNetwork returns false for every entry.
   */
  public static volatile int bootCount = -1;

  /**
   * Returns the stored catalog only when its owner matches the current session and it has a
   * printers array; otherwise it returns a new empty catalog for the session, and the stored text
   * is replaced only when a later saveCatalog writes. Stored text that is not valid JSON raises
   * JSONException.
   */
  public static JSONObject loadCatalog(SealedStore prefs) throws JSONException {
    JSONObject stored = new JSONObject(prefs.getSecret("local_printers_v1", "{}"));
    // A catalog left by another origin or account is never returned, so one account cannot read or
    // edit another account's printers.
    if (!isOwnerOfCatalog(prefs, stored) || stored.optJSONArray("printers") == null) {
      JSONObject session = prefs.getSessionInfo();
      stored = new JSONObject()
          .put("owner", new JSONObject()
              .put("origin", session.optString("origin"))
              .put("account_id", session.optString("account_id")))
          .put("printers", new JSONArray());
    }
    return stored;
  }

  /**
   * Searches a deep copy from loadPrinterList, so changes to the returned entry are not persisted;
   * it returns null when nothing matches, and a null printerId throws on the first non-null entry.
   */
  public static JSONObject findPrinterById(SealedStore prefs, String printerId) {

    JSONArray printers = loadPrinterList(prefs);

    for (int index = 0; index < printers.length(); index++) {
      JSONObject item = printers.optJSONObject(index);

      if (item != null && printerId.equals(item.optString("id"))) {
        return item;
      }
    }

    return null;
  }

  /**
   * Refreshes the info of a known entry only when that entry was recorded in the current boot and
   * on the given network; nothing is saved when no entry qualifies or when the device differs.
   */
  public static synchronized void updatePrinterInfo(SealedStore prefs, String printerId, JSONObject info,
      long network, JSONObject owner) throws JSONException {

    JSONObject payload = loadCatalog(prefs);
    // The owner passed in comes from the caller; if the session changed in the meantime,
    // loadCatalog returns the new session's catalog and the write is refused here.
    if (!isSameOwner(payload, owner)) {
      throw new IllegalArgumentException("local_catalog_owner");
    }

    JSONArray discoveredPeers = payload.getJSONArray("printers");

    for (int index = 0; index < discoveredPeers.length(); index++) {
      JSONObject entry = discoveredPeers.getJSONObject(index);

      // Only the first entry with this id is looked at; an entry from an earlier boot or another
      // network is left alone, even when its id matches.
      if (printerId.equals(entry.optString("id")) && matchesBootAndNetwork(entry, network)) {
        JSONObject lastAddress = entry.getJSONObject("info");
        // A different device behind the same id leaves the stored info and last_seen unchanged and
        // skips the save.
        if (PrinterUtils.isDifferentDevice(lastAddress, info)) {
          break;
        }

        // New data is merged over the previous info instead of replacing it, and last_seen is
        // renewed, which keeps isOnline true for two more minutes.
        info = CandidateCache.mergeCandidate(info, lastAddress);
        entry.put("info", info).put("last_seen",
            System.currentTimeMillis());
        saveCatalog(prefs, payload);
        break;
      }
    }

  }

  /**
   * Hides every catalog entry whose id appears in printerIds. A null printerIds matches nothing,
   * but the catalog is still saved.
   */
  public static synchronized void ignorePrinters(SealedStore prefs, JSONArray printerIds)
      throws JSONException {

    JSONObject document = loadCatalog(prefs);
    JSONArray entries = document.getJSONArray("printers");

    for (int index = 0; index < entries.length(); index++) {
      JSONObject entry = entries.getJSONObject(index);

      for (int requested = 0; printerIds != null && requested < printerIds.length();
          requested++) {
        if (entry.optString("id").equals(printerIds.optString(requested))) {
          // Remembers whether the entry was in use before it was hidden; for example, an entry
          // with added=true ends up with removed_added=true, added=false and ignored=true, which
          // restoreRemovedPrinters can undo.
          boolean was_bound = entry.optBoolean("removed_added")
              || entry.optBoolean("added")
              || entry.optBoolean("merged_saved");
          // explicitly_ignored stays false so that clearRemovedIgnores may show the entry again
          // later; ignoreNewPrinters is the path that sets it to true.
          entry.put("removed_added", was_bound)
              .put("added", false)
              .put("ignored", true)
              .put("explicitly_ignored", false)
              .put("notified", true);
        }
      }

    }

    saveCatalog(prefs, document);
  }

  /**
   * Reverses ignorePrinters for every entry that was bound before being hidden, adding it back and
   * clearing the marker so that a second restore changes nothing.
   */
  public static synchronized void restoreRemovedPrinters(SealedStore prefs) throws JSONException {
    JSONObject payload = loadCatalog(prefs);
    JSONArray printers = payload.getJSONArray("printers");

    for (int index = 0; index < printers.length(); index++) {
      JSONObject printer = printers.getJSONObject(index);

      if (printer.optBoolean("removed_added")) {
        printer.put("added", true).put("ignored", false).put("removed_added", false);
      }
    }

    saveCatalog(prefs, payload);
  }

  /**
   * Example: with bootCount 7, an entry holding boot_marker 7 and network 100 matches network 100;
   * an entry without boot_marker defaults to -2 and never matches.
   */
  public static boolean matchesBootAndNetwork(JSONObject printer, long network) {
    return bootCount >= 0 && printer.optInt("boot_marker", PRIOR_LIFETIME_BOOT_MARKER) == bootCount
        && printer.optLong("network", PRIOR_LIFETIME_NETWORK) == network;
  }

  /**
   * Compares the origin and account_id stored under "owner" in the given object with the session
   * info; an object without an owner object never matches.
   */
  public static boolean isOwnerOfCatalog(SealedStore prefs, JSONObject printer) {

    JSONObject owner = printer.optJSONObject("owner");
    JSONObject catalog = prefs.getSessionInfo();
    return owner != null && owner.optString("origin").equals(catalog.optString("origin"))
        && owner.optString("account_id").equals(catalog.optString("account_id"));
  }

  /**
   * Every write goes through here, so the owner and size checks apply to every catalog change.
   * Checks.markAddedPrinters runs on the caller's array before the checks, so its edits are kept
   * in memory even when the save is refused.
   */
  public static void saveCatalog(SealedStore prefs, JSONObject catalog) throws JSONException {

    Checks.markAddedPrinters(catalog.getJSONArray("printers"), getDefaultPrinterId(prefs));
    // Both a foreign owner and an oversized catalog raise the same "local_catalog_owner" error,
    // and nothing is written in either case.
    if (!isOwnerOfCatalog(prefs, catalog)
        || catalog.toString().length() > MAX_LOCAL_ENTRY_BYTES * 3) {
      throw new IllegalArgumentException("local_catalog_owner");
    }
    // Stored under the same key that loadCatalog reads.
    prefs.put2("local_printers_v1", catalog.toString());
  }

  /**
   * Finds the catalog entry that serves a chosen printer. Synthetic "local_network" printers built
   * by listPrinters point directly at a catalog id. Any other printer is looked up in a fresh
   * listing and yields its attached local_route only when the device ids agree, and null
   * otherwise.
   */
  public static JSONObject findLocalRoute(SealedStore prefs, JSONObject printer) {
    if (printer == null) {
      return null;
    }

    if ("local_network".equals(printer.optString("device_id"))) {
      return findPrinterById(prefs, printer.optString("printer_id"));
    }

    // Passing false keeps this lookup out of the usage statistics that listPrinters can record.
    JSONObject snapshot = listPrinters(prefs, false);
    JSONObject target = findPrinterByIdOrAlias(printer.optString("printer_id"), snapshot);

    return target != null && printer.optString("device_id").equals(target.optString("device_id"))
        ? target.optJSONObject("local_route") : null;
  }

  /**
   * Captures the current network and the Android boot count. Entries stamped in one boot or on one
   * network are treated as different after a reboot or a network change.
   */
  public static void refreshNetworkState(Context context, Network network) {
    networkHandle = network == null ? PRIOR_LIFETIME_NETWORK : network.getNetworkHandle();
    bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
  }

  /**
   * Turns a server printer into a binding made of its id and device_id, finished by
   * JobStore.routeKey. A missing id or device_id raises JSONException, and a null printer raises
   * an IOException with a user-facing message.
   */
  public static JSONObject buildBinding(JSONObject printer) throws IOException, JSONException {
    if (printer == null) {
      throw new IOException(L10n.translate("Alege imprimanta pentru acest document."));
    }
    JSONObject binding = new JSONObject().put("printer_id", printer.getString("id"))
        .put("device_id", printer.getString("device_id"));
    return JobStore.routeKey(binding);
  }

  /**
   * Reports whether a name looks like a host name or address rather than a friendly name. It
   * matches the empty string; a vendor prefix followed by 6–16 hex digits, in any case and with an
   * optional ".local" suffix (for example "HP1A2B3C.local"); four dotted groups of 1–3 digits,
   * with no range check on the numbers; hex-and-colon IPv6-like text; or any name ending in
   * ".local". A null value throws.
   */
  public static boolean isLocalHostName(String value) {
    return value.isEmpty()
        || value.matches("(?i)(?:hp|epson|brn|canon)[a-f0-9]{6,16}(?:\\.local\\.?)?")
        || value.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")
        || value.contains(":") && value.matches("[0-9:%a-fA-F]+")
        || value.toLowerCase(Locale.ROOT).endsWith(".local");
  }

  /**
   * Marks a sighting as stale without deleting the entry; unlike the other mutators, an owner
   * mismatch returns quietly instead of throwing.
   */
  public static synchronized void expirePrinter(SealedStore prefs, String printerId, JSONObject candidate,
      JSONObject owner) throws JSONException {
    JSONObject catalog = loadCatalog(prefs);
    if (!isSameOwner(catalog, owner)) {
      return;
    }

    JSONArray entries = catalog.getJSONArray("printers");
    for (int index = 0; index < entries.length(); index++) {
      JSONObject item = entries.getJSONObject(index);
      // Both the id and the endpoint URI must match, so a refreshed entry that already points at a
      // new address is not expired by an old candidate.
      if (printerId.equals(item.optString("id"))
          && LocalIntakeUtils.endpointOf(item.getJSONObject("info")).uri
              .equals(LocalIntakeUtils.endpointOf(candidate).uri)) {
        // last_seen 0 gives an age equal to the current time, far beyond isOnline's two-minute
        // window, so the printer reads as offline until it is seen again.
        item.put("last_seen", 0);
        saveCatalog(prefs, catalog);
        return;
      }
    }

  }

  /**
   * Marks a catalog entry as added by the user and clears every ignore flag, so the entry leaves
   * any hidden state. When a server route is given, it is also recorded as a binding. An unknown
   * printerId raises IllegalArgumentException after nothing has been written.
   */
  public static synchronized void addPrinter(SealedStore prefs, String printerId, JSONObject selectedRoute)
      throws IOException, JSONException {

    JSONObject payload = loadCatalog(prefs);
    JSONArray printers = payload.getJSONArray("printers");

    for (int index = 0; index < printers.length(); index++) {
      JSONObject item = printers.getJSONObject(index);

      if (printerId.equals(item.optString("id"))) {
        item.put("added", true).put("ignored", false).put("notified", true).put("removed_added", false).put("explicitly_ignored", false);

        // added_at records the first addition only; adding again after a removal keeps the
        // original time.
        if (!item.has("added_at")) {
          item.put("added_at", System.currentTimeMillis());
        }

        if (selectedRoute != null) {
          JSONObject binding = buildBinding(selectedRoute);
          // Entries created by upsertPrinterEntry always carry a bindings array; an entry without
          // one makes getJSONArray throw.
          JSONArray bindings = item.getJSONArray("bindings");
          boolean found = false;

          for (int bindingIndex = 0; bindingIndex < bindings.length(); bindingIndex++) {
            // Bindings are compared by their serialized text, so a binding counts as present only
            // when its JSON text is identical.
            found |= binding.toString().equals(bindings.getJSONObject(bindingIndex).toString());
          }

          // At most 20 bindings per entry; beyond that, new routes are dropped silently while the
          // entry is still marked added.
          if (!found && bindings.length() < 20) {
            bindings.put(binding);
          }

          if (item.optJSONObject("hint") != null) {
            JSONObject hints = item.optJSONObject("binding_hints");

            if (hints == null) {
              hints = new JSONObject();
              item.put("binding_hints", hints);
            }

            // The hint is copied through its text so that later edits to the entry's hint do not
            // change the stored per-binding copy. It is keyed by the server printer id so that
            // listPrinters can pick the hint for each route.
            hints.put(binding.getString("printer_id"),
                new JSONObject(item.getJSONObject("hint").toString()));
          }
        }

        saveCatalog(prefs, payload);
        return;
      }
    }

    throw new IllegalArgumentException("local_printer_missing");
  }

  /**
   * True only when the entry has info that PrinterCapabilities2 accepts as printable and an
   * endpoint object; listPrinters attaches routes only for such entries.
   */
  public static boolean isNetworkPrinter(JSONObject record) {
    JSONObject info = record.optJSONObject("info");
    return info != null && PrinterCapabilities2.isPrintable(info)
        && info.optJSONObject("endpoint") != null;
  }

  /**
   * Links saved local entries to server printers using candidates that name both a server printer
   * (device_id plus printer_key) and a local device (uuid, uri or address). Nothing is saved when
   * no snapshot exists; otherwise the catalog is saved even when nothing changed.
   */
  public static synchronized void mergeDiscoveredPrinters(SealedStore prefs, JSONArray discoveredPrinters,
      long network, JSONObject owner) throws JSONException {
    JSONObject catalog = loadCatalog(prefs);
    JSONObject snapshot = loadSnapshot(prefs);
    if (!isSameOwner(catalog, owner)) {
      throw new IllegalArgumentException("local_catalog_owner");
    }
    JSONArray printers = snapshot == null ? null : snapshot.optJSONArray("printers");
    if (printers == null) {
      return;
    }
    JSONArray savedPrinters = catalog.getJSONArray("printers");
    // At most the first 128 candidates are processed, which bounds the nested loops below.
    for (int index = 0; index < Math.min(128, discoveredPrinters.length()); index++) {
      JSONObject candidate = discoveredPrinters.optJSONObject(index);
      // A candidate must carry this network's handle and an unexpired valid_until; a missing
      // valid_until reads as 0 and is always skipped.
      if (candidate == null || candidate.optLong("network_handle", PRIOR_LIFETIME_NETWORK) != network
          || candidate.optLong("valid_until") < System.currentTimeMillis()) {
        continue;
      }
      for (int printerIndex = 0; printerIndex < printers.length(); printerIndex++) {
        JSONObject item = printers.getJSONObject(printerIndex);
        // The printer_key must be present and equal; an empty key would otherwise match every
        // snapshot printer that also lacks one.
        if (candidate.optString("device_id").equals(item.optString("device_id"))
            && !candidate.optString("printer_key").isEmpty()
            && candidate.optString("printer_key").equals(item.optString("printer_key"))) {
          for (int savedIndex = 0; savedIndex < savedPrinters.length(); savedIndex++) {
            JSONObject saved = savedPrinters.getJSONObject(savedIndex);
            JSONObject savedInfo = saved.getJSONObject("info");
            // Only entries stamped with the same network are considered; an entry without a
            // network reads as 0.
            if (saved.optLong("network") != network) {
              continue;
            }
            String savedUuid = savedInfo.isNull("uuid") ? "" : savedInfo.optString("uuid");
            String candidateUuid = candidate.isNull("printer_uuid") ? ""
                : candidate.optString("printer_uuid");
            String savedUri = savedInfo.optJSONObject("endpoint") == null ? ""
                : savedInfo.getJSONObject("endpoint").optString("uri");
            // When both sides have a uuid, the decision rests on a case-insensitive uuid
            // comparison alone, even if the URIs match; only when either uuid is missing does an
            // equal, non-empty endpoint URI count as the same device.
            boolean exactIdentity = !savedUuid.isEmpty() && !candidateUuid.isEmpty()
                ? savedUuid.equalsIgnoreCase(candidateUuid)
                : !savedUri.isEmpty() && !candidate.isNull("uri")
                    && savedUri.equals(candidate.optString("uri"));
            String savedAddress = savedInfo.optString("address");
            if (!exactIdentity && !savedAddress.isEmpty()
                && savedAddress.equals(candidate.optString("address"))
                && (savedUuid.isEmpty() || candidateUuid.isEmpty())) {
              // An address-only match only marks the printer as known; it never
              // creates a binding.
              saved.put("notified", true).put("known_windows", true);
              continue;
            }
            if (!exactIdentity) {
              continue;
            }
            // An identity match makes the entry known, but a binding needs more: a verified saved
            // entry and uuids on both sides, checked next.
            saved.put("notified", true).put("known_windows", true);
            if (!savedInfo.optBoolean("verified") || savedUuid.isEmpty() || candidateUuid.isEmpty()) {
              continue;
            }
            String candidateModel = candidate.isNull("make_model")
                ? "" : candidate.optString("make_model");
            String savedModel = savedInfo.isNull("model") ? ""
                : savedInfo.optString("model");
            // Models block the binding only when both are known and differ; a missing model on
            // either side does not.
            if (!candidateModel.isEmpty() && !savedModel.isEmpty()
                && !candidateModel.equals(savedModel)) {
              continue;
            }
            JSONArray bindings = saved.getJSONArray("bindings");
            boolean bound = false;
            for (int bindingIndex = 0; bindingIndex < bindings.length(); bindingIndex++) {
              // A binding already exists when both its printer_id and its device_id match this
              // server printer.
              bound |= item.optString("id").equals(
                  bindings.getJSONObject(bindingIndex).optString("printer_id"))
                  && item.optString("device_id").equals(
                      bindings.getJSONObject(bindingIndex).optString("device_id"));
            }
            // Same 20-binding cap as in addPrinter.
            if (!bound && bindings.length() < 20) {
              bindings.put(new JSONObject()
                  .put("printer_id", item.getString("id"))
                  .put("device_id", item.getString("device_id")));
            }
            JSONObject hints = saved.optJSONObject("binding_hints");
            if (hints == null) {
              hints = new JSONObject();
              saved.put("binding_hints", hints);
            }
            // The per-printer hint and the entry-wide hint are separate deep copies of the
            // candidate.
            hints.put(item.getString("id"), new JSONObject(candidate.toString()));
            // A binding makes the entry added, so listPrinters starts routing the bound server
            // printer to it.
            saved.put("added", true).put("notified", true).put("known_windows", true)
                .put("hint", new JSONObject(candidate.toString()));
          }
        }
      }
    }
    saveCatalog(prefs, catalog);
  }

  /**
   * Builds a capability description for a catalog entry in the shape that buildDefaultSettings
   * reads. A PrintException from selectMediaSize leaves the media list empty, with "auto" as the
   * default; missing info or capabilities raise JSONException.
   */
  public static JSONObject buildPrintCapabilities(JSONObject printer)
      throws NoSuchAlgorithmException, JSONException {
    JSONObject capabilities = printer.getJSONObject("info").getJSONObject("capabilities");
    JSONArray mediaSizes = new JSONArray();
    String defaultMediaId = "auto";
    try {
      String selectedMedia = PairingCodes.selectMediaSize(capabilities);
      // The media id is derived from the chosen IPP media name, "ipp_" plus the first 24 hex
      // digits of its SHA-256, so the same name always yields the same id.
      String mediaId = "ipp_" + sha256Hex(selectedMedia).substring(0, 24);
      defaultMediaId = mediaId;
      // The listed size is fixed at A4: 210 mm ≈ 8,268 mils and 297 mm ≈ 11,693 mils, at 1 mil =
      // 0.0254 mm, whatever media name was chosen.
      mediaSizes.put(new JSONObject()
          .put("id", mediaId)
          .put("label", "A4")
          .put("width_mils", 8268)
          .put("height_mils", 11693)
          .put("ipp_media", selectedMedia));
    } catch (PrintException ignored) {
      // No usable media: no media sizes are listed and the default stays "auto".
    }
    JSONArray colorModes = capabilities.optJSONArray("color_modes");
    JSONArray duplexModes = capabilities.optJSONArray("duplex_modes");
    if (colorModes == null) colorModes = new JSONArray();
    if (duplexModes == null) duplexModes = new JSONArray();
    // Defaults take the first listed mode, or "mono" and "simplex" when the lists are empty.
    return new JSONObject()
        .put("media_sizes", mediaSizes)
        .put("color_modes", colorModes)
        .put("duplex_modes", duplexModes)
        .put("defaults", new JSONObject()
            .put("media_id", defaultMediaId)
            .put("color", colorModes.optString(0, "mono"))
            .put("duplex", duplexModes.optString(0, "simplex")));
  }

  /**
   * Stores the server's printer list only when the owner built from the request and the request
   * token still match the session, so a list fetched before an account change cannot be saved
   * under the new account.
   */
  public static void saveSnapshot(SealedStore prefs, JSONObject requestIdentity, JSONObject data,
      long fetchedAt) throws IOException, JSONException {
    JSONObject catalog = prefs.getSessionInfo();
    JSONObject owner = OwnerUtils.buildOwner(requestIdentity);
    if (!OwnerUtils.sameOwner(owner, catalog)
        || !requestIdentity.optString("token").equals(catalog.optString("token"))) {
      throw new IOException(L10n.translate(
          "Identitatea telefonului s-a schimbat \u00een timpul sincroniz\u0103rii."));
    }
    // The list must be at most 1,048,576 characters when serialized and must contain a printers
    // array; otherwise an IOException is raised and nothing is written.
    if (data.toString().length() > MAX_SNAPSHOT_BYTES || data.optJSONArray("printers") == null) {
      throw new IOException(L10n.translate(
          "Lista imprimantelor nu poate fi p\u0103strat\u0103 \u00een siguran\u021b\u0103."));
    }
    // Owner and fetch time are stored beside a deep copy of the data; loadSnapshot returns only
    // the data part.
    prefs.put2("private_printer_snapshot_v1", new JSONObject()
        .put("owner", owner)
        .put("observed_at", fetchedAt)
        .put("data", new JSONObject(data.toString()))
        .toString());
  }

  /**
   * Reads the members of one IPP collection from the shared reader, which is left positioned just
   * after the end-of-collection item. Nesting is limited to levels 0–4, so a collection at depth 5
   * fails. Each member name maps to an array of its values. Running out of bytes, or exceeding 256
   * items at one level before the end item, raises "lan_ipp_collection_limit".
   */
  public static JSONObject parseIppCollection(PacketReader reader, int depth) throws IOException {
    if (depth > 4) {
      throw new IOException("lan_ipp_collection_depth");
    }
    JSONObject collection = new JSONObject();
    try {
      String memberName = null;
      int count = 0;
      // count is advanced only while bytes remain, so the 257th item at one level ends the loop
      // with the limit error.
      while (reader.data.length - reader.pos > 0 && ++count <= 256) {
        int tag = reader.readUnsignedByte();
        String name = reader.readName();
        // Two-byte big-endian length; for example, the bytes 0x01 0x00 give 256.
        int length = (reader.readUnsignedByte() << 8) | reader.readUnsignedByte();
        // Lengths run up to 65,535, but values over 32,767 bytes are refused before any read.
        if (length > 32767) {
          throw new IOException("lan_ipp_value_limit");
        }
        byte[] value = reader.readBytes(length);
        // Inside a collection, the attribute-name field must be empty; member names travel as
        // values of the member-name item instead.
        if (!name.isEmpty()) {
          throw new IOException("lan_ipp_collection_name");
        }
        if (tag == 0x37) { // end of collection
          if (value.length != 0) {
            throw new IOException("lan_ipp_collection_end");
          }
          return collection;
        }
        if (tag == 0x4a) { // member attribute name
          // Member names must be 1–255 characters of lowercase ASCII letters, digits and hyphens.
          memberName = new String(value, StandardCharsets.US_ASCII);
          if (!memberName.matches("[a-z0-9-]{1,255}")) {
            throw new IOException("lan_ipp_collection_member");
          }
          continue;
        }
        // A value that arrives before any member name is a format error.
        if (memberName == null) {
          throw new IOException("lan_ipp_collection_member");
        }
        Object parsed = JSONObject.NULL;
        if (tag == 0x34) {
          if (value.length != 0) {
            throw new IOException("lan_ipp_collection_invalid");
          }
          // The nested collection is parsed recursively at the next depth and stored as a JSON
          // object.
          parsed = parseIppCollection(reader, depth + 1);
        } else if ((tag == 0x21 || tag == 0x23) && value.length == 4) {
          parsed = ByteBuffer.wrap(value).getInt();
        } else if (tag >= 0x40 && tag <= 0x49 && value.length <= 1024) {
          parsed = new String(value, StandardCharsets.UTF_8);
        }
        // Repeated member names collect their values in order in one array.
        JSONArray values = collection.optJSONArray(memberName);
        if (values == null) {
          values = new JSONArray();
          collection.put(memberName, values);
        }
        values.put(parsed);
      }
    } catch (JSONException error) {
      throw new IOException("lan_ipp_collection_invalid");
    }
    throw new IOException("lan_ipp_collection_limit");
  }

  /**
   * Checks requested settings against an entry's info.capabilities: the color must appear in
   * color_modes, the duplex mode in duplex_modes, and copies must not exceed copies_max, which
   * defaults to 1. Any exception, such as missing capabilities or options, returns false; for
   * example, 2 copies with no copies_max gives false.
   */
  public static boolean supportsSettings(JSONObject printer, JSONObject settings) {
    try {
      JSONObject options = resolveIppOptions(printer, settings);
      JSONObject capabilities = printer.getJSONObject("info").getJSONObject("capabilities");
      JSONArray colors = capabilities.optJSONArray("color_modes");
      boolean supportedColor = false;
      String requestedColor = options.getString("color");
      for (int index = 0; colors != null && index < colors.length(); index++) {
        supportedColor |= requestedColor.equals(colors.optString(index));
      }
      if (!supportedColor) return false;
      JSONArray duplex = capabilities.optJSONArray("duplex_modes");
      boolean supportedDuplex = false;
      String requestedDuplex = options.getString("duplex");
      for (int index = 0; duplex != null && index < duplex.length(); index++) {
        supportedDuplex |= requestedDuplex.equals(duplex.optString(index));
      }
      return supportedDuplex
          && options.getInt("copies") <= capabilities.optInt("copies_max", 1);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Returns the stored server list only when its owner matches the current session. Unreadable
   * text, a missing data part or a foreign owner all return null.
   */
  public static JSONObject loadSnapshot(SealedStore prefs) {
    try {
      JSONObject snapshot = new JSONObject(prefs.getSecret("private_printer_snapshot_v1", "{}"));
      return OwnerUtils.sameOwner(snapshot.optJSONObject("owner"), prefs.getSessionInfo())
          ? snapshot.getJSONObject("data") : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Produces the printer list shown to the user. It deep-copies the server snapshot, or starts
   * from an empty list when there is none; attaches a local route to every server printer that an
   * added catalog entry is bound to; and appends synthetic "local_network" printers for local
   * groups that have no bound server printer. Any exception returns the unmodified snapshot, which
   * may be null, without local routes.
   */
  public static JSONObject listPrinters(SealedStore prefs, boolean recordUsage) {
    JSONObject loaded = loadSnapshot(prefs);
    JSONObject server;
    try {
      server = loaded == null ? new JSONObject().put("printers", new JSONArray())
          : new JSONObject(loaded.toString());
      JSONArray printers = server.getJSONArray("printers");
      JSONArray customPrinters = loadPrinterList(prefs);
      String defaultPrinterId = getDefaultPrinterId(prefs);
      Checks.markAddedPrinters(customPrinters, defaultPrinterId);
      for (int customIndex = 0; customIndex < customPrinters.length(); customIndex++) {
        JSONObject custom = customPrinters.getJSONObject(customIndex);
        JSONArray printerIds = custom.optJSONArray("bindings");
        if (!custom.optBoolean("added") || !isNetworkPrinter(custom)
            || printerIds == null || printerIds.length() == 0) continue;
        // When several bindings point at the same server printer, the last matching binding's
        // route replaces earlier ones.
        for (int bindingIndex = 0; bindingIndex < printerIds.length(); bindingIndex++)
          for (int printerIndex = 0; printerIndex < printers.length(); printerIndex++) {
            JSONObject printer = printers.getJSONObject(printerIndex);
            JSONObject binding = printerIds.getJSONObject(bindingIndex);
            if (printer.optString("id").equals(binding.optString("printer_id"))
                && printer.optString("device_id").equals(binding.optString("device_id"))) {
              // The route is a deep copy of the catalog entry, carrying only the hint recorded for
              // this specific server printer.
              JSONObject route = new JSONObject(custom.toString());
              JSONObject hints = custom.optJSONObject("binding_hints");
              if (hints != null && hints.optJSONObject(printer.getString("id")) != null)
                route.put("hint", new JSONObject(hints.getJSONObject(printer.getString("id")).toString()));
              printer.put("local_route", route);
              // windows_online keeps the server-reported state before online may be raised by the
              // local check below.
              printer.put("windows_online", printer.optBoolean("online"));
              // online is only ever set to true here: a fresh, same-boot local sighting whose
              // route accepts the printer's default settings makes the printer available even if
              // the server reports it offline.
              if (isOnline(custom) && printer.optJSONObject("capabilities") != null
                  && supportsSettings(route, buildDefaultSettings(printer)))
                printer.put("online", true);
            }
          }
      }
      for (PrinterList group : Checks.groupDuplicateJobs(customPrinters)) {
        JSONObject selected = group.findPrinter(defaultPrinterId);
        // Groups for which findPrinter yields null, or which report added bindings, get no
        // synthetic entry; those printers are already reachable through a bound server printer.
        if (selected == null || group.hasAddedBindings()) continue;
        // The synthetic entry uses device_id "local_network", which findLocalRoute and
        // findPrinterByIdOrAlias recognize, and lists every group member id as an alias, so a
        // lookup by any member id finds it.
        JSONObject local = new JSONObject()
            .put("id", selected.getString("id"))
            .put("device_id", "local_network")
            .put("device_name", L10n.translate("Re\u021bea local\u0103"))
            .put("name", group.displayName(selected))
            .put("local_alias_ids", group.printerIds())
            .put("local_member_ids", group.printerIds())
            .put("added_at", selected.optLong("added_at"))
            .put("is_virtual", false)
            .put("online", isOnline(selected))
            .put("local_route", new JSONObject(selected.toString()))
            .put("capabilities", buildPrintCapabilities(selected));
        printers.put(local);
      }
      // When recordUsage is true, the result comes from PrinterUtils.updateUsageStats instead of
      // the merged list itself.
      return recordUsage ? PrinterUtils.updateUsageStats(prefs, server, System.currentTimeMillis()) : server;
    } catch (Exception ignored) {
      return loaded;
    }
  }

  /**
   * Builds a one-copy selection from the capability defaults written by buildPrintCapabilities and
   * passes it through OwnerUtils.buildPrintOptions; missing capabilities or defaults raise
   * JSONException.
   */
  public static JSONObject buildDefaultSettings(JSONObject printer) throws IOException, JSONException {
    JSONObject defaults = printer.getJSONObject("capabilities").getJSONObject("defaults");
    JSONObject selection = new JSONObject()
        .put("copies", 1)
        .put("paper", defaults.getString("media_id"))
        .put("color", defaults.getString("color"))
        .put("duplex", defaults.getString("duplex"));
    return OwnerUtils.buildPrintOptions(selection);
  }

  /**
   * Returns the SHA-256 of the UTF-8 text as 64 lowercase hex digits.
   */
  public static String sha256Hex(String text) throws NoSuchAlgorithmException {
    byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(text.getBytes(StandardCharsets.UTF_8));
    char[] hex = new char[hash.length * 2];
    char[] characters = "0123456789abcdef".toCharArray();
    for (int index = 0; index < hash.length; index++) {
      // The mask stops sign extension: byte -85 becomes 171, which splits into the indexes 10 and
      // 11, giving "ab"; without the mask the high index would be negative.
      int value = hash[index] & 0xff;
      hex[index * 2] = characters[value >>> 4];
      hex[index * 2 + 1] = characters[value & 15];
    }
    return new String(hex);
  }

  public static String printerDisplayName(JSONObject printer) {
    if (printer == null) {
      return L10n.translate("Imprimant\u0103");
    }
    String displayName = printer.optString("display_name");
    String hostName = printer.optString("name");
    String model = printer.optString("model");

    if (!displayName.isEmpty() && !isLocalHostName(displayName)) {
      return displayName;
    }
    if (isLocalHostName(hostName) && !model.isEmpty()) {
      return model;
    }
    return hostName.isEmpty() ? L10n.translate("Imprimant\u0103") : hostName;
  }

  /**
   * Returns a deep copy of the catalog's printers, so callers may edit it freely; any failure
   * yields an empty array.
   */
  public static JSONArray loadPrinterList(SealedStore prefs) {
    try {
      return new JSONArray(loadCatalog(prefs).getJSONArray("printers").toString());
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  /**
   * Returns the first printer that matches by id, or by alias for "local_network" entries, and
   * that is neither virtual nor without capabilities. A match that fails those two tests does not
   * stop the search. A null or empty id, or a missing snapshot, returns null.
   */
  public static JSONObject findPrinterByIdOrAlias(String printerId, JSONObject snapshot) {
    if (snapshot == null || printerId == null || printerId.isEmpty()) return null;
    JSONArray printers = snapshot.optJSONArray("printers");
    if (printers == null) return null;
    for (int index = 0; index < printers.length(); index++) {
      JSONObject printer = printers.optJSONObject(index);
      if (printer == null) continue;
      boolean matched = printerId.equals(printer.optString("id"));
      if (!matched && "local_network".equals(printer.optString("device_id"))) {
        JSONArray aliases = printer.optJSONArray("local_alias_ids");
        for (int alias = 0; aliases != null && alias < aliases.length(); alias++) {
          matched |= printerId.equals(aliases.optString(alias));
        }
      }
      if (matched && !printer.optBoolean("is_virtual")
          && printer.optJSONObject("capabilities") != null) {
        return printer;
      }
    }
    return null;
  }

  /**
   * Compares the catalog's stored owner with the owner captured by the caller; a null on either
   * side gives false, so writes without an owner are refused.
   */
  public static boolean isSameOwner(JSONObject catalog, JSONObject owner) {
    JSONObject saved = catalog.optJSONObject("owner");
    return saved != null && owner != null
        && saved.optString("origin").equals(owner.optString("origin"))
        && saved.optString("account_id").equals(owner.optString("account_id"));
  }

  /**
   * Builds a job record from a catalog entry. Only the 11 listed info keys are copied, so
   * capabilities and other discovery fields are left out. network must be present (getLong throws
   * otherwise), and a missing boot_marker becomes -1.
   */
  public static JSONObject buildPrinterRecord(JSONObject candidate, JSONObject settings)
      throws PrintException, JSONException {
    JSONObject source = candidate.getJSONObject("info");
    JSONObject info = new JSONObject();
    for (String key : new String[] {
        "verified", "pdf_supported", "direct_supported", "display_name", "endpoint",
        "name", "uuid", "model", "device_id", "printer_host", "hardware_host"
    }) if (source.has(key)) info.put(key, source.get(key));
    return new JSONObject()
        .put("id", candidate.optString("id"))
        .put("network", candidate.getLong("network"))
        .put("boot_marker", candidate.optInt("boot_marker", -1))
        .put("info", info)
        .put("ipp_options", resolveIppOptions(candidate, settings));
  }

  /**
   * Online means seen within the last 120,000 ms (two minutes), not stamped in the future, stamped
   * in the current boot and on the current network, and not reporting accepting_jobs false. An
   * entry without info is offline.
   */
  public static boolean isOnline(JSONObject printer) {
    long age = System.currentTimeMillis() - printer.optLong("last_seen");
    JSONObject info = printer.optJSONObject("info");
    return age >= 0 && age <= 120000 && matchesBootAndNetwork(printer, networkHandle)
        && info != null && info.optBoolean("accepting_jobs", true);
  }

  /**
   * Hides newly discovered printers that the user dismissed. Entries that are already added, or
   * already known from a server match, are left untouched. A null printerIds throws as soon as an
   * eligible entry is met.
   */
  public static synchronized void ignoreNewPrinters(SealedStore prefs, JSONArray printerIds)
      throws JSONException {
    JSONObject payload = loadCatalog(prefs);
    JSONArray printers = payload.getJSONArray("printers");

    for (int index = 0; index < printers.length(); index++) {
      JSONObject printer = printers.getJSONObject(index);

      if (!printer.optBoolean("added")) {
        if (!printer.optBoolean("known_windows")) for (int selected = 0; selected < printerIds.length(); selected++) {
          if (printer.optString("id").equals(printerIds.optString(selected))) {
            // explicitly_ignored marks the dismissal as deliberate, so clearRemovedIgnores will
            // not bring these entries back.
            printer.put("ignored", true).put("explicitly_ignored", true)
                .put("notified", true);
          }
        }
      }
    }

    saveCatalog(prefs, payload);
  }

  /**
   * Works on a copy of the settings. Paper "auto" is kept as requested; any other paper value is
   * replaced by the media chosen from the candidate's capabilities, so the requested size does not
   * reach the printer.
   */
  public static JSONObject resolveIppOptions(JSONObject candidate, JSONObject settings)
      throws PrintException, JSONException {
    JSONObject options = new JSONObject(settings.toString());
    if ("auto".equals(options.optString("paper"))) return options;
    return options.put("paper", PairingCodes.selectMediaSize(
        candidate.getJSONObject("info").getJSONObject("capabilities")));
  }

  /**
   * Accepts only the configured server origin (ServerConfig; https on print.example with the
   * default port unless set); path and query are discarded and the configured origin is returned.
   */
  public static String normalizeServerUrl(String value) {
    try {
      // The input passes through DirectShareClient.normalizeDomain before parsing, so bare domains
      // can be compared by scheme, host and port.
      URI uri = new URI(DirectShareClient.normalizeDomain(value));
      URI origin = new URI(ServerConfig.origin());
      // An explicit port 443 counts as equal to an origin without a port; for example, a URL with
      // host equal to the origin's host and ":443/any/path" is accepted and reduced to the
      // configured origin.
      if (origin.getScheme().equals(uri.getScheme()) && origin.getHost().equals(uri.getHost())
          && (uri.getPort() == origin.getPort() || uri.getPort() == 443 && origin.getPort() == -1)) {
        return ServerConfig.origin();
      }
    } catch (Exception ignored) {
      // Any parse failure is reported with the message below.
    }
    throw new IllegalArgumentException(L10n.translate(
        "Aplica\u021bia se conecteaz\u0103 numai la print.example. Codul sau serverul nu este acceptat."));
  }

  /**
   * Adds or refreshes one discovered printer, optionally with a route hint, and returns a copy of
   * the stored entry. It returns null when the catalog is full and nothing can be evicted; even
   * then the catalog is saved, because eviction work may already have changed it.
   */
  public static synchronized JSONObject upsertPrinter(long network, SealedStore prefs,
      JSONObject candidate, JSONObject route, JSONObject owner)
      throws NoSuchAlgorithmException, JSONException {

    JSONObject payload = loadCatalog(prefs);
    JSONArray printers = payload.getJSONArray("printers");
    if (!isSameOwner(payload, owner)) {
      throw new IllegalArgumentException("local_catalog_owner");
    }
    JSONObject saved = upsertPrinterEntry(printers, candidate, network, route);
    saveCatalog(prefs, payload);
    return saved == null ? null : new JSONObject(saved.toString());

  }

  // Upserts a batch of candidates and saves the catalog once.
  public static synchronized void upsertPrinters(SealedStore prefs, JSONArray candidates, long network,
      JSONObject owner) throws NoSuchAlgorithmException, JSONException {
    JSONObject catalog = loadCatalog(prefs);
    if (!isSameOwner(catalog, owner)) {
      throw new IllegalArgumentException("local_catalog_owner");
    }
    JSONArray printers = catalog.getJSONArray("printers");
    // At most 96 candidates per batch, the same figure as MAX_LOCAL_PRINTERS; null elements are
    // skipped and no route hint is stored.
    for (int index = 0; index < Math.min(96, candidates.length()); index++) {
      JSONObject candidate = candidates.optJSONObject(index);
      if (candidate != null) upsertPrinterEntry(printers, candidate, network, null);
    }
    saveCatalog(prefs, catalog);
  }

  /**
   * Finds or creates the catalog entry for one candidate and stamps it with the current network
   * and boot. The caller must hold the class lock and save the catalog afterwards. Returns null
   * only when the catalog is full and no entry can be evicted.
   */
  public static JSONObject upsertPrinterEntry(JSONArray printers, JSONObject candidate, long network,
      JSONObject route) throws NoSuchAlgorithmException, JSONException {
    JSONObject info = candidate;
    String uri = candidate.optJSONObject("endpoint") == null ? "" : candidate.getJSONObject("endpoint").optString("uri");
    if (uri.isEmpty()) uri = candidate.optString("uri");
    // The parsed value is not kept; because the call runs before any catalog change, a failure in
    // it leaves the printers untouched.
    if (!uri.isEmpty()) EndpointAddress.parse(uri);
    String identity = PrinterUtils.getPrinterIdentityKey(candidate);
    String hardwareHost = PrinterUtils.getHardwareHostKey(candidate);
    // Without a stable identity key, the id is scoped to the network and boot; for example,
    // hardware host H on network 100 in boot 7 gives "lan:100:7:H", so the same device gets a new
    // id after a reboot or a network change.
    if (identity.isEmpty()) {
      if (!hardwareHost.isEmpty()) {
        identity = "lan:" + network + ":" + bootCount + ":" + hardwareHost;
      } else {
        identity = "connection:" + network + ":" + bootCount + ":" + uri
            + ":" + candidate.optString("candidate_id", candidate.optString("address"));
      }
    }
    // The id is "local_" plus 32 hex digits (128 bits) of the identity's SHA-256, so it stays the
    // same for the same identity text.
    String printerId = "local_" + sha256Hex(identity).substring(0, 32);

    JSONObject saved = null;
    for (int index = 0; index < printers.length(); index++) {
      JSONObject printer = printers.getJSONObject(index);
      JSONObject savedInfo = printer.optJSONObject("info");
      // A saved entry that PrinterUtils reports as a different device is never reused, even when
      // its id matches.
      if (PrinterUtils.isDifferentDevice(savedInfo, candidate)) continue;
      // An entry is reused when the derived id matches, when PrinterUtils.matchesInfo accepts it,
      // or when it was stamped in this boot and on this network with the same endpoint URI and the
      // identities do not conflict. Verified-on-both-sides pairs with identity keys must also pass
      // the strict isSamePrinter check.
      boolean samePrinter = printerId.equals(printer.optString("id"))
          || PrinterUtils.matchesInfo(printer, candidate, network, bootCount)
          || savedInfo != null && printer.optLong("network") == network
          && printer.optInt("boot_marker", PRIOR_LIFETIME_BOOT_MARKER) == bootCount
          && !uri.isEmpty()
          && uri.equals(savedInfo.optJSONObject("endpoint") == null ? ""
              : savedInfo.getJSONObject("endpoint").optString("uri"))
          && (!savedInfo.optBoolean("verified") || !candidate.optBoolean("verified")
          || PrinterUtils.getPrinterIdentityKey(savedInfo).isEmpty()
          && PrinterUtils.getHardwareHostKey(savedInfo).isEmpty()
          || PrinterUtils.isSamePrinter(savedInfo, candidate, true));
      if (samePrinter) {
        saved = printer;
        break;
      }
    }
    if (saved == null) {
      if (printers.length() >= MAX_LOCAL_PRINTERS) {
        // Eviction considers only entries that were never added or bound and that come from
        // another boot or network, so user-chosen printers are kept. At most one entry is removed
        // per call.
        Checks.assignSavedIdentities(printers);
        for (int index = 0; index < printers.length(); index++) {
          JSONObject printer = printers.getJSONObject(index);
          if (!printer.optBoolean("added") && !printer.optBoolean("removed_added")
              && !printer.optBoolean("merged_saved")
              && printer.optJSONArray("bindings") != null
              && printer.getJSONArray("bindings").length() == 0
              && !matchesBootAndNetwork(printer, network)) {
            printers.remove(index);
            break;
          }
        }
        // If nothing could be evicted, the candidate is dropped and the catalog is left at its
        // cap.
        if (printers.length() >= MAX_LOCAL_PRINTERS) return null;
      }
      saved = new JSONObject()
          .put("id", printerId)
          .put("added", false)
          .put("ignored", false)
          .put("notified", false)
          .put("bindings", new JSONArray());
      printers.put(saved);
    }
    JSONObject previous = saved.optJSONObject("info");
    boolean existingVerified = previous != null && previous.optBoolean("verified");
    // A verified entry is protected from unverified data from the same boot and network; only
    // last_observed moves, so last_seen, and with it isOnline, are not refreshed.
    if (existingVerified && !candidate.optBoolean("verified")
        && saved.optLong("network") == network
        && saved.optInt("boot_marker", PRIOR_LIFETIME_BOOT_MARKER) == bootCount) {
      // A verified entry is not overwritten by an unverified sighting on the
      // same network and boot.
      saved.put("last_observed", System.currentTimeMillis());
      return saved;
    }
    // Previous details are merged in only when the old info has a hardware host and the loose
    // isSamePrinter comparison accepts the candidate; otherwise the candidate replaces the info
    // outright.
    if (previous != null && !PrinterUtils.getHardwareHost(previous).isEmpty()
        && PrinterUtils.isSamePrinter(previous, candidate, false)) {
      info = CandidateCache.mergeCandidate(candidate, previous);
    }
    // The stored info is a deep copy, so later edits to the candidate do not leak into the
    // catalog.
    saved.put("info", new JSONObject(info.toString()))
        .put("network", network)
        .put("boot_marker", bootCount)
        .put("last_seen", System.currentTimeMillis())
        .put("last_observed", System.currentTimeMillis());
    // A null route leaves any earlier hint in place.
    if (route != null) saved.put("hint", new JSONObject(route.toString()));
    return saved;
  }

  /**
   * Parses an IPP response into its version, status and attribute groups. It checks the header:
   * versions 1.0, 1.1 or 2.0 only, and a request id equal to the one sent. It caps the input at 1
   * MiB, 256 groups and 2,048 attributes, and it requires the end tag as the final byte. A
   * response shorter than 9 bytes is rejected, since 8 header bytes plus the end tag is the
   * minimum.
   */
  public static BatchState parseIppResponse(int requestId, byte[] response) throws IOException {
    if (response == null || response.length < 9 || response.length > 1048576) {
      throw new IOException("lan_ipp_response_invalid");
    }
    PacketReader reader = new PacketReader(1, response);
    int major = reader.readUnsignedByte();
    int minor = reader.readUnsignedByte();
    // Example: major 1 with minor 2, or major 2 with minor 1, is rejected.
    if ((major != 1 || minor != 0 && minor != 1) && (major != 2 || minor != 0)) {
      throw new IOException("lan_ipp_version_invalid");
    }
    // The two bytes after the version form a 16-bit value, and the next four a big-endian request
    // id; for example, 00 00 00 2A gives 42.
    BatchState parsed = new BatchState(major, minor,
        reader.readUnsignedByte() << 8 | reader.readUnsignedByte(),
        reader.readUnsignedByte() << 24 | reader.readUnsignedByte() << 16
            | reader.readUnsignedByte() << 8 | reader.readUnsignedByte());
    if (parsed.requestId != requestId) {
      throw new IOException("lan_ipp_request_mismatch");
    }
    int attributeCount = 0;
    IndexedItem group = null;
    String name = null;
    while (true) {
      byte[] data = reader.data;
      if (data.length - reader.pos <= 0) {
        throw new IOException("lan_ipp_end_missing");
      }
      int tag = reader.readUnsignedByte();
      if (tag == 3) { // end of attributes
        if (data.length - reader.pos != 0) {
          throw new IOException("lan_ipp_trailing_data");
        }
        return parsed;
      }
      if (tag < 16) { // group delimiter
        if (tag != 1 && tag != 2 && tag != 4 && tag != 5) {
          throw new IOException("lan_ipp_group_invalid");
        }
        if (parsed.groups.size() >= 256) {
          throw new IOException("lan_ipp_attribute_limit");
        }
        group = new IndexedItem(tag);
        parsed.groups.add(group);
        name = null;
        continue;
      }
      // An attribute before any group delimiter, or the 2,049th attribute, is rejected.
      if (group == null || ++attributeCount > 2048) {
        throw new IOException("lan_ipp_attribute_limit");
      }
      String attributeName = reader.readName();
      if (attributeName.isEmpty()) {
        // An empty name adds another value to the previous attribute.
        if (name == null) {
          throw new IOException("lan_ipp_name_invalid");
        }
      } else {
        name = attributeName;
      }
      // Same two-byte length rule and 32,767-byte limit as in parseIppCollection.
      int length = reader.readUnsignedByte() << 8 | reader.readUnsignedByte();
      if (length > 32767) {
        throw new IOException("lan_ipp_value_limit");
      }
      byte[] value = reader.readBytes(length);
      // parseIppCollection consumes the member bytes from the shared reader, so the stored
      // TaggedInt keeps only the empty begin-collection value.
      if (tag == 0x34) {
        if (value.length != 0) {
          throw new IOException("lan_ipp_collection_invalid");
        }
        // Validates and skips the collection members.
        parseIppCollection(reader, 0);
      }
      // Each value is recorded both in the response-wide map and in the current group under the
      // active name, so extra values sent with an empty name join their attribute's list in both
      // places.
      TaggedInt attribute = new TaggedInt(tag, value);
      parsed.attributes.computeIfAbsent(name, key -> new ArrayList<>()).add(attribute);
      group.attributes.computeIfAbsent(name, key -> new ArrayList<>()).add(attribute);
    }
  }

  /**
   * Converts an HTTP Retry-After value into a wait in milliseconds: delta-seconds, or an RFC 1123
   * date measured from nowMillis. For example, "120" gives 120,000; a date in the past gives 0.
   * Null, blank or unparseable input gives 0.
   */
  public static long parseRetryDelay(String value, long nowMillis) {
    if (value == null || (value = value.trim()).isEmpty()) return 0;
    try {
      if (value.matches("[0-9]+")) {
        long seconds = Long.parseLong(value);
        // Values above Long.MAX_VALUE / 1000 clamp to Long.MAX_VALUE, but a digit string too long
        // for a long makes parseLong throw, and the result is then 0.
        return seconds > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE : seconds * 1000;
      }
      return Math.max(0, ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
          .toInstant().toEpochMilli() - nowMillis);
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Starts from the stored printer_id and replaces it with the remembered quick-print printer when
   * that record belongs to the current session. A remembered record without printer_id keeps the
   * stored value.
   */
  public static String getDefaultPrinterId(SealedStore prefs) {
    String value = prefs.getSecret("printer_id", "");
    try {
      JSONObject remembered = new JSONObject(
          prefs.getSecret("quick_print_last_printer_v1", "{}"));
      if (OwnerUtils.sameOwner(remembered.optJSONObject("owner"), prefs.getSessionInfo())) {
        value = remembered.optString("printer_id", value);
      }
    } catch (Exception ignored) {
      // An unreadable preference falls back to the stored printer id.
    }
    return value;
  }

  /**
   * Brings back entries hidden by ignorePrinters that were bound before and were not dismissed
   * deliberately, so they are offered again without being re-added. The catalog is written only
   * when at least one entry changed.
   */
  public static synchronized void clearRemovedIgnores(SealedStore prefs) throws JSONException {

    JSONObject payload = loadCatalog(prefs);
    JSONArray printers = payload.getJSONArray("printers");
    boolean changed = false;

    for (int index = 0; index < printers.length(); index++) {
      JSONObject printer = printers.getJSONObject(index);
      if (printer.optBoolean("removed_added") && !printer.optBoolean("added")
          && !printer.optBoolean("explicitly_ignored") && printer.optBoolean("ignored")) {
        printer.put("ignored", false);
        changed = true;
      }
    }
    if (changed) {
      saveCatalog(prefs, payload);
    }
  }

  // Maps a requested screen section to the tab that shows it.
  public static String resolveSection(String requestedSection) {
    // Any other value, including null, falls through to "send".
    if ("history".equals(requestedSection) || "private_queue".equals(requestedSection)) {
      return "history";
    }
    if ("settings".equals(requestedSection) || "devices".equals(requestedSection)
        || "plan".equals(requestedSection)) {
      return "settings";
    }
    return "send";
  }

  // The names other classes use for the helpers above.
  public static void bindNetwork(Context context, Network network) { refreshNetworkState(context, network); }
  /**
   * Each entry below only forwards to the method it names, with the same arguments and exceptions.
   */
  public static void storeCandidates(SealedStore prefs, JSONArray candidates, long network, JSONObject owner) throws NoSuchAlgorithmException, JSONException { upsertPrinters(prefs, candidates, network, owner); }
  public static void mergeKnownPrinters(SealedStore prefs, JSONArray known, long network, JSONObject owner) throws JSONException { mergeDiscoveredPrinters(prefs, known, network, owner); }
  /**
   * Returns the owner-checked server snapshot data, not the local catalog.
   */
  public static JSONObject load(SealedStore prefs) { return loadSnapshot(prefs); }
  public static JSONObject find(String printerId, JSONObject snapshot) { return findPrinterByIdOrAlias(printerId, snapshot); }
  public static JSONObject findPrinter(String printerId, JSONObject snapshot) { return findPrinterByIdOrAlias(printerId, snapshot); }
  public static boolean isValid(JSONObject record) { return isNetworkPrinter(record); }
  public static boolean supports(JSONObject printer, JSONObject settings) { return supportsSettings(printer, settings); }
  public static JSONObject settingsOf(JSONObject printer) throws IOException, JSONException { return buildDefaultSettings(printer); }
  /**
   * Returns the value unchanged and throws NullPointerException when it is null.
   */
  public static <T> T requireNotNull(T value) { return java.util.Objects.requireNonNull(value); }
}
