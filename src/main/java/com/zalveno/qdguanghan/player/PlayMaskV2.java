/*
 * Builds the shared overlay set for the player mask: a buffering indicator, a prompt header,
 * volume and seek controls, a menu, a recommendation list and a number keypad. The menu view is
 * kept for getMenuView, and the prompt header's view id is published through a static getter. The
 * buffering indicator is switched off just after setup.
 */
package com.zalveno.qdguanghan.player;

import android.content.Context;
import android.os.Build;
import android.widget.FrameLayout;

import com.zalveno.qdguanghan.player.overlay.BufferLoadingView;
import com.zalveno.qdguanghan.player.overlay.BufferingOverlay;
import com.zalveno.qdguanghan.player.overlay.NumberKeyboardOverlay;
import com.zalveno.qdguanghan.player.overlay.PlayerMenuView;
import com.zalveno.qdguanghan.player.overlay.PromptHeaderOverlay;
import com.zalveno.qdguanghan.player.overlay.RecommandListOverlay;
import com.zalveno.qdguanghan.player.overlay.SeekBarController;
import com.zalveno.qdguanghan.player.overlay.VolumeController;

import app.player.PlayMaskChild;
import app.player.PlayMaskView;

import java.util.List;

public class PlayMaskV2 extends PlayMaskView {
	private PlayerMenuView menuView = null;
	/**
	 * Static, so it holds the id of the most recently built header, and it stays -1 until
	 * populateCommonChildren has run.
	 */
	private static int promptHeaderId = -1;

	public static int getPromptHeaderId() {
		return promptHeaderId;
	}
	
	public PlayMaskV2(Context context) {
		super(context);
	}
	
	@Override
	public void populateCommonChildren(List<PlayMaskChild> children) {
		PlayMaskChild bufferLoadingView = null; 
		// BufferLoadingView is used only on API 16 or later and on devices that PlayViewV2 reports
		// as supported; otherwise the BufferingOverlay is used.
		if (16 <= Build.VERSION.SDK_INT && PlayViewV2.isDeviceSupported()) {
			bufferLoadingView = new BufferLoadingView(getContext());
		} else {
			bufferLoadingView = new BufferingOverlay(getContext());
		}
		FrameLayout promptHeaderLayOut = new PromptHeaderOverlay(getContext());
		promptHeaderId = promptHeaderLayOut.getId();
		children.add(bufferLoadingView);
		// the prompt header is held as a FrameLayout, so it goes in through the raw list
		((List) children).add(promptHeaderLayOut);
		
		children.add(new VolumeController(getContext()));	
		
		children.add(new SeekBarController(getContext()));
		
		menuView = new PlayerMenuView(getContext());
		children.add(menuView);
		
		children.add(new RecommandListOverlay(getContext()));
		
		children.add(new NumberKeyboardOverlay(getContext()));
		final PlayMaskChild anchor = bufferLoadingView;
		// The deactivation is posted so it runs on a later UI pass, after the children list has
		// been filled and handed back to the caller.
		post(new Runnable() {
			@Override
			public void run() {
				deactivateChild(anchor.getId());
			}
		});
	}
	
	public PlayerMenuView getMenuView() {
		return menuView;
	}
}
