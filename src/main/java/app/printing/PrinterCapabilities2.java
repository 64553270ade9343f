/*
 * Chooses how a job is sent to an IPP printer, based on its reported capabilities and the
 * request's colour and duplex choices. selectFormat tries PDF first, then PWG raster, URF and
 * PCLm. It returns the first format the printer accepts with a usable resolution, colour space and
 * back-side handling, or throws a PrintException. Every result starts from fixed page dimensions
 * and 5 mm margins, which applyMargins widens to the printer's own minimums. The other helpers
 * test whether given settings, or any colour mode, can be printed.
 */
package app.printing;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public final class PrinterCapabilities2 {
    public final String mimeType; public final int resolution;
    public final boolean color; public final int stripHeight; public final String sides;
    public final double pageWidth; public final double pageHeight;
    /**
     * The order is left, top, right, bottom, matching the sides array in applyMargins.
     */
    public final double[] margins = {14.173228346456694, 14.173228346456694, 14.173228346456694, 14.173228346456694}; // 5 mm.
    public PrinterCapabilities2(String mimeType, int resolution, boolean color, int stripHeight, String sides, double[] page) {
        this.mimeType = mimeType; this.resolution = resolution; this.color = color;
        this.stripHeight = stripHeight; this.sides = sides; this.pageWidth = page[0]; this.pageHeight = page[1];
    }
    public static final List<String> supportedMimeTypes = Collections
            .unmodifiableList(Arrays.asList("application/pdf",
                    "image/pwg-raster", "image/urf",
                    "application/PCLm", "image/jpeg", "image/png",
                    "application/postscript", "application/vnd.hp-pcl",
                    "application/vnd.hp-PCLXL",
                    "application/octet-stream"));

    public static PrinterCapabilities2 selectFormat(PrinterCapabilities c, JSONObject request) throws PrintException {
        // Any value other than "color" means monochrome, and any value other than "simplex" means
        // a two-sided job, which the raster formats below accept only with back-side support.
        boolean colour = "color".equals(request.optString("color"));
        boolean simplex = "simplex".equals(request.optString("duplex"));
        List media = c.mediaIds;
        List formats = c.documentFormats;
        IppAttributes attributes = c.attributes;
        PairingCodes.pickMediaSize(c.mediaDefault, media);
        double[] page = {595.2755905511812, 841.8897637795276};
        // A printer that supports PDF always gets PDF, so supportsSettings reports true for any
        // settings on such printers.
        if (c.supportsPdf) {
            boolean pdfWillBeUsed = colour || !c.colorModes.contains("color")
                    || c.supportedColorModes.contains("monochrome");
            // Resolution is 0 only when the condition above holds and the printer lists fit
            // scaling; otherwise it is 300.
            int resolution = pdfWillBeUsed
                    && attributes.getStrings("print-scaling-supported").contains("fit")
                    ? 0 : 300;
            PrinterCapabilities2 result = new PrinterCapabilities2("application/pdf", resolution,
                    colour, 64, "normal", page);
            applyMargins(c, result);
            return result;
        }
        List<String> rasterModes = attributes.getStrings("pwg-raster-document-type-supported");
        boolean canSrgb = rasterModes.contains("srgb_8");
        boolean canGrey = rasterModes.contains("sgray_8");
        int pwgResolution = pickResolution(c, "pwg-raster-document-resolution-supported");
        String keyword = attributes.getString("pwg-raster-document-sheet-back");
        // PWG raster needs a usable resolution, an sRGB or grey mode matching the request and, for
        // two-sided jobs, a known back-side keyword.
        if (formats.contains("image/pwg-raster") && pwgResolution > 0
                && ((colour && canSrgb) || (!colour && (canGrey || canSrgb)))
                && (simplex || (keyword != null && Arrays.asList(
                        "normal", "flipped", "rotated", "manual-tumble").contains(keyword)))) {
            // A grey job falls back to colour when only srgb_8 is offered.
            boolean pwgColour = colour || !canGrey;
            PrinterCapabilities2 result = new PrinterCapabilities2("image/pwg-raster", pwgResolution,
                    pwgColour, 64, keyword == null ? "normal" : keyword, page);
            applyMargins(c, result);
            return result;
        }
        ArrayList<String> urfModes = attributes.getStrings("urf-supported");
        boolean urfColour = urfModes.contains("SRGB24");
        boolean urfGrey = urfModes.contains("W8");
        ArrayList<Integer> urfResolutions = new ArrayList<>();
        // A token like RS300-600 yields 300 and 600, and minResolution then picks 300; numbers
        // that overflow int are skipped.
        for (String value : urfModes) if (value.matches("RS[0-9]+(?:-[0-9]+)*")) {
            for (String number : value.substring(2).split("-")) {
                try { urfResolutions.add(Integer.parseInt(number)); } catch (NumberFormatException ignored) {}
            }
        }
        int urfResolution = minResolution(urfResolutions);
        // Two-sided printing over URF requires the DM1 token.
        boolean urfOrientation = simplex || urfModes.contains("DM1");
        if (formats.contains("image/urf") && urfResolution > 0
                && ((colour && urfColour) || (!colour && (urfGrey || urfColour))) && urfOrientation) {
            PrinterCapabilities2 result = new PrinterCapabilities2("image/urf", urfResolution,
                    colour || !urfGrey, 64, "normal", page);
            applyMargins(c, result);
            return result;
        }
        int pclmResolution = pickResolution(c, "pclm-source-resolution-supported");
        String compression = attributes.getString("pclm-compression-method-preferred");
        keyword = attributes.getString("pclm-raster-back-side");
        // The preferred strip height must be between 1 and 1024, and flate must be either the
        // preferred or a supported compression.
        Integer strips = attributes.getInteger("pclm-strip-height-preferred");
        if (formats.contains("application/PCLm") && pclmResolution > 0
                && ("flate".equals(compression)
                || attributes.getStrings("pclm-compression-method-supported").contains("flate"))
                && strips != null && strips > 0 && strips <= 1024
                && (simplex || (keyword != null && Arrays.asList(
                "normal", "flipped", "rotated", "manual-tumble").contains(keyword)))) {
            boolean pclmColour = colour;
            PrinterCapabilities2 result = new PrinterCapabilities2("application/PCLm", pclmResolution,
                    pclmColour, strips, keyword == null ? "normal" : keyword, page);
            applyMargins(c, result);
            return result;
        }
        throw new PrintException(-1, "lan_pdf_not_supported", false);
    }

    public static void applyMargins(PrinterCapabilities c, PrinterCapabilities2 result) {
        String[] sides = {"left", "top", "right", "bottom"};
        for (int i = 0; i < 4; i++) {
            for (TaggedInt value : (List<TaggedInt>) c.attributes.getValues(
                    "media-" + sides[i] + "-margin-supported")) {
                Integer hundredths = value.toInteger();
                if (hundredths != null && hundredths >= 0 && hundredths <= 5000) {
                    // IPP margins are in hundredths of a millimetre, and 2540 of them equal 72
                    // points, so 500 gives about 14.17, the 5 mm default. Values from 0 to 5000
                    // can only widen a margin, never shrink it.
                    result.margins[i] = Math.max(result.margins[i], hundredths * 72.0 / 2540.0);
                }
            }
        }
    }
    // PWG Resolution = int32 cross, int32 feed, int8 unit; 3=dpi, 4=dpcm. Tag 50 = rezoluție.
    public static int pickResolution(PrinterCapabilities c, String attribute) {
        ArrayList<Integer> values = new ArrayList<>();
        for (TaggedInt resolution : (List<TaggedInt>) c.attributes.getValues(attribute)) {
            // Only resolution values that have tag 50 and exactly 9 bytes are read.
            if (resolution.tag != 50
                    || resolution.data.length != 9) continue;
            var buffer = ByteBuffer.wrap(resolution.data);
            int cross = buffer.getInt();
            int feed = buffer.getInt();
            int units = buffer.get() & 0xff;
            // dpcm is converted to dpi, so 118 dpcm gives round(299.72) = 300. Unknown units are
            // skipped, and only square resolutions are kept.
            if (units == 4) { cross = (int) Math.round(cross * 2.54); feed = (int) Math.round(feed * 2.54); }
            else if (units != 3) continue;
            if (cross == feed) values.add(cross);
        }
        return minResolution(values);
    }
    public static boolean isPrintable(JSONObject formats) {
        return formats != null && (formats.optBoolean("pdf_supported")
                || formats.optBoolean("direct_supported"));
    }
    public static boolean supportsSettings(PrinterCapabilities c, String colour, String duplex) {
        // Any exception from selectFormat counts as unsupported.
        try { selectFormat(c, new JSONObject().put("paper", "auto").put(
                "color", colour).put(
                "duplex", duplex)); return true; }
        catch (Exception ex) { return false; }
    }
    public static boolean supportsAnyColor(PrinterCapabilities c) {
        // True if any listed colour mode works single-sided; otherwise the result falls back to
        // PDF support.
        for (String mode : (List<String>) c.colorModes) if (supportsSettings(c, mode, "simplex")) return true;
        return c.supportsPdf;
    }
    public static int minResolution(ArrayList<Integer> dpi) {
        // Values outside 100 to 4800 dpi are ignored. The result is 0 when none qualify, which the
        // callers treat as no usable resolution.
        return dpi.stream().filter(v -> v >= 100 && v <= 4800)
                .min(Comparator.comparingInt(Integer::intValue)).orElse(0);
    }
}
