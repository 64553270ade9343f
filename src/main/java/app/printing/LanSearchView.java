/*
 * Shows an animated printer search: pulsing rings around a printer icon, a progress bar for the
 * elapsed share of the search session, and a line with the number of printers found. Redraws come
 * from pollRunnable, which postNextFrame queues with a delay, and onDraw calls postNextFrame again
 * at its end. The posted flag is set when a post is queued and blocks further posts until it is
 * cleared. Posting stops when the view is detached, hidden or the session is no longer alive, and
 * it resumes on attach or when the window becomes visible again.
 */
package app.printing;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import app.scan.QueueCleanupTask;
import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class LanSearchView extends View {
    /**
     * pollRunnable is a QueueCleanupTask built with 7 and this view; it is the one callback that
     * is posted and removed below.
     */
    public final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);public final RectF rect=new RectF();public final CandidateCache searchSession;public final String foundPrefix;public final String searchingText;public final QueueCleanupTask pollRunnable=new QueueCleanupTask(7,this);
    public int count;public boolean posted;
    public LanSearchView(MainActivity context,CandidateCache session){super(context);searchSession=session;foundPrefix=L10n.translate("Imprimante găsite: ");searchingText=L10n.translate("Caut imprimante…");setTag("lan-search-motion");setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);setCount(0);}
    /**
     * The delay is 32 ms when system animations are on and 250 ms otherwise, so reduced-motion
     * settings redraw about four times a second instead of about thirty.
     */
    public final void postNextFrame(){if(!posted&&isAttachedToWindow()&&isShown()&&getWindowVisibility()==VISIBLE&&searchSession!=null&&searchSession.isAlive(SystemClock.elapsedRealtime())){posted=true;postDelayed(pollRunnable,android.animation.ValueAnimator.areAnimatorsEnabled()?32:250);}}
    /**
     * Negative values clamp to 0. The content description matches the drawn text, so accessibility
     * services read the searching text at 0 and the found prefix plus the count otherwise.
     */
    public final void setCount(int value){count=Math.max(0,value);setContentDescription(count==0?searchingText:foundPrefix+count);invalidate();}
    // The activity's calls while the search runs and when it ends; the view draws the count and the search window.
    public final void setState(boolean searching,boolean networkReady,int value){setCount(value);}
    public final void showResult(boolean searching,boolean networkReady,int value){setCount(value);}
    @Override public final void onAttachedToWindow(){super.onAttachedToWindow();postNextFrame();}
    /**
     * The callback is removed and the flag cleared before detaching, so a later attach can post
     * again.
     */
    @Override public final void onDetachedFromWindow(){removeCallbacks(pollRunnable);posted=false;super.onDetachedFromWindow();}
    /**
     * progress is 1 minus remainingTtl over 20000, so 5000 ms remaining gives 0.75, and with no
     * session the bar is full. phase runs from 0 to 1 every 1800 ms, or holds at 0.35 when
     * animations are off so the rings stand still.
     */
    @Override public final void onDraw(Canvas canvas){super.onDraw(canvas);float density=getResources().getDisplayMetrics().density,cx=getWidth()/2f,cy=getHeight()*.4f;long now=SystemClock.elapsedRealtime();float progress=searchSession==null?1f:1f-searchSession.remainingTtl(now)/20000f;float phase=android.animation.ValueAnimator.areAnimatorsEnabled()?(now%1800)/1800f:.35f;
        // Three rings offset by a third of a cycle each grow from 36 to 76 dp as alpha falls from
        // 38 to 0; at p = 0.5 a ring has a radius of 56 dp and an alpha of 19.
        paint.setStyle(Paint.Style.FILL);for(int i=0;i<3;i++){float p=(phase+i/3f)%1f;paint.setColor(Color.argb((int)(38*(1f-p)),0,151,163));canvas.drawCircle(cx,cy,(36+40*p)*density,paint);}
        float lift=android.animation.ValueAnimator.areAnimatorsEnabled()?(float)Math.sin(phase*Math.PI*2)*2f*density:0f;
        paint.setStyle(Paint.Style.FILL);paint.setColor(Color.rgb(229,248,248));canvas.drawCircle(cx,cy,29*density,paint);
        // The sheet is filled white, then outlined in teal, and the style goes back to FILL so the
        // printer body below is filled in the same teal.
        rect.set(cx-15*density,cy-23*density+lift,cx+15*density,cy+10*density+lift);paint.setColor(Color.WHITE);canvas.drawRoundRect(rect,3*density,3*density,paint);paint.setColor(Color.rgb(0,139,152));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(2*density);canvas.drawRoundRect(rect,3*density,3*density,paint);paint.setStyle(Paint.Style.FILL);
        rect.set(cx-23*density,cy-8*density,cx+23*density,cy+17*density);canvas.drawRoundRect(rect,6*density,6*density,paint);paint.setColor(Color.WHITE);rect.set(cx-13*density,cy+7*density,cx+13*density,cy+27*density);canvas.drawRoundRect(rect,2*density,2*density,paint);paint.setColor(Color.rgb(0,139,152));paint.setStrokeWidth(1.5f*density);canvas.drawLine(cx-8*density,cy+14*density,cx+8*density,cy+14*density,paint);canvas.drawLine(cx-8*density,cy+20*density,cx+5*density,cy+20*density,paint);
        // Progress is clamped to the range 0 to 1 before it sizes the fill, so an expired or
        // overlong session cannot overrun the track.
        float left=24*density,right=getWidth()-24*density,y=getHeight()-22*density;rect.set(left,y,right,y+4*density);paint.setColor(Color.rgb(218,240,241));canvas.drawRoundRect(rect,2*density,2*density,paint);rect.right=left+Math.max(0f,Math.min(1f,progress))*(right-left);paint.setColor(Color.rgb(0,151,163));canvas.drawRoundRect(rect,2*density,2*density,paint);
        paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(13*getResources().getDisplayMetrics().scaledDensity);paint.setColor(Color.rgb(37,77,89));canvas.drawText(count==0?searchingText:foundPrefix+count,cx,getHeight()-37*density,paint);postNextFrame();}
    /**
     * When the window is hidden, the queued redraw is cancelled and the flag cleared; showing the
     * window queues a new one.
     */
    @Override public final void onWindowVisibilityChanged(int visibility){super.onWindowVisibilityChanged(visibility);if(visibility==VISIBLE)postNextFrame();else{removeCallbacks(pollRunnable);posted=false;}}
}
