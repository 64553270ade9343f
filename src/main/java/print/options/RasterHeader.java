package print.options;

import app.flow.PrintSettings;
import app.flow.RenderedPage;
import app.flow.StripSource;
import kotlin.Pair;

/** PWG raster settings: the output settings and the printer's pwg-raster-document-sheet-back. */
public final class RasterHeader {
    public final PrintSettings settings;
    public final String sheetBack;
    /** True to give a two-sided document with an odd page count a blank last back. */
    public final boolean autoRotate;

    /** defaults marks the settings left at their defaults: padding is allowed. */
    public RasterHeader(int defaults, String sheetBack, PrintSettings settings) {
        this.settings = settings;
        this.sheetBack = sheetBack;
        this.autoRotate = defaults != 0;
    }

    /**
     * The header of the page at index (from 0). Odd pages are backs, which take the sheet-back
     * transform for the sides in use.
     */
    public RasterPageHeader describePage(StripSource document, RenderedPage page, int index) {
        DuplexTransform transform = index % 2 == 0 ? DuplexTransform.DEFAULT
                : DuplexTransform.MAPPINGS.getOrDefault(new Pair<>(settings.sides, sheetBack), DuplexTransform.DEFAULT);
        return new RasterPageHeader(document.getDpi(), page, settings, transform);
    }
}
