package common.app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.zalveno.appbase.app.AppManager;
import com.zalveno.qdguanghan.player.PlayInfoFactory;

import app.core.data.net.api.model.content.ContentItem;
import app.intent.IntentLauncher;
import support.common.utils.PackageUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Focus animations, poster bitmaps, and starting apps and the player from pages and web pages.
 */
public class AnimationFactory {
    private static final String TAG = "AnimationFactory";

    /**
     * Scales about the view's centre.
     */
    public static Animation createScaleAnimation(float fromX, float toX, float fromY, float toY, long duration) {
        ScaleAnimation animation = new ScaleAnimation(fromX, toX, fromY, toY,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        return animation;
    }

    /**
     * Closing an activity fades it out.
     */
    public static void applyExitAnimation(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Scales the bitmap to width x height. An opaque bitmap is then JPEG-compressed at the given
     * quality (0-100) and decoded again; one with transparency keeps the scaled pixels.
     */
    public static Bitmap compressBitmap(Bitmap bitmap, int width, int height, int quality) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled.hasAlpha()) {
            return scaled;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            return scaled;
        }
        byte[] data = out.toByteArray();
        Bitmap compressed = BitmapFactory.decodeByteArray(data, 0, data.length);
        return compressed != null ? compressed : scaled;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return PackageUtils.isInstalled(context, packageName);
    }

    public static boolean openApp(Context context, String packageName) {
        return AppManager.startApp(context, packageName);
    }

    /**
     * A web page's request to open an app: an installed package name opens that app, anything
     * else is read as an intent URI ("intent:..." or a plain URI to view).
     */
    public static boolean startApp(Context context, String uri) {
        if (isAppInstalled(context, uri)) {
            return AppManager.startApp(context, uri);
        }
        try {
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            return start(context, intent);
        } catch (Exception e) {
            Log.w(TAG, "startApp() cannot open " + uri + ": " + e);
            return false;
        }
    }

    /**
     * A web page's request to play content by id: the player loads the content itself. from
     * names the calling page and is not passed on.
     */
    public static void openPlayer(Context context, String type, String title, String contentId, String from) {
        Intent intent = PlayInfoFactory.getInstance().buildIntent(context, contentId, title,
                ContentItem.ContentType.fromName(type), 0, 0, 0, "", "", "");
        start(context, intent);
    }

    /**
     * Plays the given play data in the player (its URL player, through IntentLauncher). Used
     * when the play data could not be started as an intent by itself.
     */
    public static boolean play(Context context, String contentId, String contentType, String title, String playUrl) {
        try {
            JSONObject playInfo = new JSONObject();
            playInfo.put("contentId", contentId);
            playInfo.put("contentType", contentType);
            playInfo.put("contentTitle", title);
            playInfo.put("playUrl", playUrl);
            JSONObject extra = new JSONObject();
            extra.put("key_name", "playInfo");
            extra.put("key_value", playInfo.toString());
            JSONObject launch = new JSONObject();
            launch.put("start_type", "start_activity");
            launch.put("action_name", "com.zalveno.action.player");
            launch.put("extras", new JSONArray().put(extra));
            return IntentLauncher.startFromJson(context, launch.toString());
        } catch (JSONException e) {
            Log.w(TAG, "play() " + e);
            return false;
        }
    }

    private static boolean start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity for " + intent);
            return false;
        }
    }
}
