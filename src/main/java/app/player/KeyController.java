/*
 * Controls for showing, hiding and activating child views by id, plus KeyHost, a player listener
 * that also takes menu and interaction keys and shows, hides or reports its controller.
 */
package app.player;

import android.view.KeyEvent;

public interface KeyController {
	void hideChildren(int... ids);

	void showChild(int... ids);

	void hideChild(int id);

	void show(int id);

	void hide(int id);

	void activateChild(int id);

	void deactivateChild(int id);

	interface KeyHost extends PlayerListener {
		boolean onMenuKey(KeyEvent keyEvent);

		void show2();

		boolean isControllerShowing();

		boolean onInteractionKey(KeyEvent keyEvent);

		void hide();
	}

}
