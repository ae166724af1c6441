package app.net.activity;

import lib.common.app.activity.CoreActivity;

/**
 * Base of the player screens (PlayActivityBase), which do their own analytics and layout.
 */
public class BaseActivity extends CoreActivity {
}
