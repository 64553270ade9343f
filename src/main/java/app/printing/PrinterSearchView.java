/*
 * Draws a teal radar circle and a status line, and keeps the view's accessibility description
 * equal to the drawn text. The owner pushes state through bind, and each setCount call refreshes
 * the description and triggers a redraw. While searching is true, onDraw schedules its own next
 * frame, so the ring animates without any outside timer.
 */
package app.printing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import ro.solvador.print.L10n;

/**
 * The search line of the welcome screen's direct card: a pulsing radar while a LAN search runs,
 * and the number of printers found so far.
 */
public final class PrinterSearchView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean searching;
    public boolean networkReady;
    public int count;

    public PrinterSearchView(Context context) {
        super(context);
        setTag("lan-search-radar");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Calling setCount here gives the view a content description before the first bind.
        setCount(0);
    }

    public final void bind(boolean searching, boolean networkReady, int count) {
        this.searching = searching;
        this.networkReady = networkReady;
        setCount(count);
    }

    public final void setCount(int value) {
        // A negative count is stored as 0, so statusText then falls through to the searching or
        // network message.
        count = Math.max(0, value);
        setContentDescription(statusText());
        invalidate();
    }

    /**
     * A found count takes precedence over the searching text; when idle on a ready network the
     * text is empty, so nothing is drawn beside the circle.
     */
    public final String statusText() {
        if (count > 0) return L10n.translate("Imprimante găsite: ") + count;
        if (searching) return L10n.translate("Caut imprimante…");
        return networkReady ? "" : L10n.translate("Conectează telefonul la o rețea Wi-Fi sau Ethernet locală.");
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cy = getHeight() / 2f;
        // The radius is capped at 16 dp and leaves a 1 dp margin; cx = radius + 1 dp puts the
        // circle's left edge 1 dp inside the view.
        float radius = Math.min(getHeight() / 2f - density, 16 * density);
        float cx = radius + density;
        // While searching, a ring grows from the centre once every 1.2 s.
        float phase = searching ? (SystemClock.elapsedRealtime() % 1200) / 1200f : 1f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(0xFF007782);
        // The ring fades as it grows: at phase 0.5 the alpha is 127. When idle, phase is 1, so a
        // full-size ring is drawn at a fixed alpha of 90.
        paint.setAlpha(searching ? (int) (255 * (1f - phase)) : 90);
        canvas.drawCircle(cx, cy, radius * phase, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        canvas.drawCircle(cx, cy, 4 * density, paint);
        paint.setColor(0xFF64748B);
        paint.setTextSize(13 * density);
        // Subtracting half of descent plus ascent (ascent is negative) centres the text vertically
        // on cy.
        canvas.drawText(statusText(), cx + radius + 10 * density, cy - (paint.descent() + paint.ascent()) / 2f, paint);
        // The view redraws every 32 ms while searching and attached, and stops once bind clears
        // searching or the view is detached.
        if (searching && isAttachedToWindow()) postInvalidateDelayed(32);
    }
}
