/*
 * Groups several small actions behind one class, with kind choosing both the action and how target
 * and payload are cast. As a JsonSupplier, kind 0 posts a default-printer choice and other kinds
 * revoke a device through an ApiClient. As a JsonCallback, kind 1 applies a printer choice to
 * MainActivity and other kinds finish the request and run a follow-up. As a ThrowingRunnable on a
 * PrintStudioActivity, kind 4 renders the page queue into a PDF and re-imports it, 5 adds a
 * scanned image, 6 reorders pages from range text, and other kinds import a list of URIs.
 */
package app.printing;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrintStudioActivity;

public final class PrintTask implements JsonSupplier, JsonCallback, ThrowingRunnable {
  /**
   * Each of get, onResult and run switches on this value, and any kind a method does not list
   * takes that method's default branch.
   */
  public final int kind;
  public final Object target;

  public final Object payload;

  public PrintTask(int kind, Object target, Object payload) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  @Override // JsonSupplier
  public final JSONObject get() throws IOException, JSONException {
    // The cast happens before the switch, so every get call needs an ApiClient target, whatever
    // the kind.
    ApiClient client = (ApiClient) this.target;
    switch (this.kind) {
      case 0: {
        Object[] pairs = new Object[2];
        pairs[0] = "printer_id";
        PrinterEntry printer = (PrinterEntry) this.payload;
        pairs[1] = printer.id;
        return client.post("/v1/printers/default", MainActivity.jsonOf(pairs));
      }
      default: {
        JSONObject device = (JSONObject) this.payload;
        // getString throws JSONException when the device object has no id.
        return client.post("/v1/devices/" + device.getString("id") + "/revoke", new JSONObject());
      }
    }
  }

  @Override // JsonCallback
  public final void onResult(JSONObject response) {
    // Cast before the switch, so every onResult call needs a MainActivity target.
    MainActivity activity = (MainActivity) this.target;
    switch (this.kind) {
      case 1: {
        PrinterEntry printer = (PrinterEntry) this.payload;
        String printerId = activity.accountId = printer.id;
        activity.prefs.put("printer_id", printerId);
        try {
          // A failure while listing printers or storing the entry is swallowed, so the status
          // message and screen change below still happen. A printer missing from the list clears
          // the stored last printer.
          JSONObject printers = LocalPrinterCatalog.listPrinters(activity.prefs, true);
          JSONObject entry = LocalPrinterCatalog.findPrinter(printer.id, printers);
          if (entry != null) {
            SealedStore store = activity.prefs;
            JobStore.rememberLastPrinter(store, store.scope(), entry);
          } else {
            activity.prefs.put("quick_print_last_printer_v1", null);
          }
        } catch (Exception e) {
        }
        activity.statusMessage = L10n.format("Imprimanta acestui telefon a fost actualizat\u0103.");
        activity.cancelled = false;
        activity.currentScreen = "send";
        activity.render(false);
        return;
      }
      default: {
        Runnable runnable = (Runnable) this.payload;
        // finishRequest runs before the follow-up, so the follow-up sees the request as finished.
        activity.finishRequest();
        runnable.run();
        return;
      }
    }
  }

