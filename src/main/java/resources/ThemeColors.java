/*
 * Exposes a color resource id, which callers resolve with getColor before use.
 */
package resources;

import com.jalriro.tikcap.R;

public final class ThemeColors {
    public static final int primaryColor = R.color.primaryColor;
}
