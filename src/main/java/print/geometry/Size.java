package print.geometry;

/** A width and a height, as RasterFormat.toSize gives them. */
public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