  @Override // ThrowingRunnable
  public final void run() throws Exception {
    switch (this.kind) {
      case 4: {
        PrintStudioActivity activity = (PrintStudioActivity) this.target;
        String[] result = (String[]) this.payload;
        PdfSheetBuilder documentQueue = activity.documentQueue;
        SecretKeyHolder document;
        // Case 6 rewrites pages under this same lock, so the page list cannot change while the PDF
        // is being built.
        synchronized (documentQueue) {
          if (documentQueue.pages.isEmpty()) {
            throw new IOException("studio_empty");
          }
          try (SecureOutputBuffer pdf = new SecureOutputBuffer(3)) {
            // Holds the byte offset of each PDF object, indexed by object number. Slots 0, 1 and 2
            // stand for the free entry, the catalog and the page tree, which are written after the
            // pages.
            ArrayList<Integer> offsets = new ArrayList<>();
            offsets.add(0);
            offsets.add(0);
            offsets.add(0);
            int pageCount = documentQueue.pageCount();
            PdfSheetBuilder.writeAscii(pdf, "%PDF-1.4\n%QRI\n");
            // Each page takes three objects: the page, its content stream and its JPEG image.
            for (int page = 0; page < pageCount; page++) {
              PdfSheetBuilder.throwIfInterrupted();
              // size is this page's object number. Page 0 uses objects 3, 4 and 5, page 1 uses 6,
              // 7 and 8.
              int size = offsets.size();
              for (int i = 0; i < 3; i++) {
                offsets.add(0);
              }
              Bitmap sheet = documentQueue.renderSheet(activity, page, 1654);
              try (SecureOutputBuffer jpeg = new SecureOutputBuffer(3)) {
                // Quality 92. A false return aborts the whole build.
                if (!sheet.compress(Bitmap.CompressFormat.JPEG, 92, jpeg)) {
                  throw new IOException("studio_image");
                }
                PdfSheetBuilder.writeObjectStart(pdf, offsets, size);
                int imageObject = size + 2;
                int contentsObject = size + 1;
                // The MediaBox is A4 in PDF points (210 × 297 mm at 72 points per inch).
                PdfSheetBuilder.writeAscii(pdf, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595.27559 841.88976] /Resources << /XObject << /Im0 " + imageObject + " 0 R >> >> /Contents " + contentsObject + " 0 R >>\nendobj\n");
                PdfSheetBuilder.writeObjectStart(pdf, offsets, contentsObject);
                // 43 is the byte count from q through the newline after Q, so any edit to these
                // operators must update it. The matrix stretches the image over the full page.
                PdfSheetBuilder.writeAscii(pdf, "<< /Length 43 >>\nstream\nq\n595.27559 0 0 841.88976 0 0 cm\n/Im0 Do\nQ\nendstream\nendobj\n");
                PdfSheetBuilder.writeObjectStart(pdf, offsets, imageObject);
                PdfSheetBuilder.writeAscii(pdf, "<< /Type /XObject /Subtype /Image /Width " + sheet.getWidth() + " /Height " + sheet.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n");
                jpeg.writeTo(pdf);
                PdfSheetBuilder.writeAscii(pdf, "\nendstream\nendobj\n");
              } finally {
                // Recycled in finally, so the bitmap is released even when compression or writing
                // fails.
                sheet.recycle();
              }
            }
            // Objects 1 and 2 are written last, but their numbers were reserved at the start so
            // each page could already refer to 2 0 R.
            PdfSheetBuilder.writeObjectStart(pdf, offsets, 1);
            PdfSheetBuilder.writeAscii(pdf, "<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
            PdfSheetBuilder.writeObjectStart(pdf, offsets, 2);
            PdfSheetBuilder.writeAscii(pdf, "<< /Type /Pages /Count " + pageCount + " /Kids [");
            for (int i = 0; i < pageCount; i++) {
              // i * 3 + 3 matches each page's object number above: 3, 6, 9 and so on.
              PdfSheetBuilder.writeAscii(pdf, (i * 3 + 2 + 1) + " 0 R ");
            }
            PdfSheetBuilder.writeAscii(pdf, "] >>\nendobj\n");
            // Taken before the xref is written, so startxref points at its first byte.
            int xrefOffset = pdf.size();
            // The table has offsets.size() entries, 3 + 3 × pageCount; entry 0 is the free list
            // head.
            PdfSheetBuilder.writeAscii(pdf, "xref\n0 " + offsets.size() + "\n0000000000 65535 f \n");
            for (int i = 1; i < offsets.size(); i++) {
              // Each offset is zero-padded to 10 digits, and Locale.ROOT keeps the digits ASCII.
              PdfSheetBuilder.writeAscii(pdf, String.format(Locale.ROOT, "%010d 00000 n \n", offsets.get(i)));
            }
            PdfSheetBuilder.writeAscii(pdf, "trailer\n<< /Size " + offsets.size() + " /Root 1 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF\n");
            byte[] bytes = pdf.toByteArray();
            try {
              ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
              String name = L10n.format("Document preg\u0103tit") + ".pdf";
              CancelState cancelState = new CancelState();
              cancelState.stream = byteArrayInputStream;
              // The built PDF goes back through the normal importer, so the result is a document
              // like any other import.
              document = PdfImporter.runImport(new DocumentLoader(activity, name, cancelState, byteArrayInputStream), cancelState);
              // The re-imported document's page count is checked against pageCount. A mismatch closes
              // the document and fails the build.
              if (document.pageCount != pageCount) {
                document.close();
                throw new IOException("studio_page_count");
              }
            } finally {
              // The in-memory PDF is zeroed whether the import succeeds or throws.
              Arrays.fill(bytes, (byte) 0);
            }
          }
        }
        try {
          // Registration runs outside the queue lock. result[0] returns the registered value to
          // the caller through the array.
          result[0] = SessionRegistry.register(document);
          return;
        } catch (Exception e) {
          // Closed before rethrowing, so a failed registration does not leave the document open.
          document.close();
          throw e;
        }
      }
      case 5: {
        PrintStudioActivity activity = (PrintStudioActivity) this.target;
        byte[] data = (byte[]) this.payload;
        try {
          PdfSheetBuilder documentQueue = activity.documentQueue;
          String name = L10n.format("Scanare");
          documentQueue.addSource(SizeLimiter.wrap(data, name, new ImportCancellation(), true));
        } finally {
          // The scanned bytes are zeroed even if wrapping fails, so the caller's array is unusable
          // afterward.
          Arrays.fill(data, (byte) 0);
        }
        return;
      }
      case 6: {
        PrintStudioActivity activity = (PrintStudioActivity) this.target;
        String ranges = (String) this.payload;
        PdfSheetBuilder pdfSheetBuilder = activity.documentQueue;
        synchronized (pdfSheetBuilder) {
          // The parsed values index the current pages in the returned order. Pages that are not
          // selected are dropped.
          ArrayList<Integer> pageRanges = LocalIntakeUtils.parsePageRanges(ranges, pdfSheetBuilder.pages.size());
          ArrayList<DocumentEntry> entries = new ArrayList<>();
          int size = pageRanges.size();
          for (int i = 0; i < size; i++) {
            int index = pageRanges.get(i);
            entries.add((DocumentEntry) pdfSheetBuilder.pages.get(index));
          }
          // entries is filled before the clear because it reads from the same list.
          pdfSheetBuilder.pages.clear();
          pdfSheetBuilder.pages.addAll(entries);
          // Sources that no remaining page uses are released after the reorder.
          pdfSheetBuilder.removeUnusedSources();
        }
        return;
      }
      default: {
        PrintStudioActivity activity = (PrintStudioActivity) this.target;
        ArrayList uris = (ArrayList) this.payload;
        int size = uris.size();
        int index = 0;
        while (index < size) {
          Uri uri = (Uri) uris.get(index);
          index++;
          // Checked before each URI. The deadline is compared on the elapsedRealtime clock, so it
          // is unaffected by wall-clock changes.
          if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() > activity.deadline) {
            throw new IOException("studio_timeout");
          }
          String type = activity.getContentResolver().getType(uri);
          SecretKeyHolder document;
          if (type != null && type.startsWith("image/")) {
            // Images are accepted only from content URIs.
            if (uri == null || !"content".equals(uri.getScheme())) {
              throw new IOException("studio_uri");
            }
            byte[] bytes;
            try (InputStream stream = activity.getContentResolver().openInputStream(uri);
                 SecureOutputBuffer buffer = new SecureOutputBuffer(2)) {
              if (stream == null) {
                throw new IOException("studio_source");
              }
              byte[] chunk = new byte[32768];
              try {
                int read;
                while ((read = stream.read(chunk)) != -1) {
                  if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() > activity.deadline) {
                    throw new IOException("studio_timeout");
                  }
                  // Caps each image at 20 MiB (20 × 1024 × 1024). The check runs before the write,
                  // so the buffer never passes the cap, and long arithmetic avoids int overflow.
                  if ((long) buffer.size() + read > 20971520L) {
                    throw new IOException("studio_source_limit");
                  }
                  buffer.write(chunk, 0, read);
                }
                bytes = buffer.toByteArray();
              } finally {
                // Each chunk is zeroed after reading, even on a timeout or limit error.
                Arrays.fill(chunk, (byte) 0);
              }
            }
            try {
              String name = L10n.format("Fotografie");
              document = SizeLimiter.wrap(bytes, name, new ImportCancellation(), true);
            } finally {
              Arrays.fill(bytes, (byte) 0);
            }
          } else {
            document = PdfImporter.importUri(activity, uri);
          }
          // Each document joins the queue as soon as it is imported, so a failure on a later URI
          // leaves the earlier ones queued.
          activity.documentQueue.addSource(document);
        }
        return;
      }
    }
  }
}
