package app.executor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import print.options.ValuedOption;

/** Writes the fields of a PWG raster page header (PWG 5102.4), all big-endian. */
public final class RasterFieldWriter {

    /** A 64-byte string field: the text, cut to 63 bytes, then NUL bytes. */
    public static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] text = value.getBytes(StandardCharsets.US_ASCII);
        int length = Math.min(63, text.length);
        out.write(text, 0, length);
        writeZeros(out, 64 - length);
    }

    /** count reserved bytes, all zero. */
    public static void writeZeros(DataOutputStream out, int count) throws IOException {
        out.write(new byte[count]);
    }

    /** An enumerated field: its code as a 32-bit integer. */
    public static void writeEnum(DataOutputStream out, ValuedOption value) throws IOException {
        out.writeInt(value.getValue());
    }
}
