package app.json;

import app.json.reflect.TypeToken;

/**
 * Implementations build a TypeAdapter for the given TypeToken.
 */
public interface TypeAdapterFactory {

    /**
     * Returns a type adapter for type {@code type}.
     */
    TypeAdapter create( Gson gson, TypeToken type );
    
}
