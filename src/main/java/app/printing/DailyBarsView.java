/*
 * Draws a seven-column bar chart of per-day values with a label under each column. The constructor
 * checks and copies both arrays, and onDraw scales every bar against the largest value so that the
 * tallest bar spans from the top margin down to the label strip.
 */
package app.printing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import ro.solvador.print.MainActivity;

public final class DailyBarsView extends View {
    public final int[] dayValues;
    public final String[] dayLabels;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();

    public DailyBarsView(MainActivity context, int[] data, String[] labels, String description) {
        super(context);
        // Both arrays must hold exactly seven entries because onDraw indexes 0 to 6 directly. The
        // clones keep later changes made by the caller out of the drawing.
        if (data.length != 7 || labels.length != 7) throw new IllegalArgumentException("Seven days required");
        dayValues = data.clone();
        dayLabels = labels.clone();
        setTag("daily-bars");
        setContentDescription(description);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public final float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    @Override public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float columnWidth = getWidth() / 7f;
        float bottom = getHeight() - dp(20);
        float top = dp(8);
        // maximum starts at 1, so all-zero data never divides by zero; with values {0, 3, 6} the
        // maximum is 6 and the 3 bar reaches half height.
        int maximum = 1; for (int value : dayValues) maximum = Math.max(maximum, value);
        paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(StudioTheme.fontRegular);
        paint.setTextSize(10f * getResources().getDisplayMetrics().scaledDensity);
        // Shrink the label text until every day label fits its column.
        for (String label : dayLabels) {
            float width = paint.measureText(label);
            // Each label that is too wide scales the current size by available width over measured
            // width, so later labels are measured at the already reduced size and the final size
            // fits all of them.
            if (width > columnWidth - dp(2)) paint.setTextSize(paint.getTextSize() * (columnWidth - dp(2)) / width);
        }
        for (int index = 0; index < 7; index++) {
            float center = (index + .5f) * columnWidth;
            float width = Math.min(dp(7), columnWidth * .31f);
            paint.setColor(StudioTheme.colorSurface);
            // A 2dp stub in the surface colour is drawn for each day, so a zero day still shows a
            // baseline mark.
            bounds.set(center - width, bottom - dp(2), center + width, bottom);
            canvas.drawRoundRect(bounds, dp(3), dp(3), paint);
            if (dayValues[index] > 0) {
                paint.setColor(index == 6 ? 0xFF007782 : 0xFF65C3C8);
                // The bar keeps the stub's left, right and bottom and only raises its top; with a
                // 100px span, value 3 and maximum 6, the top lands 50px above the bottom.
                bounds.top = bottom - (bottom - top) * dayValues[index] / maximum;
                canvas.drawRoundRect(bounds, dp(3), dp(3), paint);
            }
            paint.setColor(StudioTheme.colorMuted);
            canvas.drawText(dayLabels[index], center, getHeight() - dp(5), paint);
        }
    }
}
