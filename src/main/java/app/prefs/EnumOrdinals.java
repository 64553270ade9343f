package app.prefs;

/** Enum-like int codes start at 1; their ordinals start at 0. */
public final class EnumOrdinals {
    public static int ordinal(int code) {
        return code - 1;
    }
}
