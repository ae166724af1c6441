package app.player;

import android.view.KeyEvent;

public interface KeyController {
	/**
	 * Varargs: a call with no codes passes an empty array.
	 */
	void setSeekKeys(int... seekKeys);

	void setMenuKeys(int... menuKeys);

	interface KeyHost extends PlayerListener {
		boolean onMenuKey(KeyEvent keyEvent);

		void show2();

		boolean isControllerShowing();

		boolean onInteractionKey(KeyEvent keyEvent);

		void hide();
	}

}
