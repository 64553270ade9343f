package pclm;

import app.flow.PrintSettings;

/** PCLm settings: rows per image strip, the printer's pclm-raster-back-side and the output settings. */
public final class PclmLayout {
    public final int stripHeight;
    public final String backSide;
    public final PrintSettings settings;

    public PclmLayout(int stripHeight, String backSide, PrintSettings settings) {
        this.stripHeight = stripHeight;
        this.backSide = backSide;
        this.settings = settings;
    }
}
