/*
 * Derives one page's PWG raster header values from the page's pixel size, the output dpi, the
 * colour space, the sides setting and the back-side transform that RasterHeader.describePage
 * chose. Fields that never vary are fixed defaults. The constructor fills the page-dependent
 * fields, and format is the row codec sized to the page width.
 */
package print.options;

import app.flow.ColorSpace;
import app.flow.PrintSettings;
import app.flow.RenderedPage;

/** The fields of one PWG raster page header (PWG 5102.4) that this writer sets. */
public final class RasterPageHeader {
    public final String mediaColor = "";
    public final String mediaType = "";
    public final String printContentOptimize = "";
    public final String renderingIntent = "";
    public final String pageSizeName = "";
    public final ValuedOption cutMedia = NotifyTiming.Never;
    public final ValuedOption jog = NotifyTiming.Never;
    public final ValuedOption leadingEdge = FeedEdge.ShortEdgeFirst;
    /** Auto (0). */
    public final ValuedOption mediaPosition = () -> 0;
    public final ValuedOption orientation = Orientation.Portrait;
    public final ValuedOption colorOrder = ColorMode.Chunky;
    public final ValuedOption printQuality = PrintQuality.Default;
    /** sRGB (19) or sGray (18). */
    public final ValuedOption colorSpace;
    public final boolean duplex;
    public final boolean tumble;
    public final int resolutionX;
    public final int resolutionY;
    /** In points. */
    public final int pageSizeWidth;
    public final int pageSizeHeight;
    public final int width;
    public final int height;
    public final int bitsPerColor = 8;
    public final int bitsPerPixel;
    public final int bytesPerLine;
    public final int numColors;
    public final int crossFeedTransform;
    public final int feedTransform;
    /** White. */
    public final int alternatePrimary = 0xFFFFFF;
    public final byte[] vendorData = new byte[0];
    /** The row codec for this page's pixels. */
    public final RasterFormat format;

    public RasterPageHeader(int dpi, RenderedPage page, PrintSettings settings, DuplexTransform transform) {
        int bytesPerPixel = settings.colorSpace.bytesPerPixel;
        colorSpace = settings.colorSpace == ColorSpace.Rgb ? () -> 19 : () -> 18;
        // Any sides value other than one-sided means duplex; only two-sided-short-edge tumbles, so
        // two-sided-long-edge gives duplex true and tumble false.
        duplex = !"one-sided".equals(settings.sides);
        tumble = "two-sided-short-edge".equals(settings.sides);
        resolutionX = dpi;
        resolutionY = dpi;
        // Integer division truncates: 2480 px at 300 dpi gives 2480*72/300 = 595 points.
        pageSizeWidth = page.width * 72 / dpi;
        pageSizeHeight = page.height * 72 / dpi;
        width = page.width;
        height = page.height;
        bitsPerPixel = bytesPerPixel * 8;
        // For example, 2480 px in RGB take 2480*3 = 7440 bytes per line.
        bytesPerLine = page.width * bytesPerPixel;
        // With 8 bits per colour, the byte count per pixel is also the colour count: 3 for RGB and
        // 1 for gray.
        numColors = bytesPerPixel;
        // Front pages get DuplexTransform.DEFAULT; backs get the sheet-back mapping.
        crossFeedTransform = transform.xFactor;
        feedTransform = transform.yFactor;
        format = new RasterFormat(bitsPerPixel, page.width, 0);
    }
}
