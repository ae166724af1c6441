/*
 * Shows a full-screen popup for browsing a list of screenshot URLs. The centre image goes through
 * a ProgressImageSwitcher, while the neighbouring screenshots appear as left and right previews
 * with arrow buttons. showScreenshots sets the list and the starting index, and everything after
 * that follows from currentIndex. showPrevious and showNext move that index one step at a time,
 * then reload the centre image and both previews. Key presses reach these methods through a key
 * listener on the switcher, and confirm or game-pad A/B keys close the popup.
 */
package com.zalveno.qdguanghan.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ViewSwitcher;

import com.android.volley.VolleyError;
import com.zalveno.bylapps.R;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.ImageRequestHelper;
import com.zalveno.tvui.volley.RecyclingImageView;

import java.util.List;

public class ScreenshotsPopupWindow extends PopupWindow implements ViewSwitcher.ViewFactory {

    private List<String> screenshotUrls;
    private Context context;
    private int currentIndex;
    private Button leftButton;
    private Button rightButton;
    private RecyclingImageView leftImage;
    private RecyclingImageView rightImage;
    private ProgressImageSwitcher switcher;
    private LinearLayout progressLayout;
    
    /**
     * Only key-down events are acted on; other actions return true and are consumed. Left and
     * right move one screenshot and confirm-style keys dismiss, each returning false, while any
     * other key-down returns true.
     */
    public class ScreenshotKeyListener implements View.OnKeyListener{

        private ScreenshotsPopupWindow popup;
        
        public ScreenshotKeyListener(ScreenshotsPopupWindow popupWindow){
            this.popup = popupWindow;
        }
        
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(event.getAction()!=event.ACTION_DOWN){
                return true;
            }
            switch(keyCode){
            case KeyEvent.KEYCODE_DPAD_LEFT:
                showPrevious();
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showNext();
                return false;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ENTER:
                popup.dismiss();
                return false;
            }
            return true;
        }
    	
    }
    
    /**
     * Created during field initialisation, which runs before the constructor body, so it is ready
     * when the constructor attaches it to the switcher.
     */
    private View.OnKeyListener keyListener=new ScreenshotKeyListener(this);
    
    public ScreenshotsPopupWindow(Context context,AttributeSet attrs, int defStyle) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.popwindow_screenshots, null);
        leftButton = (Button) contentView.findViewById(R.id.screenshot_left);
        rightButton = (Button) contentView.findViewById(R.id.screenshot_right);
        leftImage = (RecyclingImageView) contentView.findViewById(R.id.left_image);
        rightImage = (RecyclingImageView) contentView.findViewById(R.id.right_image);
        switcher = (ProgressImageSwitcher) contentView.findViewById(R.id.screenshot_switcher);
        // The factory must be in place before the switcher needs its child views; makeView
        // supplies them.
        switcher.setFactory(this);
        switcher.setOnKeyListener(keyListener);
        progressLayout=(LinearLayout) contentView.findViewById(R.id.progress_LinLay);
        // The progress layout starts visible and is handed to the switcher with every centre-image
        // load.
        progressLayout.setVisibility(View.VISIBLE);
        setContentView(contentView);
        setFocusable(true);
        setBackgroundDrawable(context.getResources()
                .getDrawable(R.drawable.popwindow_bg));
    }

	private void fadeOut(Object view,long duration) {
		ObjectAnimator.ofFloat(view, "alpha", 1, 0).setDuration(duration)
				.start();
	}
	
	private void fadeIn(Object view,long duration) {
		ObjectAnimator.ofFloat(view, "alpha", 0, 1).setDuration(duration)
				.start();
	}
	
	private void loadImageAt(int index) {
		// An out-of-range index is ignored, which leaves the current centre image in place.
		if (index >= 0 && index < screenshotUrls.size()) {
			String url = screenshotUrls.get(index);
			switcher.loadImage(url, progressLayout);
		}
	}

	private void updateButtonsAndImages() {
		// Example with three URLs: at index 0 the left button hides and its preview clears, while
		// the right preview loads URL 1. At index 2 only the left preview loads URL 1, and at
		// index 1 both sides show.
		if (currentIndex == 0) {
			leftButton.setVisibility(View.INVISIBLE);
			leftImage.setImageDrawable(null);
		} else {
			leftButton.setVisibility(View.VISIBLE);
			loadImage(leftImage, screenshotUrls.get(currentIndex - 1));
		}
		if (currentIndex == screenshotUrls.size() - 1) {
			rightButton.setVisibility(View.INVISIBLE);
			rightImage.setImageDrawable(null);
		} else {
			rightButton.setVisibility(View.VISIBLE);
			loadImage(rightImage, screenshotUrls.get(currentIndex + 1));
		}
	}

	private void showPrevious() {
		// The slide animations are set before loading so the new image enters from the left;
		// showNext mirrors this from the right. At the first or last index these methods do
		// nothing.
		if (currentIndex > 0) {
			switcher.setInAnimation(context, R.anim.fragment_slide_in_left);
            switcher.setOutAnimation(context,R.anim.fragment_slide_out_right);
			currentIndex--;
			loadImageAt(currentIndex);
			updateButtonsAndImages();
		}
	}

	private void showNext() {
		if (currentIndex < screenshotUrls.size()-1) {
			switcher.setInAnimation(context,R.anim.fragment_slide_in_right);
            switcher.setOutAnimation(context,R.anim.fragment_slide_out_left);
			currentIndex++;
			loadImageAt(currentIndex);
			updateButtonsAndImages();
		}
	}
		  
    public void showScreenshots(int index, List<String> screenshots) {
        // The list is kept as given. The popup is sized to fill its parent, the previews load, and
        // then the centre image loads for the starting index.
        currentIndex = index;
        this.screenshotUrls = screenshots;
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        updateButtonsAndImages();
        loadImageAt(index);
    }

    public void loadImage(final RecyclingImageView imageView, String imageUrl){
        final long fadeOutDuration=500,fadeInDuration=500;
        // The fade-out starts at once and runs for 500 ms while the request is pending. A non-null
        // drawable is set and faded back in over 500 ms, a null drawable changes nothing, and an
        // error or an empty URL clears the image.
        fadeOut(imageView, fadeOutDuration);    
        if(!TextUtils.isEmpty(imageUrl)){
            ImageLoaderUtil.loadImage(context,imageUrl, new ImageRequestHelper.ImageListener() {
    
                @Override
                public void onResponse(ImageRequestHelper.ImageResponse response, boolean arg1) {
                    final Drawable drawable = response.getDrawable();
                    if(drawable!=null){
                        imageView.setImageDrawable(drawable);
                        fadeIn(imageView, fadeInDuration);
                    }
                }
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    imageView.setImageDrawable(null);
                }
            });
        }else{
            imageView.setImageDrawable(null);
        }
    }
    
	@Override
    public View makeView() {
        // Each child made for the switcher fills it, is centred, and scales its image to fit
        // without cropping.
        final ImageView i = new RecyclingImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                android.view.Gravity.CENTER);
        i.setLayoutParams(params);
        i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setAdjustViewBounds(true);
        return i;
    }
}
