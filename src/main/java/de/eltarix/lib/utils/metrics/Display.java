/*
 * Works out display facts for an activity. getSize reads the maximum window bounds on API 30 and
 * later, and the default display metrics before that. getAspectRatio turns that size into a
 * long-side-to-short-side ratio, and isTablet combines that ratio with the screen-size class that
 * isLarge reads from the configuration.
 */
package de.eltarix.lib.utils.metrics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 Display specific utility functions.
 */
public final class Display
{
    public static final Display INSTANCE = new Display();

    private Display() {}

    public final float getAspectRatio(Activity activity)
    {
        Point size = getSize(activity);
        // Example: 1080x2400 in portrait gives 2400/1080 ≈ 2.22, while 2400x1080 in landscape
        // gives 0.45, which is inverted to 2.22, so the result is at least 1 whatever the
        // orientation.
        float ratio = (float)size.y / size.x;
        return ratio < 1.0f ? (1.0f / ratio) : ratio;
    }


    public final Point getSize(Activity activity)
    {
        Point displaySize = new Point();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
            displaySize.x = bounds.width();
            displaySize.y = bounds.height();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            //noinspection deprecation
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            displaySize.x = displayMetrics.widthPixels;
            displaySize.y = displayMetrics.heightPixels;
        }
        return displaySize;
    }


    public final boolean isLarge(Context actCtx)
    {
        // The mask keeps only the size-class bits, and the >= test also accepts the xlarge class.
        return (actCtx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }


    public final boolean isTablet(Activity activity) {
        // Example: 1536x2048 gives 1.33 and passes, while 1600x2560 gives 1.6 and fails even on a
        // large screen.
        return getAspectRatio(activity) <= 1.4f  && isLarge(activity.getBaseContext());
    }


    public final boolean isXLarge(Context actCtx) {
        return (actCtx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
