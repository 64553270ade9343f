package compat;

import android.content.pm.ShortcutInfo;

/** API 29 parts of the share shortcut. */
public final class ShortcutCompat {
    /** A long-lived shortcut stays available to the system share sheet after it leaves the launcher. */
    public static void applyApi29(ShortcutInfo.Builder builder) {
        builder.setLongLived(true);
    }
}
