/*
 * Rounded card that plays a muted, non-looping demo video on a TextureView over a poster image,
 * with a replay button in the top corner. Playback starts through schedulePlay, which posts
 * startTask. startPlayback then checks attachment, visibility, on-screen size and animation
 * settings before building a MediaPlayer that renders into a Surface made from the texture.
 * Attach, window visibility and surface availability feed into schedulePlay, while detach and
 * surface destruction call releasePlayer, which puts the poster back in front. PlaybackState
 * carries the wanted, requested, ended and position values across player instances.
 */
package app.printing;

import android.animation.ValueAnimator;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.R;

public final class PrintDemoView extends FrameLayout implements TextureView.SurfaceTextureListener {
    /**
     * Delay before playTask runs after prepareAsync. releasePlayer removes the pending task, so it
     * fires only while that player has not been released.
     */
    private static final int PLAYBACK_FALLBACK_MS = 5_000;
    public final TextureView textureView;
    public final ImageView posterView;
    public final Button replayButton;
    public final FrameLayout container;
    public final PlaybackState playback = new PlaybackState();
    public final MotionSettings motion = new MotionSettings();
    public final Rect visibleRect = new Rect();
    /**
     * Both tasks share one class, selected by the second argument. startTask is posted by
     * schedulePlay and playTask by startPlayback.
     */
    public final PrintDemoTask startTask = new PrintDemoTask(this, 0);
    public final PrintDemoTask playTask = new PrintDemoTask(this, 1);
    public final PrintDemoScrollListener scrollListener = new PrintDemoScrollListener(this);
    public final ShowOnLayoutListener layoutListener = new ShowOnLayoutListener(this);
    /**
     * Registered only while attached and tracked by receiverRegistered, so unregisterListeners
     * does not unregister it twice.
     */
    public final StateBroadcastReceiver powerReceiver = new StateBroadcastReceiver(0, this);
    public MediaPlayer player;
    public Surface surface;
    public ViewTreeObserver observer;
    /**
     * visible holds the state requested through setShown, separate from the view's own visibility.
     * prepared is reset for each new player. Once released is true, most entry points return
     * early.
     */
    public boolean visible;
    public boolean prepared;
    public boolean released;
    public boolean receiverRegistered;

