package did.chicapps.littlemix;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayHelper
{
    private DisplayHelper()
    {
    }

    // The width, in pixels, that a requested span count is meant for: the display's width in portrait
    public static int getBaseWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    // True when the display is wider than the base width, so that a grid fits more columns
    public static boolean hasAdaptiveColumns(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels > getBaseWidth(context);
    }
}
