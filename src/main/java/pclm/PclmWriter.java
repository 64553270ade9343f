package pclm;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.Function;

/**
 * Writes PCLm (Wi-Fi Peer-to-Peer Services Print Technical Specification), a subset of PDF whose
 * pages are stacks of Flate image strips. Text goes out as ASCII.
 */
public final class PclmWriter extends Writer {
    public final OutputStream out;
    public final PclmLayout layout;
    /** The byte offset of each object, by object number; entry 0 is a placeholder. */
    public final ArrayList<Integer> objects = new ArrayList<>();
    /** The page objects, in order. */
    public final ArrayList<Integer> pageRefs = new ArrayList<>();
    /** Bytes written so far, which is where the cross-reference table starts once all is written. */
    public int xref;
    /** The stream that the object being written carries, set by its writer. */
    public byte[] stream;

    public PclmWriter(OutputStream out, PclmLayout layout) {
        this.out = out;
        this.layout = layout;
    }

    @Override
    public void write(char[] text, int offset, int length) throws IOException {
        byte[] bytes = new String(text, offset, length).getBytes(StandardCharsets.US_ASCII);
        out.write(bytes);
        xref += bytes.length;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    /**
     * Writes object number: writer gets the number and gives the entries of its dictionary, and
     * may set stream. An object takes the next number or fills a number kept free.
     */
    public int addObject(int number, Function<Object, Object> writer) throws IOException {
        if (number < objects.size()) objects.set(number, xref);
        else if (number == objects.size()) objects.add(xref);
        else throw new IOException("lan_conversion_pclm_object");
        stream = null;
        String entries = (String) writer.apply(number);
        write(number + " 0 obj\n<<\n" + entries + ">>\n");
        if (stream != null) {
            write("stream\n");
            out.write(stream);
            xref += stream.length;
            write("\nendstream\n");
            stream = null;
        }
        write("endobj\n");
        return number;
    }
}
