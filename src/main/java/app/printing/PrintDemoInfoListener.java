package app.printing;

import android.media.MediaPlayer;

/** When the current player renders its first frame, the video replaces the poster. */
public final class PrintDemoInfoListener implements MediaPlayer.OnInfoListener {
    public final PrintDemoView owner;

    public PrintDemoInfoListener(PrintDemoView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        if (owner.player == player && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            owner.textureView.setAlpha(1f);
            owner.posterView.setAlpha(0f);
        }
        return false;
    }
}
