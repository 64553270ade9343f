/*
 * Shows a bitmap scaled to fit with a 15 dp margin on each side, draws a closed four-corner
 * outline with round handles over it, and lets the user drag each corner. Corners are stored as
 * fractions of the drawn bitmap, so onDraw writes the bounds rectangle and onTouchEvent reads it
 * to turn touches into those fractions. Touch input does nothing until a first draw has filled the
 * bounds. The view recycles its bitmap when it leaves the window.
 */
package app.printing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import ro.solvador.print.L10n;
import ro.solvador.print.PrintStudioActivity;

public final class PerspectiveCropView extends View {
    public Bitmap bitmap;
    public final RectF bounds;
    // Corner positions as x,y pairs relative to the drawn bitmap (0..1).
    public float[] corners;
    public final PrintStudioActivity activity;
    public final Paint file;
    /**
     * Index 0 to 3 of the corner being dragged, or -1 when none is held.
     */
    public int selectedCorner;

    public PerspectiveCropView(PrintStudioActivity activity, final Bitmap bitmap, float[] corners) {
        super(activity);
        this.selectedCorner = -1;
        this.bounds = new RectF();
        this.file = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.activity = activity;
        this.bitmap = bitmap;
        // The array is cloned so that edits here never change the caller's array.
        this.corners = (float[]) corners.clone();
        setContentDescription(L10n.translate("Mută cele patru colțuri pe marginile documentului."));
        // Layer type 1 is LAYER_TYPE_SOFTWARE, so the view draws in a software layer.
        this.setLayerType(1, null);
    }

    @Override
    public final void onDetachedFromWindow() {
        // The view owns the bitmap: it is recycled and set to null, so a later onDraw draws
        // nothing and touches act on stale bounds.
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            bitmap.recycle();
            this.bitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        final int width;
        float scale;
        float dst;
        float dst2;
        float dst3;
        float dst4;
        float left;
        float width2;
        float height;
        float top;
        int corner;
        super.onDraw(canvas);
        if (this.bitmap != null) {
            width =  super.getWidth();
            // The smaller ratio fits both sides within the view less 30 dp. For a 1080x1920 view
            // at density 3 (90 px) and a 2000x3000 bitmap, scale is min(990/2000, 1830/3000) =
            // 0.495.
            scale = Math.min((float) (width - LocalIntakeUtils.dpToPx(this.activity, 30.0f)) / this.bitmap.getWidth(), (float) ( super.getHeight() - LocalIntakeUtils.dpToPx(this.activity, 30.0f)) / this.bitmap.getHeight());
            dst = ( bitmap.getWidth() * scale);
            dst2 = ( bitmap.getHeight() * scale);
            dst3 = (( super.getWidth() - dst) / 2.0f);
            dst4 = (( super.getHeight() - dst2) / 2.0f);
            // Centres the scaled image: in that example it is 990x1485 with left (1080-990)/2 = 45
            // and top (1920-1485)/2 = 217.5; right equals left plus the drawn width.
            this.bounds.set(dst3, dst4, ( super.getWidth() + dst) / 2.0f,  (super.getHeight() + dst2) / 2.0f);
            canvas.drawBitmap(this.bitmap, null, this.bounds, this.file);
            this.file.setColor(0xffff7a18);
            this.file.setStyle( Paint.Style.STROKE);
            this.file.setStrokeWidth(LocalIntakeUtils.dpToPx(this.activity, 3.0f));
            Path path = new Path();
            corner = 0;
            // Corners are joined in index order 0 to 3 and then closed, so the stored order
            // decides the shape of the outline.
            while (corner < 4) {
                left = this.bounds.left;
                width2 = (this.bounds.width() * this.corners[corner * 2]);
                height = (this.bounds.top);
                top = (this.bounds.height() * this.corners[corner * 2 + 1]);
                if (corner == 0) {
                    path.moveTo((left + width2), (height + top));
                } else {
                    path.lineTo((left + width2), (height + top));
                }
                corner++;
            }
            path.close();
            canvas.drawPath(path, this.file);
            this.file.setStyle( Paint.Style.FILL);
            corner = 0;
            while (true) {
                if (corner >= 4) {
                    break;
                } else {
                    // Handles use the same paint, now set to fill, with a 10 dp radius at the same
                    // mapped points as the outline.
                    canvas.drawCircle((this.bounds.left + (this.bounds.width() * this.corners[corner * 2])), (this.bounds.top + (this.bounds.height() * this.corners[corner * 2 + 1])), LocalIntakeUtils.dpToPx(this.activity, 10.0f), this.file);
                    corner++;
                }
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        int actionMasked;
        // Bounds stay empty until the first draw, so earlier touches are not consumed.
        if (!bounds.isEmpty()) {
            float left, top, right;
            left = motionEvent.getX();
            top = motionEvent.getY();
            // Converts the touch to bitmap fractions; values may fall outside 0..1 when the touch
            // is outside the image.
            left = (left - bounds.left) / bounds.width();
            top = (top - bounds.top);
            top /= bounds.height() ;
            actionMasked = motionEvent.getActionMasked();
            if (actionMasked == MotionEvent.ACTION_DOWN) {
                // Pick the nearest corner; ignore touches too far from any corner.
                 right = Float.MAX_VALUE;
                for (int corner = 0;  corner < 4; corner++) {
                    // Distance is measured in pixels by scaling each fraction difference back by
                    // the bounds size. With 990 px width, a corner at x 0.10 and a touch at x 0.12
                    // are 19.8 px apart.
                    float hypot = (float) Math.hypot((bounds.width() * (corners[corner * 2] - left)),
                            (bounds.height() * (corners[corner * 2 + 1] - top)));
                    if (hypot < right) {
                        this.selectedCorner = corner;
                        right = hypot;
                    }
                }
                // A touch more than 60 dp (180 px at density 3) from every corner is declined, so
                // this gesture's later events go elsewhere.
                if ( right > LocalIntakeUtils.dpToPx(this.activity, 60.0f)) {
                    this.selectedCorner = -1;
                    return false;
                }
                // Keeps parents such as a scroll container from taking over the drag.
                super.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }else if (actionMasked == MotionEvent.ACTION_MOVE) {
                int selectedCorner = this.selectedCorner;
                if (selectedCorner >= 0) {
                    // The candidate change is built on a copy and applied only if isValidQuad
                    // accepts it; otherwise the corner stays put, though the view is still
                    // redrawn.
                    float[] aFloat = corners.clone();
                    aFloat[selectedCorner * 2] = Math.max(0.0f, Math.min(1.0f, left));
                    aFloat[this.selectedCorner * 2 + 1] = Math.max(0.0f, Math.min(1.0f, top));
                    if (LocalIntakeUtils.isValidQuad(aFloat)) {
                        this.corners = aFloat;
                    }
                     this.invalidate();
                    return true;
                }
            }
            actionMasked = motionEvent.getActionMasked();
            if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                // Ending or cancelling the gesture releases the corner and the parent, then
                // reports a click for accessibility.
                selectedCorner = -1;
                  this.getParent().requestDisallowInterceptTouchEvent(false);
                super.performClick();
                return true;
            }
            // Other events, such as extra pointers, are consumed while a corner is held.
            if (selectedCorner >= 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }
}
