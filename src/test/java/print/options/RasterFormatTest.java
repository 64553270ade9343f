package print.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

public class RasterFormatTest {
    private static byte[] encode(int bitsPerPixel, int units, byte[] lines) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new RasterFormat(bitsPerPixel, units, 1).encode(new ByteArrayInputStream(lines), out);
        return out.toByteArray();
    }

    @Test
    public void repeatedLinesAndRunsShareOneHeader() throws IOException {
        // Two equal lines: repeat header 1, then a run of three 1s and a run of one 2.
        assertArrayEquals(new byte[]{1, 2, 1, 0, 2}, encode(8, 4, new byte[]{1, 1, 1, 2, 1, 1, 1, 2}));
    }

    @Test
    public void oneHeaderRepeatsAtMost256Lines() throws IOException {
        // 300 blank lines: header 255 for the first 256, then header 43 for the other 44.
        assertArrayEquals(new byte[]{(byte) 255, 0, 0, 43, 0, 0}, encode(8, 1, new byte[300]));
    }

    @Test
    public void literalStopsBeforeAPairThatStartsARun() throws IOException {
        assertArrayEquals(new byte[]{0, (byte) 255, 1, 2, 1, 3}, encode(8, 4, new byte[]{1, 2, 3, 3}));
        // 16-bit units are compared and repeated whole.
        assertArrayEquals(new byte[]{0, 1, 5, 6}, encode(16, 2, new byte[]{5, 6, 5, 6}));
    }

    @Test
    public void partialLineIsRefused() {
        assertThrows(IOException.class, () -> encode(8, 4, new byte[]{1, 2, 3}));
    }
}
