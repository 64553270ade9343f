package app.printing;

import java.io.IOException;
import java.io.OutputStream;

/** An OutputStream that writes into a PDF being built, so its position counts the bytes. */
public final class StreamSink extends OutputStream {
    public final HistoryRepository writer;

    public StreamSink(HistoryRepository writer) {
        this.writer = writer;
    }

    @Override
    public void write(int value) throws IOException {
        writer.writeBytes(new byte[]{(byte) value}, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        writer.writeBytes(bytes, offset, length);
    }
}
