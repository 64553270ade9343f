package app.printing;

import java.util.regex.Pattern;

/** The 12-character code that the Windows app shows for manual pairing. */
public final class CodePatterns {
    public static final Pattern pattern = Pattern.compile("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{12}");
}
