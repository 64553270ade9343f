/*
 * On a player error, resets the owner's playback if that player is still current, and returns true
 * so no completion callback follows.
 */
package app.printing;

import android.media.MediaPlayer;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener{public final PrintDemoView owner;public PlayerErrorListener(PrintDemoView owner){this.owner=owner;}@Override public final boolean onError(MediaPlayer failed,int what,int extra){if(owner.player==failed)owner.resetPlayback();return true;}}
