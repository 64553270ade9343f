/*
 * When a player finishes, resets the owning PrintDemoView's playback, but only if that player is
 * still its current one.
 */
package app.printing;

import android.media.MediaPlayer;

public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener{public final PrintDemoView owner;public PlayerCompletionListener(PrintDemoView owner){this.owner=owner;}@Override public final void onCompletion(MediaPlayer completed){if(owner.player==completed)owner.resetPlayback();}}
