package app.dialog;

import com.zalveno.bylapps.R;

/**
 * The layout of CustomDialog.
 */
final class Layouts {
    static final int customDialog = R.layout.dialog_custom;

    private Layouts() {
    }
}
