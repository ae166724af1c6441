package core.base.ui.util;

import android.content.Context;

public class DisplayUtil {
    /**
     * The pixel size of dp density-independent pixels on this screen, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
