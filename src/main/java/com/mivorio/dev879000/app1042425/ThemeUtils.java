package com.mivorio.dev879000.app1042425;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the context's theme gives the attribute, or -1 when it gives none. */
    public static int getAttributeColor(Context context, int attr) {
        // -1 is also opaque white (0xFFFFFFFF), so a theme colour of white cannot be told from
        // none.
        return getColor(context, attr, -1);
    }

    /** The resource the context's theme names in the attribute, or 0 when it names none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int id = a.getResourceId(0, 0);
        // The typed array must be recycled after reading, as it is here.
        a.recycle();
        return id;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // The theme is applied on top of the context's own.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour: the colour of active controls. */
    public static int getPrimaryColor(Context context) {
        return getAttributeColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour: the colour of controls that are off. */
    public static int getInactiveColor(Context context, int activeColor) {
        // Falls back to the active colour when the theme has no secondary text colour.
        return getColor(context, android.R.attr.textColorSecondary, activeColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
