package app.flow;

/** A page of widthxheight pixels that renders any band of its rows on request. */
public abstract class RenderedPage {
    public final int width;
    public final int height;

    public RenderedPage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Writes rows y..y+rows-1, top row first, into out, which holds exactly
     * width*rows*bytesPerPixel bytes. White is 0xFF.
     */
    public abstract void renderRows(int y, int rows, ColorSpace colorSpace, byte[] out);

    /**
     * The page mirrored across each axis whose factor is -1: x mirrors left and right, y top and
     * bottom, and both together turn the page half a turn.
     */
    public RenderedPage transform(int xFactor, int yFactor) {
        RenderedPage source = this;
        if (xFactor > 0 && yFactor > 0) return this;
        return new RenderedPage(width, height) {
            @Override
            public void renderRows(int y, int rows, ColorSpace colorSpace, byte[] out) {
                source.renderRows(yFactor < 0 ? height - y - rows : y, rows, colorSpace, out);
                int unit = colorSpace.bytesPerPixel;
                int line = width * unit;
                byte[] band = out.clone();
                for (int row = 0; row < rows; row++) {
                    int from = (yFactor < 0 ? rows - 1 - row : row) * line;
                    for (int x = 0; x < width; x++) {
                        int to = xFactor < 0 ? width - 1 - x : x;
                        System.arraycopy(band, from + x * unit, out, row * line + to * unit, unit);
                    }
                }
            }
        };
    }

    /** A white page of the same size, used to fill the back of the last sheet. */
    public RenderedPage blank() {
        return new RenderedPage(width, height) {
            @Override
            public void renderRows(int y, int rows, ColorSpace colorSpace, byte[] out) {
                java.util.Arrays.fill(out, (byte) 0xFF);
            }
        };
    }
}
