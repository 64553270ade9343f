package app.printing;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Holds static color and typeface constants: dark blue primary, teal accent, slate-gray muted and
 * pale surface colors, plus medium and regular sans-serif fonts.
 */
public abstract class StudioTheme {
    public static final int colorPrimary = Color.rgb(20, 46, 64), colorAccent = Color.rgb(4, 153, 164), colorMuted = Color.rgb(100, 116, 139), colorSurface = Color.rgb(232, 241, 244);
    public static final Typeface fontMedium = Typeface.create("sans-serif-medium", Typeface.NORMAL), fontRegular = Typeface.create("sans-serif", Typeface.NORMAL);
}
