/*
 * Shows a single shared network-error dialog whose buttons open network settings or finish the
 * activity. The dialog is built lazily in a static field and shown only while the activity is not
 * finishing and the dialog is not already visible. Each time it is shown, a default
 * SharedPreferences flag is set to false, which is what shouldShowOfflineHint reads. Dismissing
 * the dialog clears the static field, so the next show builds a fresh dialog for the current
 * context.
 */
package com.zalveno.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.zalveno.bylapps.R;

import app.config.AppConfig;
import app.ui.popup.AdDialog;

public class OfflineHelper {
    private static AdDialog dialog;

    private static void showNetworkErrorDialog(final Context context) {
        // context must be an Activity, because this cast throws ClassCastException for any other
        // Context.
        if (((Activity)context).isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new AdDialog(context);
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfig.getInstance().openNetworkSettings(context);
                    dialog.dismiss();
                }
            });
            dialog.getOkButton().setText("设置");
            dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (context instanceof Activity){
                        ((Activity)context).finish();
                    }
                }
            });
            dialog.getCancelButton().setText("退出");
            dialog.inflateViewStub(R.layout.viewstub_dialog_network_error);
            dialog.setCancelTargetView(dialog.getCancelButton());
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field on dismiss makes the next call rebuild the dialog with
                    // its new context, instead of reusing one whose listeners hold the old
                    // activity.
                    OfflineHelper.dialog = null;
                }
            });
        }
        // The state is checked again after building, so a dialog that is already visible is not
        // shown twice and the flag is not rewritten.
        if (((Activity)context).isFinishing() || dialog.isShowing()) {
            return;
        }
        dialog.show();
        // The flag is written only after a real show, so shouldShowOfflineHint returns false from
        // then on.
        saveShowValue(context);
    }

    public static void hideOfflineHintDialog(Context context) {
        // A showing dialog is dismissed even while the activity is finishing, so its window is
        // released.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void saveShowValue(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isShowOfflineDialog", false);
        editor.apply();
    }

    public static boolean shouldShowOfflineHint(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The value defaults to true until the dialog has been shown at least once.
        return sp.getBoolean("isShowOfflineDialog", true);
    }

    public static void showOfflineHintDialog(Context context) {
        showNetworkErrorDialog(context);
    }
}
