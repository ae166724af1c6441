package app.player;

import android.content.Context;

import com.zalveno.tvui.widget.MaskLayout;

/**
 * The KeyController of the player's mask: its children show and hide themselves and each other
 * by id through it. Showing and hiding run MaskLayout's activateChild and deactivateChild.
 */
public abstract class MaskController extends MaskLayout implements KeyController {

	public MaskController(Context context) {
		super(context);
	}

	@Override
	public void hideChildren(int... ids) {
		for (int id : ids) {
			deactivateChild(id);
		}
	}

	@Override
	public void showChild(int... ids) {
		for (int id : ids) {
			activateChild(id);
		}
	}

	@Override
	public void hideChild(int id) {
		deactivateChild(id);
	}

	@Override
	public void show(int id) {
		activateChild(id);
	}

	@Override
	public void hide(int id) {
		deactivateChild(id);
	}
}
