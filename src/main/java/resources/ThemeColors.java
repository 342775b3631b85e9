package resources;

public final class ThemeColors {
    /**
     * Passed to Context.getColor as a color resource id, not as a color value.
     */
    public static final int primaryColor = 2131100260;
}
