package app.json;

import java.io.IOException;

import app.json.stream.JsonReader;
import app.json.stream.JsonWriter;

/**
 * Converts values to and from JSON streams. nullSafe adds null handling around any adapter.
 */
public abstract class TypeAdapter {

    public abstract void write( JsonWriter out, Object value ) throws IOException;
    
    public abstract Object read( JsonReader in );
    
    /**
     * Returns a new null-safe version of this type adapter or this one if
     * is already null-safe.
     *
     * @return the null-safe type adapter
     */
    public final NullSafeTypeAdapter nullSafe() {
        // Never wraps twice, so repeated nullSafe calls return the same wrapper.
        if( this instanceof NullSafeTypeAdapter ) {
            return ( NullSafeTypeAdapter )this;
        }
        return new NullSafeTypeAdapter( this );
    }
    
}
