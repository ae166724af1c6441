package app.dialog;

import com.zalveno.bylapps.R;

/**
 * The window width of CustomDialog.
 */
final class Dimens {
    static final int dialogWidth = R.dimen.custom_dialog_width;

    private Dimens() {
    }
}
