/*
 * Custom view that paints a printer icon from filled shapes in a fixed back-to-front order:
 * background disc, offset shadow, body in the theme's primary colour, a white sheet at the top, an
 * accent dot, a dark slot and a white sheet below it. It keeps no state beyond one reused Paint
 * and is hidden from accessibility.
 */
package app.printing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import ro.solvador.print.MainActivity;

/** Printer icon, drawn on a 100x100 grid scaled to the view size. */
public final class PrinterIconView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PrinterIconView(MainActivity activity) {
        super(activity);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore keep the scale from affecting anything drawn on the canvas after this
        // view.
        canvas.save();
        // X and Y scale separately. A 200x100 view maps the grid to 2 px per unit across and 1
        // down, so the disc becomes an ellipse.
        canvas.scale(getWidth() / 100f, getHeight() / 100f);
        paint.setColor(0xffe9f7f8);
        canvas.drawCircle(50, 50, 49, paint);
        paint.setColor(0xffd1e4e9);
        // Lies 2 to 4 units right of and below the body drawn next, so its edge shows as a shadow.
        canvas.drawRoundRect(17, 36, 84, 78, 10, 10, paint);
        paint.setColor(StudioTheme.colorPrimary);
        canvas.drawRoundRect(15, 33, 82, 74, 9, 9, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(29, 15, 69, 41, 3, 3, paint);
        paint.setColor(0xffdceaed);
        canvas.drawRect(36, 22, 62, 25, paint);
        canvas.drawRect(36, 29, 57, 32, paint);
        paint.setColor(StudioTheme.colorAccent);
        canvas.drawCircle(73, 44, 3, paint);
        paint.setColor(0xff0c2435);
        canvas.drawRoundRect(26, 53, 72, 65, 3, 3, paint);
        paint.setColor(Color.WHITE);
        // Drawn after the slot so the lower sheet overlaps it.
        canvas.drawRoundRect(30, 58, 68, 86, 3, 3, paint);
        paint.setColor(0xffb8d1d8);
        canvas.drawRect(37, 66, 60, 69, paint);
        canvas.drawRect(37, 73, 57, 76, paint);
        canvas.restore();
    }
}
