/*
 * Registers one broadcast receiver for close-system-dialogs broadcasts between startWatch and
 * stopWatch, and turns each broadcast's reason extra into a call on whichever listener is set at
 * that moment.
 */
package app.media.common.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches for the HOME key while started: the system closes its dialogs with the reason
 * "homekey" on a press and "recentapps" on a long press.
 */
public class WindowEventHelper {

	public interface HomeKeyListener {
		void handleHomePressed();

		void handleHomeLongPressed();
	}

	private static final String REASON = "reason";
	private static final String REASON_HOME_KEY = "homekey";
	private static final String REASON_RECENT_APPS = "recentapps";

	private final Context context;
	private HomeKeyListener listener;
	private boolean watching = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra(REASON);
			// Broadcasts without a reason, or arriving while no listener is set, are dropped;
			// reasons other than the two known ones are ignored.
			if (listener == null || reason == null) {
				return;
			}
			if (REASON_HOME_KEY.equals(reason)) {
				listener.handleHomePressed();
			} else if (REASON_RECENT_APPS.equals(reason)) {
				listener.handleHomeLongPressed();
			}
		}
	};

	public WindowEventHelper(Context context) {
		this.context = context;
	}

	public void setHomeKeyListener(HomeKeyListener listener) {
		this.listener = listener;
	}

	public void startWatch() {
		// The flag makes repeated calls harmless: the receiver is registered once, and stopWatch
		// never unregisters a receiver that is not registered, which the framework rejects with an
		// exception.
		if (!watching) {
			context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			watching = true;
		}
	}

	public void stopWatch() {
		if (watching) {
			context.unregisterReceiver(receiver);
			watching = false;
		}
	}
}