    public PrintDemoView(MainActivity activity) {
        super(activity);
        // Clipping to the outline applies the background's 20dp rounded corners to the video and
        // the poster too.
        setClipToOutline(true);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(242, 248, 250));
        background.setCornerRadius(dp(20));
        background.setStroke(dp(1), Color.rgb(228, 238, 242));
        setBackground(background);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        container = new FrameLayout(activity);
        container.setContentDescription(L10n.translate("Cum funcționează: documentul pleacă din telefon, trece prin internet și server, ajunge la calculator și este imprimat. Animație demonstrativă, nu starea unei imprimări."));
        container.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));

        textureView = new TextureView(activity);
        textureView.setOpaque(false);
        // While the texture is transparent the poster behind it shows through; releasePlayer sets
        // these same alphas back.
        textureView.setAlpha(0);
        textureView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        textureView.setSurfaceTextureListener(this);
        container.addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        posterView = new ImageView(activity);
        posterView.setImageResource(R.drawable.iqr_print_demo_poster);
        posterView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        posterView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        container.addView(posterView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        replayButton = new Button(activity);
        replayButton.setText("↻");
        replayButton.setTextSize(23);
        replayButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        replayButton.setTextColor(Color.rgb(4, 130, 143));
        replayButton.setPadding(0, 0, 0, 0);
        replayButton.setMinimumWidth(0);
        replayButton.setMinWidth(0);
        replayButton.setMinimumHeight(0);
        replayButton.setMinHeight(0);
        replayButton.setContentDescription(L10n.translate("Redă din nou animația despre imprimare"));
        replayButton.setTooltipText(L10n.translate("Redă animația"));
        GradientDrawable replayBackground = new GradientDrawable();
        replayBackground.setShape(GradientDrawable.OVAL);
        replayBackground.setColor(0xefffffff);
        replayBackground.setStroke(dp(1), 0xffe4eef2);
        replayButton.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x220499a4), replayBackground, null));
        // 48dp square target anchored top-right with a 5dp inset. It is placed on the card itself,
        // not inside the 16:9 container.
        LayoutParams replayParams = new LayoutParams(dp(48), dp(48), Gravity.END | Gravity.TOP);
        replayParams.topMargin = dp(5);
        replayParams.rightMargin = dp(5);
        addView(replayButton, replayParams);
        replayButton.setOnClickListener(new ActionClickListener2(5, this));
        // Sets the initial button state from the fresh PlaybackState, whose flags all start false.
        updateReplayButton();
    }

    public final int dp(float value) {
        // Converts dp to pixels rounded to the nearest pixel; at density 2.75, dp(20) gives 55.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void setShown(boolean shown) {
        // Repeating the current state does nothing, so only real transitions release or schedule
        // the player.
        if (released || visible == shown) return;
        visible = shown;
        if (!shown) {
            // Hiding mid-play clears requested, so the next show starts a fresh request from
            // position 0. When paused, requested stays set, which stops startPlayback from
            // re-arming wanted on the next show.
            if (playback.wanted && !playback.paused) {
                playback.requested = false;
            }
            playback.wanted = false;
            playback.positionMs = 0;
            // Passing false discards the position instead of remembering it, matching the reset
            // just above.
            releasePlayer(false);
            updateReplayButton();
        }
        else {
            schedulePlay();
        }
    }

    public final void schedulePlay() {
        // Removing first keeps at most one start pending, however many events arrive together.
        removeCallbacks(startTask);
        if (!released && isAttachedToWindow()) post(startTask);
    }

    public final boolean canPlay() {
        // Rechecked just before creating a player and after seeking, because visibility and
        // settings can change while preparation runs asynchronously.
        return !released && visible && isAttachedToWindow() && isVisibleEnough()
                && animationsEnabled();
    }

    public final void resetPlayback() {
        playback.wanted = false;
        playback.positionMs = 0;
        releasePlayer(false);
        updateReplayButton();
    }

    public final void updateReplayButton() {
        if (replayButton == null) return;
        // Hidden while playback is active or when animations are off, and disabled while active.
        // With animations off and nothing active it stays enabled but invisible.
        replayButton.setVisibility(!released && !playback.isActive() && animationsEnabled()
                ? VISIBLE : INVISIBLE);
        replayButton.setEnabled(!released && !playback.isActive());
    }

    public final boolean animationsEnabled() {
        PowerManager manager = (PowerManager) getContext().getSystemService(android.content.Context.POWER_SERVICE);
        // An animator duration scale of zero or power-save mode both count as disabled. A missing
        // PowerManager is treated as no power saving.
        return ValueAnimator.areAnimatorsEnabled() && (manager == null || !manager.isPowerSaveMode());
    }

    public final boolean isVisibleEnough() {
        // getGlobalVisibleRect returns false when no part of the view is on screen.
        if (!isShown() || getWindowVisibility() != VISIBLE
                || !getGlobalVisibleRect(visibleRect)) return false;
        // Both sides must reach 24dp. At density 2, a 200x40 pixel strip fails because 40 is under
        // 48.
        return visibleRect.width() >= dp(24) && visibleRect.height() >= dp(24);
    }

    public final void startPlayback() {
        if (released) {
            return;
        }
        if (!isAttachedToWindow()) {
            releasePlayer(true);
            return;
        }
        if (!visible || !animationsEnabled()) {
            resetPlayback();
            return;
        }
        // Zero size returns without resetting, which leaves the request intact for a later call
        // once layout gives the view a size.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (!isVisibleEnough()) {
            resetPlayback();
            return;
        }
        // A new request from position 0 begins only once per cycle; an ended or already requested
        // playback keeps its state.
        if (!playback.ended && !playback.requested) {
            playback.requested = true;
            playback.wanted = true;
            playback.positionMs = 0;
        }
        updateReplayButton();
        boolean visibleRequested = visible;
        // Only one player exists at a time. Without an available texture the start waits for
        // onSurfaceTextureAvailable, which calls schedulePlay again.
        if (playback.ended || !playback.wanted || !visibleRequested
                || !isAttachedToWindow() || player != null || !textureView.isAvailable())
            return;
        SurfaceTexture texture = textureView.getSurfaceTexture();
        if (texture == null || !canPlay() || !playback.isActive()) {
            return;
        }
        // The descriptor is closed when the block ends; MediaPlayer does not need it open after
        // setDataSource returns.
        try (AssetFileDescriptor descriptor = getResources().openRawResourceFd(R.raw.demo_print_poster)) {
            if (descriptor == null) {
                resetPlayback();
                return;
            }
            MediaPlayer next = new MediaPlayer();
            // player is set before configuration, so if any later call fails, resetPlayback
            // releases this half-built player and its surface.
            player = next;
            prepared = false;
            surface = new Surface(texture);
            next.setSurface(surface);
            next.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            next.setVolume(0f, 0f);
            next.setLooping(false);
            next.setOnPreparedListener(new PrListener(this));
            // Seek completion leads to start only through startAfterSeek, which rechecks state
            // first.
            next.setOnSeekCompleteListener(this::startAfterSeek);
            next.setOnInfoListener(new PrintDemoInfoListener(this));
            next.setOnCompletionListener(new PlayerCompletionListener(this));
            next.setOnErrorListener(new PlayerErrorListener(this));
            next.prepareAsync();
            postDelayed(playTask, PLAYBACK_FALLBACK_MS);
        } catch (Exception ex) {
            resetPlayback();
        }
    }

    public final void startAfterSeek(MediaPlayer mediaPlayer) {
        // Ignores callbacks from a player that has already been replaced or released.
        if (player != mediaPlayer) {
            return;
        }
        if (!canPlay() || !playback.isActive()) {
            resetPlayback();
            return;
        }
        try {
            // MediaPlayer throws IllegalStateException, a RuntimeException, when start is called
            // in a wrong state; that falls back to the poster.
            mediaPlayer.start();
        } catch (RuntimeException ex) {
            resetPlayback();
        }
    }

    public final void releasePlayer(boolean rememberPosition) {
        // Removing playTask first stops it from acting on the player being torn down.
        removeCallbacks(playTask);
        MediaPlayer current = player;
        player = null;
        if (current != null) {
            // The position is read only from a prepared player and kept only while playback is
            // still wanted and not ended. Math.max keeps the furthest point, so a position of 1200
            // against a stored 3000 leaves 3000.
            if (rememberPosition && prepared) {
                try {
                    int position = current.getCurrentPosition();
                    if (playback.wanted && !playback.ended) {
                        playback.positionMs = Math.max(playback.positionMs, position);
                    }
                } catch (RuntimeException ignored) {
                }
            }
            // Listeners are cleared before release, so callbacks from this player no longer reach
            // the view.
            current.setOnPreparedListener(null);
            current.setOnSeekCompleteListener(null);
            current.setOnInfoListener(null);
            current.setOnCompletionListener(null);
            current.setOnErrorListener(null);
            current.release();
        }
        prepared = false;
        // The Surface is released separately because this view created it, not the player.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        textureView.setAlpha(0f);
        posterView.setAlpha(1f);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (released) return;
        // The observer is kept so unregisterListeners removes listeners from the same instance
        // they were added to.
        observer = getViewTreeObserver();
        observer.addOnScrollChangedListener(scrollListener);
        observer.addOnGlobalLayoutListener(layoutListener);
        try {
            IntentFilter filter = new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, which limits it
            // to system and same-app broadcasts. Older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                getContext().registerReceiver(powerReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(powerReceiver, filter);
            }
            receiverRegistered = true;
        } catch (RuntimeException ex) {
            // Power-save updates are optional; playback still works without them.
        }
        schedulePlay();
    }

    @Override
    public final void onDetachedFromWindow() {
        // A pending start is dropped before teardown so it cannot run against a detached view, and
        // releasePlayer(true) keeps the position reached.
        removeCallbacks(startTask);
        unregisterListeners();
        releasePlayer(true);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // The null check ignores calls made before the constructor has assigned posterView.
        if (posterView == null) return;
        schedulePlay();
    }

    public final void unregisterListeners() {
        // Removing from a dead observer throws IllegalStateException, so only a live one is
        // touched; the reference is dropped either way.
        if (observer != null && observer.isAlive()) {
            observer.removeOnScrollChangedListener(scrollListener);
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
        observer = null;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and that case is ignored.
        if (receiverRegistered) {
            try {
                getContext().unregisterReceiver(powerReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiverRegistered = false;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 16:9 content, at most 160dp tall.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Worked case at density 2.75 and width 1080: dp(160)=440 and 1080*9/16=608, so 440 is
        // requested. If the parent accepts it, contentWidth is min(1080, round(782.2))=782, and
        // the container becomes 782x440, centred.
        int requestedHeight = Math.min(dp(160), Math.round(width * 9f / 16f));
        int height = resolveSize(requestedHeight, heightMeasureSpec);
        // Width is recomputed from the resolved height, so a parent that shortens the height still
        // yields a 16:9 container.
        int contentWidth = Math.min(width, Math.round(height * 16f / 9f));
        LayoutParams containerParams = (LayoutParams) container.getLayoutParams();
        containerParams.width = contentWidth;
        containerParams.height = Math.round(contentWidth * 9f / 16f);
        // The card itself takes the full width and the resolved height; only the inner container
        // keeps the 16:9 box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Covers the case where startPlayback ran before the texture existed and returned early.
        schedulePlay();
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releasePlayer(true);
        // Returning true lets the TextureView release the SurfaceTexture itself, once the player
        // and its Surface are gone.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

}
