/*
 * Holds the mutable state that RasterFormat.encode drives: two whole-line buffers, the current
 * unit offset and the run counters. readRow fills a buffer with one complete line, and writeRun
 * emits a repeat run taken from prevLine.
 */
package print.options;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class PackBitsEncoder {
    public final ByteArrayInputStream input;
    public final OutputStream output;
    public final int rowSize;
    public byte[] prevLine;
    public byte[] curLine;

    public boolean lineReused;
    public int offset;
    public int repeatCount;
    public boolean linesDiffer;
    public int runLength;

    public PackBitsEncoder(ByteArrayInputStream i, OutputStream o, int size, int count) {
        input = i;
        output = o;
        rowSize = size;
        // Each line has count units of size bytes. For example, size 3 and count 100 give 300-byte
        // buffers.
        var length = size * count;
        prevLine = new byte[length];
        curLine = new byte[length];
    }

    /**
     * Compares length bytes starting at p1 in b1 against those starting at p2 in b2.
     */
    public static boolean regionsEqual(int p1, int length, int p2, byte[] b1, byte[] b2) {
        for (var i = 0; i < length; i++) {
            if (b1[p1 + i] != b2[p2 + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the header runLength - 1 (0..127 for runs of 1..128), then writes one unit and moves
     * offset past all runLength units.
     */
    public void writeRun() throws IOException {
        output.write(runLength - 1);
        output.write(prevLine, offset, rowSize);
        offset += runLength * rowSize;
    }

    /**
     * Returns false only at end of input. A short read throws, because encode compares and writes
     * whole lines only.
     */
    public boolean readRow(byte[] buffer) throws IOException {
        var count = input.read(buffer);
        if (count == -1) {
            return false;
        }
        if (count != buffer.length) {
            throw new IOException("Could not read whole line (" + count + " bytes instead of " + prevLine.length);
        }
        return true;
    }
}
