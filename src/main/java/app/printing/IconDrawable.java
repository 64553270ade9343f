/*
 * Draws small line icons picked by name, stroking paths, arcs and circles on a 24-unit grid that
 * draw scales to the drawable's bounds. Every shape uses one anti-aliased stroke paint with round
 * caps and joins, so setAlpha and setColorFilter change the whole icon at once. Names not in the
 * switch fall through to a check-mark polyline. A static helper also tests whether a string equals
 * the translation of any given key.
 */
package app.printing;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import ro.solvador.print.L10n;

public final class IconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String iconName;
    public final int size;

    public IconDrawable(String iconName, int color, int size) {
        this.iconName = iconName;
        this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke width is in grid units, not pixels, because draw scales the canvas before
        // stroking: at size 48 the scale is 2, so the 1.8 width becomes 3.6 pixels.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Bounds start at size by size, so the icon draws at its intrinsic size without the caller
        // setting bounds; a later setBounds rescales the whole grid.
        setBounds(0, 0, size, size);
    }

    // True when the text equals the translation of any of the given keys.
    public static boolean isTranslationOf(String text, String... keys) {
        // With no keys the loop never runs and the result is false.
        for (String key : keys) {
            if (L10n.translate(key).equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Values are x,y pairs: the first pair starts the path and each later pair adds a straight
     * segment. Callers must pass an even count of at least two, or indexing past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void drawPolyline(Canvas canvas, float... values) {
        Path path = new Path();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2) {
            path.lineTo(values[i], values[i + 1]);
        }
        // The path is left open, so outlines that must close repeat their first point, as the pdf
        // and warning icons do.
        canvas.drawPath(path, paint);
    }

    /**
     * Three nested arcs each start at 225 degrees and sweep 90 degrees, which covers the top
     * quarter because Android angles run clockwise from the positive x axis. A dot sits at (12,21)
     * below them. The wifi and hybrid icons both use this.
     */
    public final void drawWifiArcs(Canvas canvas) {
        canvas.drawArc(1, 4, 23, 23, 225, 90, false, paint);
        canvas.drawArc(5, 9, 19, 23, 225, 90, false, paint);
        canvas.drawArc(9, 14, 15, 20, 225, 90, false, paint);
        canvas.drawCircle(12f, 21f, 0.7f, paint);
    }

    @Override
    public void draw(Canvas canvas) {
        // The save here and the restore at the end keep the translate and scale from leaking into
        // later drawing on the same canvas.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Icons are drawn on a 24x24 grid scaled to the bounds.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // A null iconName makes this string switch throw NullPointerException.
        switch (iconName) {
            case "back":
                drawPolyline(canvas, 15, 5, 8, 12, 15, 19);
                break;

            case "next":
                drawPolyline(canvas, 9, 4, 17, 12, 9, 20);
                break;

            case "close":
                canvas.drawCircle(12, 12, 9, paint);
                drawPolyline(canvas, 8, 8, 16, 16);
                drawPolyline(canvas, 16, 8, 8, 16);
                break;

            case "refresh":
                canvas.drawArc(4, 4, 20, 20, 35, 295, false, paint);
                drawPolyline(canvas, 20, 4, 20, 10, 14, 10);
                break;

            case "help":
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawArc(9, 5, 15, 11, 185, 300, false, paint);
                drawPolyline(canvas, 12, 11, 12, 14);
                canvas.drawCircle(12, 18, 0.6f, paint);
                break;

            case "settings":
                canvas.drawCircle(12, 12, 4, paint);
                // Eight ticks, one every 45 degrees, are each the same vertical segment from y=2
                // to y=5 rotated about the center. Saving and restoring around each tick keeps the
                // rotations from adding up.
                for (int i = 0; i < 8; i++) {
                    canvas.save();
                    canvas.rotate(i * 45f, 12, 12);
                    drawPolyline(canvas, 12, 2, 12, 5);
                    canvas.restore();
                }
                canvas.drawCircle(12, 12, 8, paint);
                break;

            case "more":
                // Three dots stacked down the vertical center line.
                for (int y : new int[]{5, 12, 19}) {
                    canvas.drawCircle(12, y, 1.2f, paint);
                }
                break;

            case "wifi":
                drawWifiArcs(canvas);
                break;

            case "hybrid":
                // Two shrunken glyphs side by side: a monitor scaled by 0.54, then the wifi arcs
                // shifted right. Because translate(0, 9) comes after the scale, it is in scaled
                // units and moves the glyph down 9 × 0.54 ≈ 4.9 grid units.
                canvas.save();
                canvas.scale(0.54f, 0.54f);
                canvas.translate(0, 9);
                RectF screen = new RectF(1, 3, 21, 17);
                canvas.drawRoundRect(screen, 2, 2, paint);
                drawPolyline(canvas, 11, 17, 11, 21);
                drawPolyline(canvas, 6, 21, 16, 21);
                canvas.restore();
                canvas.save();
                // This translate comes before scaling, so it moves the wifi glyph a full 11 grid
                // units to the right.
                canvas.translate(11, 0);
                canvas.scale(0.54f, 0.54f);
                canvas.translate(0, 9);
                drawWifiArcs(canvas);
                canvas.restore();
                break;

            case "printer":
                RectF body = new RectF(3, 8, 21, 18);
                canvas.drawRoundRect(body, 2, 2, paint);
                drawPolyline(canvas, 7, 8, 7, 3, 17, 3, 17, 8);
                RectF paper = new RectF(6, 14, 18, 22);
                canvas.drawRoundRect(paper, 1, 1, paint);
                drawPolyline(canvas, 9, 17, 15, 17);
                drawPolyline(canvas, 9, 19, 13, 19);
                canvas.drawCircle(17, 11, 0.6f, paint);
                break;

            case "computer":
                RectF monitor = new RectF(2, 3, 22, 17);
                canvas.drawRoundRect(monitor, 2, 2, paint);
                drawPolyline(canvas, 12, 17, 12, 21);
                drawPolyline(canvas, 7, 21, 17, 21);
                break;

            case "phone":
                RectF phone = new RectF(6, 2, 18, 22);
                canvas.drawRoundRect(phone, 2, 2, paint);
                drawPolyline(canvas, 10, 5, 14, 5);
                drawPolyline(canvas, 10, 19, 14, 19);
                break;

            case "camera":
                RectF camera = new RectF(2, 6, 22, 21);
                canvas.drawRoundRect(camera, 2, 2, paint);
                drawPolyline(canvas, 6, 6, 8, 3, 16, 3, 18, 6);
                canvas.drawCircle(12, 13, 4, paint);
                break;

            case "photo":
                RectF photo = new RectF(2, 3, 22, 21);
                canvas.drawRoundRect(photo, 2, 2, paint);
                canvas.drawCircle(8, 8, 2, paint);
                drawPolyline(canvas, 3, 18, 9, 12, 13, 16, 17, 10, 22, 15);
                break;

            case "pdf":
                // The last pair repeats the first to close the page outline. The cut from (15,2)
                // to (20,7) is the corner that the next polyline folds.
                drawPolyline(canvas, 6, 2, 15, 2, 20, 7, 20, 22, 4, 22, 4, 2, 6, 2);
                drawPolyline(canvas, 14, 2, 14, 8, 20, 8);
                drawPolyline(canvas, 8, 13, 16, 13);
                drawPolyline(canvas, 8, 17, 14, 17);
                break;

            case "search":
                canvas.drawCircle(10, 10, 7, paint);
                drawPolyline(canvas, 15, 15, 22, 22);
                break;

            case "printer_add":
                RectF plusPrinter = new RectF(2, 9, 19, 18);
                canvas.drawRoundRect(plusPrinter, 2, 2, paint);
                drawPolyline(canvas, 6, 9, 6, 4, 12, 4);
                RectF plusPaper = new RectF(5, 14, 16, 22);
                canvas.drawRoundRect(plusPaper, 1, 1, paint);
                drawPolyline(canvas, 8, 17, 13, 17);
                drawPolyline(canvas, 18, 2, 18, 8);
                drawPolyline(canvas, 15, 5, 21, 5);
                break;

            case "warning":
                // The triangle closes by returning to its apex at (12,3).
                drawPolyline(canvas, 12, 3, 22, 21, 2, 21, 12, 3);
                drawPolyline(canvas, 12, 9, 12, 14);
                canvas.drawCircle(12, 18, 0.6f, paint);
                break;

            case "qr":
                canvas.drawRect(3, 3, 9, 9, paint);
                canvas.drawRect(15, 3, 21, 9, paint);
                canvas.drawRect(3, 15, 9, 21, paint);
                drawPolyline(canvas, 15, 15, 21, 15, 21, 21, 18, 21, 18, 18, 15, 18);
                break;

            case "history":
                canvas.drawCircle(12, 12, 9, paint);
                drawPolyline(canvas, 12, 6, 12, 12, 16, 14);
                break;

            case "plan":
                canvas.drawCircle(12, 12, 9, paint);
                drawPolyline(canvas, 12, 3, 12, 12, 21, 12);
                break;

            case "notification":
                canvas.drawArc(6, 4, 18, 17, 180, 180, false, paint);
                drawPolyline(canvas, 6, 10, 6, 16, 3, 19, 21, 19, 18, 16, 18, 10);
                canvas.drawArc(9, 18, 15, 23, 0, 180, false, paint);
                break;

            case "keypad":
                // A 3 by 3 grid of dots at 5, 12 and 19 on both axes.
                for (int y : new int[]{5, 12, 19}) {
                    for (int x : new int[]{5, 12, 19}) {
                        canvas.drawCircle(x, y, 1.3f, paint);
                    }
                }
                break;

            case "home":
                drawPolyline(canvas, 3, 10, 12, 3, 21, 10);
                drawPolyline(canvas, 5, 9, 5, 21, 10, 21, 10, 15, 14, 15, 14, 21, 19, 21, 19, 9);
                break;

            default:
                // Any name not matched above draws this check mark, so a misspelled name still
                // shows an icon rather than nothing.
                drawPolyline(canvas, 5, 12, 10, 17, 20, 6);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // Paint.setAlpha replaces the alpha of the color set in the constructor, and
        // invalidateSelf asks the drawable's callback to redraw.
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only strokes are painted and the rest of the bounds stay
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Width and height both return size, matching the square bounds set in the constructor.
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }
}
