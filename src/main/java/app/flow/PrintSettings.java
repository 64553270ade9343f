package app.flow;

/**
 * Output settings of a document: the colour space its rows are rendered in and the IPP sides
 * keyword (one-sided, two-sided-long-edge or two-sided-short-edge).
 */
public final class PrintSettings {
    public final ColorSpace colorSpace;
    public final String sides;

    /** defaults marks the settings left at their defaults; all but these two are. */
    public PrintSettings(ColorSpace colorSpace, String sides, int defaults) {
        this.colorSpace = colorSpace;
        this.sides = sides;
    }
}
