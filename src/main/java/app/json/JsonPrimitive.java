/*
 * Wraps one non-null JSON scalar, a Boolean, a Number or a String, and converts it on demand
 * between number, big-integer and string forms. Each constructor rejects null through
 * Objects.requireNonNull, so value always holds one of those three kinds. getAsBigInteger and
 * getAsNumber fall back to the string form when the value is not already a number, and getAsString
 * renders numbers through getAsNumber. equals and hashCode use isIntegral so that integer-typed
 * numbers compare by numeric value rather than by boxed class.
 */
package app.json;

import java.io.Serializable;
import java.util.Objects;

import app.json.internal.NumberParser;

public final class JsonPrimitive extends JsonElement {
    
    /**
     * Set once by a constructor; Serializable is simply a common supertype of Boolean, Number and
     * String.
     */
    public final Serializable value;
    
    public JsonPrimitive( Boolean v ) {
        value = Objects.requireNonNull( v );
    }
    
    public JsonPrimitive( Number v ) {
        value = Objects.requireNonNull( v );
    }
    
    public JsonPrimitive( String v ) {
        value = Objects.requireNonNull( v );
    }
    
    /**
     * Only BigInteger and the Long, Integer, Short and Byte boxes count as integral, so a Double
     * holding 1.0, a BigDecimal, the string "1" or a boolean all give false; a null primitive
     * throws NullPointerException.
     */
    public static boolean isIntegral( JsonPrimitive primitive ) {
        if( primitive.value instanceof Number ) {
            Number n = ( Number )primitive.value;
            return n instanceof java.math.BigInteger
                || n instanceof Long
                || n instanceof Integer
                || n instanceof Short
                || n instanceof Byte;
        }
        return false;
    }
    
    public final java.math.BigInteger getAsBigInteger() {
        if( value instanceof java.math.BigInteger ) {
            return ( java.math.BigInteger )value;
        }
        // For the fixed-width boxes, longValue is exact, so Integer 42 becomes BigInteger 42
        // without going through text.
        if( isIntegral( this ) ) {
            return java.math.BigInteger.valueOf( getAsNumber().longValue() );
        }
        // Every other value goes through its text, so a string "123" parses, while a Double
        // renders as something like "1.0", which the BigInteger constructor rejects with
        // NumberFormatException, and a Boolean gives "true".
        String text = getAsString();
        NumberParser.checkNumeric( text );
        return new java.math.BigInteger( text );
    }

    public final Number getAsNumber() {
        if( value instanceof Number ) {
            return ( Number )value;
        }
        if( value instanceof String ) {
            // A string is wrapped in a LazyNumber instead of being parsed in this method.
            return new app.json.internal.LazyNumber( ( String )value );
        }
        // Reached only for a Boolean, since the constructors admit nothing else.
        throw new UnsupportedOperationException( "Primitive is neither a number nor a string" );
    }

    public final String getAsString() {
        if( value instanceof String ) {
            return ( String )value;
        }
        if( value instanceof Number ) {
            return getAsNumber().toString();
        }
        if( value instanceof Boolean ) {
            return ( ( Boolean )value ).toString();
        }
        // Unreachable while the constructors are the only way to set value, because each of them
        // admits one of the three types handled above.
        throw new AssertionError( "Unexpected value type: " + value.getClass() );
    }
    
    @Override
    public final boolean equals( Object obj ) {
        if( this == obj ) {
            return true;
        }
        // An exact class check; because the class is final, this differs from instanceof only in
        // rejecting null.
        if( obj == null || obj.getClass() != JsonPrimitive.class ) {
            return false;
        }
        JsonPrimitive other = ( JsonPrimitive )obj;

        Serializable otherValue = other.value;
        if( value == null ) {
            if( otherValue == null ) {
                return true;
            }
        }
        else if( isIntegral( this ) && isIntegral( other ) ) {
            // When either side is a BigInteger, both are widened to BigInteger so that values
            // beyond the long range compare exactly; otherwise both fit in a long, so Integer 7
            // equals Long 7.
            if( value instanceof java.math.BigInteger || otherValue instanceof java.math.BigInteger ) {
                return getAsBigInteger().equals( other.getAsBigInteger() );
            }
            return getAsNumber().longValue() == other.getAsNumber().longValue();
        }
        else if( value instanceof Number && otherValue instanceof Number ) {
            // Two BigDecimals are compared with compareTo, which ignores scale, so 1.0 and 1.00
            // are equal here although BigDecimal.equals would say they differ.
            if( value instanceof java.math.BigDecimal && otherValue instanceof java.math.BigDecimal ) {
                java.math.BigDecimal thisValue =
                    value instanceof java.math.BigDecimal
                        ? ( java.math.BigDecimal )value
                        : NumberParser.toBigDecimal( getAsString() );
                java.math.BigDecimal otherDecimal =
                    otherValue instanceof java.math.BigDecimal
                        ? ( java.math.BigDecimal )otherValue
                        : NumberParser.toBigDecimal( other.getAsString() );
                if( thisValue.compareTo( otherDecimal ) == 0 ) {
                    return true;
                }
            }
            else {
                // Any other mix of numbers, such as a Double with a Long or a Double with a
                // BigDecimal, is compared as doubles, and NaN is treated as equal to NaN so that a
                // primitive stays equal to itself.
                double a = value instanceof Number ? getAsNumber().doubleValue() : Double.parseDouble( getAsString() );
                double b = otherValue instanceof Number ? other.getAsNumber().doubleValue() : Double.parseDouble( other.getAsString() );
                if( a == b || ( Double.isNaN( a ) && Double.isNaN( b ) ) ) {
                    return true;
                }
            }
        }
        else {
            // Strings, Booleans, and a number set against a non-number fall back to the wrapped
            // objects' own equals, so the string "1" never equals the number 1.
            return value.equals( otherValue );
        }
        return false;
    }
    
    @Override
    public final int hashCode() {
        if( value == null ) {
            return 31;
        }
        // Integral values hash from their double value, so Integer 1, Long 1 and Double 1.0 hash
        // alike, as equals requires.
        if( isIntegral( this ) ) {
            return Double.hashCode( getAsNumber().doubleValue() );
        }
        // Adding 0.0 turns -0.0 into 0.0, so both zeros hash alike, matching equals, where -0.0 ==
        // 0.0 holds for doubles.
        return value instanceof Number
            ? Double.hashCode( getAsNumber().doubleValue() + 0.0 )
            : value.hashCode();
    }
    
}
