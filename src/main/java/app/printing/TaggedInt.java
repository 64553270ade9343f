/*
 * Holds a tag with raw bytes and reads the bytes as an int for two of the tags.
 */
package app.printing;

import java.nio.ByteBuffer;

public final class TaggedInt {
    public final int tag;
    public final byte[] data;

    public TaggedInt(int tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    // Only tags 33 and 35 carry a 4-byte big-endian integer.
    public Integer toInteger() {
        if ((tag == 33 || tag == 35) && data.length == 4) {
            // ByteBuffer reads big-endian by default, so bytes 00 00 01 00 give 256. Other tags or
            // lengths give null.
            return ByteBuffer.wrap(data).getInt();
        }
        return null;
    }
}
