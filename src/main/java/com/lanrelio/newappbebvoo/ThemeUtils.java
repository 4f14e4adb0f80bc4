/*
 * Resolves a context's theme attributes to resource ids, colours or alpha-adjusted colours. Each
 * has a fixed fallback for when the theme does not define the attribute.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource the attribute points at in the context's theme, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed; an attribute holding a literal
        // value rather than a resource also gives resourceId 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** The context styled with the given theme overlay. */
    public static Context themedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The colour at the theme's disabled alpha, as a quieter companion to it. */
    public static int adjustColor(Context context, int color) {
        TypedValue value = new TypedValue();
        // Falls back to half alpha when the theme has no disabledAlpha. For example, an opaque
        // alpha of 255 at 0.5 gives 128.
        float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // An attribute that points at a colour resource or a colour state list yields that
        // resource's default colour; a literal colour is read straight from data.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }
}
