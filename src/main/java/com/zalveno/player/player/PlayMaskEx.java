/*
 * Player overlay that builds eight child panels and shows or hides them by integer id through the
 * PlayMask helpers. The activity hands in a PlayerControl through setPlayer, which passes it to
 * the panels and keeps it for scheduleHide and the DPAD_UP key. Key presses reach handleKeyEvent,
 * which lets a visible child handler take the key first and otherwise chooses which panels come
 * up. showLoading goes through showMessage, and hideLoading hides the same id that showMessage
 * shows.
 */
package com.zalveno.player.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.zalveno.player.playinfo.PlayInfo;
import com.zalveno.player.player.ui.InfoPanel;
import com.zalveno.player.player.ui.LeftSidePanelController;
import com.zalveno.player.player.ui.MessageView;
import com.zalveno.player.player.ui.PlayMask;
import com.zalveno.player.player.ui.PromptFooter;
import com.zalveno.player.player.ui.PromptHeader;
import com.zalveno.player.player.ui.SeekbarController;
import com.zalveno.player.player.ui.SlideDirection;
import com.zalveno.player.player.ui.TopPanel;
import com.zalveno.player.player.ui.VolumeController;

public class PlayMaskEx extends PlayMask
{
    private PromptHeader promptHeader = null;
    private PromptFooter promptFooter = null;
    private VolumeController volumeController = null;
    private SeekbarController seekbarController = null;
    private LeftSidePanelController leftSidePanelController = null;
    private MessageView messageView = null;
    private TopPanel topPanel = null;
    private InfoPanel infoPanel = null;
    
    /**
     * Set only by setPlayer; while it is null, scheduleHide schedules nothing.
     */
    private PlayerControl player = null;
    
    public PlayMaskEx(Context context) 
    {
        super(context);
        initChildren(context);
    }

    public PlayMaskEx(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        initChildren(context);
    }

    public PlayMaskEx(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        initChildren(context);
    }
    
    /**
     * Runs from each constructor right after super, so every panel field is set before any other
     * method is called. Each panel gets a placement gravity and a slide direction: top panels
     * slide down, bottom panels slide up, the left panel slides right and the message view uses
     * CENTER.
     */
    private void initChildren(Context context)
    {
        // top panel
        topPanel = new TopPanel(context);
        addPanel(topPanel, Gravity.TOP | Gravity.CENTER_HORIZONTAL, SlideDirection.DOWN);
        // info panel
        infoPanel = new InfoPanel(context);
        addPanel(infoPanel, Gravity.TOP | Gravity.CENTER_HORIZONTAL, SlideDirection.DOWN);
        // header
        promptHeader = new PromptHeader(context);
        addPanel(promptHeader, Gravity.TOP | Gravity.LEFT, SlideDirection.DOWN);
        // footer
        promptFooter = new PromptFooter(context);
        addPanel(promptFooter, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, SlideDirection.UP);
        // volume controller
        volumeController = new VolumeController(context);
        addPanel(volumeController, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, SlideDirection.UP);
        // seek bar controller
        seekbarController = new SeekbarController(context);
        addPanel(seekbarController, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, SlideDirection.UP);
        // left side panel
        leftSidePanelController = new LeftSidePanelController(context);
        addPanel(leftSidePanelController, Gravity.LEFT | Gravity.CENTER_VERTICAL, SlideDirection.RIGHT);
        // message view
        messageView = new MessageView(context);
        addPanel(messageView, Gravity.CENTER, SlideDirection.CENTER);
    }
    
