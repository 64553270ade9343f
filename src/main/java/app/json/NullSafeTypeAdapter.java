/*
 * Decorates another TypeAdapter so that a JSON null reads as Java null and a Java null writes as a
 * JSON null, and neither case ever reaches the delegate; every other token or value passes
 * straight through.
 */
package app.json;

import java.io.IOException;

import app.json.stream.JsonReader;
import app.json.stream.JsonWriter;

/**
 * Wrapper around a type adapter to make it null-safe.
 */
public final class NullSafeTypeAdapter extends TypeAdapter {
    
    public final TypeAdapter delegate;
    
    public NullSafeTypeAdapter( TypeAdapter delegate ) {
        this.delegate = delegate;
    }
    
    @Override
    public final Object read( JsonReader in ) {
        // 9: the next token is a JSON null
        if( in.peek() == 9 ) {
            // The null token must be consumed before returning, or the reader would still be
            // positioned on it for the next read.
            in.nextNull();
            return null;
        }
        return delegate.read( in );
    }

    @Override
    public final void write( JsonWriter out, Object value ) throws IOException  {
        if( value == null ) {
            out.nullValue();
            return;
        }
        delegate.write( out, value );
    }

    @Override
    public final String toString() {
        return "NullSafeTypeAdapter[" + delegate + ']';
    }
    
}
