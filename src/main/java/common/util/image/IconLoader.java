package common.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import lib.core.protocol.cache.RequestManager;

/**
 * Sets small icons (e.g. weather) on image views, from a URL or from the app's drawables by
 * name.
 */
public class IconLoader {

    /**
     * Loads the URL into the view; if that fails, the drawable named iconName is shown instead.
     */
    public static void loadIconFromUrl(final ImageView view, final String iconName, String url) {
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadLocalIcon(view, iconName);
            }
        });
        RequestManager.getInstance().getRequestQueue(view.getContext()).add(request);
    }

    /**
     * Shows the drawable of that name; the view is left as it is when the app has none.
     */
    public static void loadLocalIcon(ImageView view, String iconName) {
        if (iconName == null || iconName.length() == 0) {
            return;
        }
        Context context = view.getContext();
        int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (id != 0) {
            view.setImageResource(id);
        }
    }
}
