/*
 * Starts or resumes demo video playback once the current MediaPlayer is prepared, and resets
 * playback when it is no longer wanted.
 */
package app.printing;

import android.media.MediaPlayer;

public final class PrListener implements MediaPlayer.OnPreparedListener {
    public final PrintDemoView videoView;

    public PrListener(PrintDemoView view) {
        this.videoView = view;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        var playback = videoView.playback;
        if (videoView.player != mp) return; // Ignoră un player care nu mai este cel curent.
        videoView.removeCallbacks(videoView.playTask);
        videoView.prepared = true;
        if (!videoView.canPlay() || !playback.isActive()) {
            videoView.resetPlayback();
            return;
        }
        // A saved position is restored with a seek first; otherwise playback starts right away
        // through startAfterSeek.
        if (playback.positionMs > 0) {
            mp.seekTo(playback.positionMs, MediaPlayer.SEEK_CLOSEST);
        } else videoView.startAfterSeek(mp);
    }
}
