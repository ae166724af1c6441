/*
 * A mask layer over the player that owns two groups of child views, a common set built by the
 * subclass and a particular set loaded from a `BaseSource`, and routes key events to them.
 * `attachTo` registers the mask and its children as listeners on a `PlayerControl`, after first
 * tearing down whichever group is being rebuilt. `handleKeyEvent` first offers a key to visible
 * children as an interaction and, if none take it, offers it as a menu key to children whose
 * controller is showing, then shows those children. `releaseChildren` undoes the listener
 * registration and empties both lists, so it relies on `attachTo` having stored a controller
 * first.
 */
package app.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;

import com.zalveno.tvui.widget.MaskLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class PlayMaskView extends MaskController implements KeyController,
		PlayerListener {
	private PlayerControl playController = null;
	/**
	 * Children built by `populateCommonChildren`, added with `addMaskItem` when `attachTo` gets no
	 * `BaseSource`.
	 */
	private List<PlayMaskChild> maskChildrenCommon = new ArrayList<PlayMaskChild>();
	/**
	 * Children loaded from a `BaseSource`, inserted at position 0 when `attachTo` gets one.
	 */
	private List<PlayMaskChild> maskChildrenParticular = new ArrayList<PlayMaskChild>();

	public PlayMaskView(Context context) {
		super(context);
	}

	/**
	 * Walks the direct children and collects the id of each `KeyHost` whose controller is not
	 * showing, then passes them to `hideItems`; children that are not `KeyHost`s are left alone.
	 */
	private void collectNonFocusableIds() {
		int childCount = getChildCount();
		List<Integer> nonFocusableIds = new ArrayList<Integer>();

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child instanceof KeyController.KeyHost) {
				KeyController.KeyHost host = (KeyController.KeyHost) child;
				if (!host.isControllerShowing()) {
					nonFocusableIds.add(child.getId());
				}
			}
		}

		hideItems(nonFocusableIds);
	}

	@Override
	public void onReady() {
	}

	@Override
	public void onPrepared2(MediaPlayer mp) {
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public void onSeekRange(int bytesPerSecond, int currentPosition,
			int duration) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	@Override
	public void onAudioFocusChanged(MediaPlayer mp, int focusChange) {
	}

	@Override
	public void onStart2(MediaPlayer mp) {
	}

	@Override
	public void onStop2(MediaPlayer mp) {
	}

	@Override
	public void onLoadingChanged(MediaPlayer mp, boolean loadingInProgress) {
	}

	@Override
	public void onPause2(MediaPlayer mp) {
	}

	public List<PlayMaskChild> getMaskChildrenCommon() {
		return maskChildrenCommon;
	}

	public List<PlayMaskChild> getMaskChildrenParticular() {
		return maskChildrenParticular;
	}

	public abstract void populateCommonChildren(List<PlayMaskChild> c);

	/**
	 * A null source loads nothing, so the list stays as passed in; `attachTo` always passes a
	 * freshly cleared list.
	 */
	public void populateParticularChildren(List<PlayMaskChild> items,
			BaseSource source) {
		if (null != source) {
			source.loadItems(items);
		}
	}

	@Override
	public void onProgress(MediaPlayer mp, int progress) {
	}

	/**
	 * Needs `playController` from an earlier `attachTo`. It drops the listeners and cancels the
	 * timers of both groups but does not remove the child views from this layout.
	 */
	public void releaseChildren() {
		for (PlayMaskChild particularChild : maskChildrenParticular) {
			playController.removeListener(particularChild);
			particularChild.reset();
		}
		maskChildrenParticular.clear();
		for (PlayMaskChild commonChild : maskChildrenCommon) {
			playController.removeListener(commonChild);
			commonChild.reset();
		}
		maskChildrenCommon.clear();
		playController.removeListener(this);
	}

	public boolean handleKeyEvent(KeyEvent event) {
		int count = getChildCount();
		boolean handled = false;
		// Every visible `KeyHost` child sees the event, even after one has taken it, so several
		// children can react to one key press.
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				if (child instanceof KeyController.KeyHost) {
					KeyController.KeyHost host = (KeyController.KeyHost) child;
					if (host.onInteractionKey(event))
						handled = true;
				}
			}
		}
		boolean eventHandled = false;
		if (handled) {
			// Even when a child took the key, only Enter, Back, D-pad center and button A are
			// reported as consumed; any other key returns false so the caller can still process
			// it.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_BUTTON_A: // joystick button
				eventHandled = true;
			}
		} else {
			// Reached only when no visible child took the key as an interaction; here hidden
			// children can also answer, as long as their controller is showing.
			List<Integer> visibleAndWantedIds = new ArrayList<Integer>();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				if (child instanceof KeyController.KeyHost) {
					KeyController.KeyHost host = (KeyController.KeyHost) child;
					if (host.isControllerShowing() && host.onMenuKey(event)) {
						visibleAndWantedIds.add(child.getId());
					}
				}
			}
			if (visibleAndWantedIds.size() > 0) {
				// Children whose controller is not showing are hidden before the answering ones
				// are shown. For example, if children 10001 and 10002 are both showing and only
				// 10002 accepts the menu key, 10002 is shown, and any non-showing `KeyHost` child
				// is hidden.
				collectNonFocusableIds();
				showItems(visibleAndWantedIds);
				eventHandled = true;
			}
		}
		return eventHandled;
	}

	/**
	 * Any `mask_source` that is not a `BaseSource`, null included, rebuilds the common group; a
	 * `BaseSource` rebuilds only the particular group, and the other group is left as it is. The
	 * mask registers itself with the controller on every call.
	 */
	public View attachTo(PlayerControl playController,
			Object mask_source) {
		this.playController = playController;
		playController.setListener(this);
		if (null == mask_source || !(mask_source instanceof BaseSource)) {
			// common
			for (PlayMaskChild common : maskChildrenCommon) {
				playController.removeListener(common);
				removeView(common);
				common.reset();
			}
			maskChildrenCommon.clear();
			populateCommonChildren(maskChildrenCommon);
			for (PlayMaskChild common : maskChildrenCommon) {
				addMaskItem(common, common.getMaskGravity(),
					common.getMaskAnimDirection());
				common.setPlayMask(this);
				common.setPlayController(playController);
				playController.setListener(common);
			}
		} else {
			// particular
			for (PlayMaskChild particular : maskChildrenParticular) {
				playController.removeListener(particular);
				removeView(particular);
				particular.reset();
			}
			maskChildrenParticular.clear();
			populateParticularChildren(maskChildrenParticular,
						(BaseSource) mask_source);
			for (PlayMaskChild particular : maskChildrenParticular) {
				// Position 0 places particular children ahead of the existing mask items.
				insertMaskItem(particular,
							particular.getMaskGravity(),
							particular.getMaskAnimDirection(), 0);
				particular.setPlayMask(this);
				particular.setPlayController(playController);
				playController.setListener(particular);
			}
		}
		return this;
	}
}
