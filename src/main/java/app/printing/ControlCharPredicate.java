/*
 * Tests an int character code for being an ASCII control character.
 */
package app.printing;

import java.util.function.IntPredicate;

/** Matches ASCII control characters: codes below 32 and DEL (0x7F). */
public final class ControlCharPredicate implements IntPredicate {
    public final int variant;

    public ControlCharPredicate(int variant) { this.variant = variant; }

    @Override
    public final boolean test(final int c) {
        // Every variant, including unlisted values through default, applies the same test: 9 and
        // 127 match, 32 does not.
        switch (variant) {
            case 0:
            default:
                return c < 32 || c == 0x7F;
            case 1:
                return c < 32 || c == 0x7F;
            case 2:
                return c < 32 || c == 0x7F;
            case 3:
                return c < 32 || c == 0x7F;
        }
    }
}
