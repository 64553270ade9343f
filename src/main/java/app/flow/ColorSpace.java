package app.flow;

/** How rendered rows hold a pixel: Rgb as three bytes (red, green, blue), Grayscale as one. */
public enum ColorSpace {
    Rgb(3),
    Grayscale(1);

    public final int bytesPerPixel;

    ColorSpace(int bytesPerPixel) {
        this.bytesPerPixel = bytesPerPixel;
    }
}
