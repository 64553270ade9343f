package app.printing;

/**
 * One page of the print studio: a page of an imported source, with its perspective crop (8
 * fractions of the page: top-left, top-right, bottom-right, bottom-left) and its rotation in
 * degrees.
 */
public final class DocumentEntry {
    public final SecretKeyHolder source;
    public final int pageIndex;
    public float[] cropCorners = {0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f};
    public int rotation;

    public DocumentEntry(SecretKeyHolder source, int pageIndex) {
        this.source = source;
        this.pageIndex = pageIndex;
    }
}
