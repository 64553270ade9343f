/*
 * Adapts an IntConsumer callback to the help view: each accepted int goes straight to the view's
 * selectStep.
 */
package app.printing;

import java.util.function.IntConsumer;

public final class IntConsumerBridge implements IntConsumer {
    public final PairingHelpView dialog;

    public IntConsumerBridge(PairingHelpView target) {
        this.dialog = target;
    }

    @Override
    public final void accept(int value) {
        dialog.selectStep(value);
    }
}
