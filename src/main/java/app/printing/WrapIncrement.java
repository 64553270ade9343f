/*
 * Steps a counter by one and wraps to 1 after 32767. Starting from 0, successive values run 1, 2,
 * …, 32767, 1.
 */
package app.printing;

import java.util.function.IntUnaryOperator;

public final class WrapIncrement implements IntUnaryOperator {
    public WrapIncrement() {}

    @Override
    public int applyAsInt(int value) {
        return value >= 32767 ? 1 : value + 1;
    }
}
