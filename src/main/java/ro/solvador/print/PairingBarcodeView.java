package ro.solvador.print;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.BarcodeView;

/**
 * A barcode view whose framing rectangle is a centered square inside the visible area.
 */
public final class PairingBarcodeView extends BarcodeView {
    public int bottomInset = 0;

    public PairingBarcodeView(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Square sized to 82% of the smaller side of the visible area, below a 16 dp top margin. For
     * example, a 1000×800 visible area gives a 656-pixel side.
     */
    @Override public final Rect calculateFramingRect(Rect cameraBounds, Rect surfaceBounds) {
        Rect visible = new Rect(cameraBounds);
        visible.intersect(surfaceBounds);
        int top = Math.round(16 * getResources().getDisplayMetrics().density);
        visible.top += top;
        // Leave room for the bottom inset while keeping at least one pixel of height.
        visible.bottom = Math.max(visible.top + 1, visible.bottom - bottomInset);
        int side = Math.max(1, (int) (Math.min(visible.width(), visible.height()) * 0.82f));
        int cx = visible.centerX(), cy = visible.centerY();
        // Rounding the far edges up keeps odd sides exact. With side 5, the left edge is cx-2 and
        // the right edge is cx+3.
        return new Rect(cx - side / 2, cy - side / 2, cx + (side + 1) / 2, cy + (side + 1) / 2);
    }
}
