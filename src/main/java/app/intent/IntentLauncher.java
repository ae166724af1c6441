/*
 * Turns a JSON description into an Intent and fires it, all in one static call. The call needs a
 * start_type key; it reads an optional action, component, string extras and numeric flags, then
 * picks activity, service or broadcast delivery from start_type. It returns true once dispatch is
 * attempted without an exception. Malformed JSON, a missing start_type or a failing dispatch gives
 * false.
 */
package app.intent;

import android.content.Context;
import android.content.Intent;

import com.zalveno.qdguanghan.player.ZalvenoPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntentLauncher {

    public static boolean startFromJson(Context context, String json) {
        try {

            // 用json格式的字符串初始化Intent
            JSONObject jo = new JSONObject(json);
            // Without start_type there is no way to choose a delivery method, so nothing is built
            // or sent.
            if (jo.has("start_type") == false)
                return false;
            Intent intent = new Intent();
            String action = jo.optString("action_name", "");
            String package_name = jo.optString("package_name", "");
            String class_name = jo.optString("class_name", "");
            // An empty or absent action leaves the Intent without an action or class, so only the
            // package and class fields can target it.
            if (action.length() > 0) {
                //播放或列表页的action需要特殊处理
                if(action.equals("com.zalveno.action.player")
                        || action.equals("com.zalveno.action.channels")){
                    intent.putExtra("action", action);
                    intent.putExtra("showToastOnExit", true);
                    intent.setClass(context, ZalvenoPlayerActivity.class);
                }else{
                    intent.setAction(action);
                }
            }
            // This call replaces any component set a few lines above. A JSON entry that names a
            // package therefore overrides the player-activity redirect.
            if (package_name.length() > 0)
                intent.setClassName(package_name, class_name);
            if (jo.has("extras")) {
                JSONArray extras_array = jo.getJSONArray("extras");
                for (int n = 0; n < extras_array.length(); ++n) {
                    // Each extra is caught on its own, so one entry that lacks key_name or
                    // key_value is logged and skipped while the rest are still added. All values
                    // are put as strings.
                    try {
                        JSONObject extra = extras_array.getJSONObject(n);
                        intent.putExtra(extra.getString("key_name"), extra.getString("key_value"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (jo.has("flags")) {
                JSONArray flags_array = jo.getJSONArray("flags");
                for (int n = 0; n < flags_array.length(); ++n) {
                    try {
                        JSONObject flag = flags_array.getJSONObject(n);
                        // Each flag is a decimal integer string. For example "268435456" adds
                        // 0x10000000. Values from several entries are ORed together.
                        intent.addFlags(Integer.parseInt(flag.getString("key_value")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            String start_type = jo.getString("start_type");
            // The start_type match ignores case. Any value other than the two named ones falls
            // through to a broadcast.
            if ("start_activity".equalsIgnoreCase(start_type)) {
                // A new-task flag is always added because the Context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if ("start_service".equalsIgnoreCase(start_type)) {
                context.startService(intent);
            } else {
                context.sendBroadcast(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
