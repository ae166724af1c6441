package app.dialog;

import com.zalveno.bylapps.R;

/**
 * The focus highlight of CustomDialog's buttons.
 */
final class Drawables {
    static final int focusHighlight = R.drawable.button_focus_highlight;

    private Drawables() {
    }
}