    public void showControls()
    {
    	// Id 123450000 is shown together with a second id here, in showVolumePanel and in
    	// showSeekbarPanel, so the three calls differ only in that second id.
    	setPanelsVisible(true, 123450000, 123450001);
    }
    public void scheduleHide(long delayMillis)
    {
    	// A DelayedHideTask is posted only when a player is set and its play info carries extra
    	// info whose content is not blank after trimming. In every other case no hide is
    	// scheduled. The delay is in milliseconds, for example 5000 from the activity.
    	if(player!=null)
    	{
    		PlayInfo playInfo = player.getPlayInfo();
    		if(playInfo.getExtraInfo()!=null && !TextUtils.isEmpty(playInfo.getExtraInfo().getContent().trim()))
        	{
    			postDelayed(new DelayedHideTask(this), delayMillis);
        	}
    	}
    }
    public void showMessage(String message)
    {
    	// The text is set before id 123450005 is made visible; hideLoading hides that same id.
    	messageView.setText(message);
    	setPanelsVisible(true, 123450005);
    }
    public boolean handleKeyEvent(KeyEvent event)
    {
        boolean handled = false;
        // Visible children that implement KeyEventHandler are asked in child index order. The
        // first one that consumes the key ends the call with true, so no panel switching below
        // runs.
        for (int index = 0; index < getChildCount(); index++)
        {
            View child = getChildAt(index);
            if (child.getVisibility() == View.VISIBLE
                    && child instanceof KeyEventHandler)
            {
                KeyEventHandler controller = (KeyEventHandler)child;
                if (controller.onKeyEvent(event))
                {
                    handled = true;
                    return handled;
                }
            }
        }
        // Only the mute and volume keys return true. Seek, up, back and play keys change panels
        // but return false, so the caller still acts on them.
        int keynum = event.getKeyCode();
        switch(keynum)
        {
        //音量控制
        case KeyEvent.KEYCODE_MUTE:
        case KeyEvent.KEYCODE_VOLUME_MUTE:
        	// Mute is toggled first and then falls through, so it also brings up the volume panel
        	// the way the volume keys do.
        	getVolumeController().toggleMute();
        	// fall through
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        	// Every non-default case dismisses ids 123450005 and 123450006 before it shows
        	// anything.
        	dismissPanels(123450005, 123450006);
        	showVolumePanel();
        	handled = true;
        	break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_MEDIA_NEXT:
        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
        	dismissPanels(123450005, 123450006);
        	showSeekbarPanel();
        	break;
        case KeyEvent.KEYCODE_DPAD_UP:
        	// Controls come up only when the player's play info and its extra info both exist;
        	// otherwise the panels stay as they are.
        	if(player.getPlayInfo()!=null && player.getPlayInfo().getExtraInfo()!=null)
        	{
        		dismissPanels(123450005, 123450006);
        		showControlsNow();
        	}
        	break;
        case KeyEvent.KEYCODE_BACK:
        	dismissPanels(123450005, 123450006);
    		break;
        //控制播放
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        	dismissPanels(123450005, 123450006);
        	break;
		default:
			break;
        }
        return handled;
    }
    
    public void showVolumePanel()
    {
    	setPanelsVisible(true, 123450000, 123450002);
    }
    public void showSeekbarPanel()
    {
    	setPanelsVisible(true, 123450000, 123450003);
    }
    public void showLoading()
    {
    	showMessage("视频加载中...");
    }
    public void hideLoading()
    {
    	setPanelsVisible(false, 123450005);
    }
    /**
     * Shows the controls right away, the same as showControls().
     */
    public void showControlsNow()
    {
    	showControls();
    }
    // Getters
    public LeftSidePanelController getLeftSidePanelController()
    {
        return leftSidePanelController;
    }

    public PromptFooter getPromptFooter()
    {
        return promptFooter;
    }
    
    public PromptHeader getPromptHeader()
    {
        return promptHeader;
    }

    public SeekbarController getSeekbarController()
    {
        return seekbarController;
    }

    public VolumeController getVolumeController()
    {
        return volumeController;
    }

    // Setters
    
    public void setPlayer(PlayerControl player)
    {
        // Six panels receive the player; the top panel and the message view do not. The field is
        // set last.
        promptHeader.setPlayer(player);
        promptFooter.setPlayer(player);
        seekbarController.setPlayer(player);
        volumeController.setPlayer(player);
        leftSidePanelController.setPlayer(player);
        infoPanel.setPlayer(player);
        this.player = player;
    }
}
