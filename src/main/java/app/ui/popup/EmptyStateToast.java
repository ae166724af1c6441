package app.ui.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalveno.bylapps.R;

import app.config.AppConfig;

/**
 * Shows centered and bottom empty-state toasts through one shared static Toast, so each show
 * replaces settings the previous call left on it.
 */
public class EmptyStateToast {

    private static Toast toast;
    private static View comingSoonView;

    private static void ensureToast(Context context) {
        if (toast == null) {
            // Created once from the first context passed and reused by every later call, whatever
            // context those calls pass.
            toast = new Toast(context);
        }
    }

    private static void ensureComingSoonView(Context context) {
        if (comingSoonView == null) {
            // Inflated once and cached, unlike the no-content view, which is rebuilt on every
            // call.
            comingSoonView = View.inflate(context, R.layout.coming_soon_layout, null);
        }
    }

    public static void showComingSoon(Context context) {
        ensureComingSoonView(context);
        ensureToast(context);

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(comingSoonView);
        toast.show();
    }

    public static void showNoContent(Context context) {
        ensureToast(context);

        // Gravity and offset are set again on each call because the shared toast may still be
        // centered from showComingSoon.
        toast.setGravity(Gravity.BOTTOM, 0,
                context.getResources().getDimensionPixelSize(R.dimen.d_170dp));
        toast.setDuration(Toast.LENGTH_SHORT);

        View noContentView = View.inflate(context, R.layout.no_content_layout, null);
        ImageView nocontentImageView = (ImageView) noContentView.findViewById(R.id.image);

        int imgId;

        if (!AppConfig.getInstance().isNoMore()){
            imgId = R.drawable.no_content;
        }else {
            imgId = R.drawable.newui_nomore;
        }

        nocontentImageView.setImageResource(imgId);

        toast.setView(noContentView);
        toast.show();
    }

}
