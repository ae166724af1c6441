package app.dialog;

import com.zalveno.bylapps.R;

/**
 * The dialog theme of CustomDialog.
 */
final class Styles {
    static final int customDialog = R.style.dialog;

    private Styles() {
    }
}
