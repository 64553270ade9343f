package pclm;

/** One image strip of a page: its object number, index on the page, rows and first row. */
public final class PclmStrip {
    public final int objectNumber;
    public final int index;
    public final int height;
    public final int yOffset;

    public PclmStrip(int objectNumber, int index, int height, int yOffset) {
        this.objectNumber = objectNumber;
        this.index = index;
        this.height = height;
        this.yOffset = yOffset;
    }
}
