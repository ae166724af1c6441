/*
 * Gathers the dialog's view id constants in one package-private holder, so the dialog code refers
 * to its views by name.
 */
package app.dialog;

import com.zalveno.bylapps.R;

/**
 * The view ids in CustomDialog's layout.
 */
final class Ids {
    static final int title = R.id.custom_dialog_title;
    static final int icon = R.id.custom_dialog_icon;
    static final int message = R.id.custom_dialog_message;
    static final int content = R.id.custom_dialog_content;
    static final int bottomBar = R.id.custom_dialog_bottom_bar;
    static final int positiveButton = R.id.custom_dialog_positive;
    static final int negativeButton = R.id.custom_dialog_negative;

    /**
     * Private, so the holder is never instantiated.
     */
    private Ids() {
    }
}
