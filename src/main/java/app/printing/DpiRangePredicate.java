/*
 * Accepts DPI values from 72 to 600 inclusive; a null Integer throws when unboxed.
 */
package app.printing;

import java.util.function.Predicate;

public final class DpiRangePredicate implements Predicate<Integer> {
    @Override
    public final boolean test(Integer value) {
        return value >= 72 && value <= 600;
    }
}
