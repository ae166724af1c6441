package lib.common.app.activity;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of every screen: an AndroidX FragmentActivity, so screens can hold AndroidX fragments.
 */
public class CoreActivity extends FragmentActivity {
}
