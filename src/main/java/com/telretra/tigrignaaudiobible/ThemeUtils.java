package com.telretra.tigrignaaudiobible;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colours from the app theme and from the toolbar theme it names (R.attr.toolbar_theme).
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    // The style a theme attribute refers to, or 0 when the theme does not set it.
    public static int resolveToolbarTheme(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    // A theme holding only the given style, to read its colours with the getters below.
    public static Resources.Theme getThemeData(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    // The theme's primary text colour (titles and icons on the toolbar); white if it sets none.
    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    // The theme's secondary text colour; primaryColor if it sets none.
    public static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        return getColor(theme, android.R.attr.textColorSecondary, primaryColor);
    }

    // A colour attribute of the context's own theme; 0 if it is not set.
    public static int getThemeColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
