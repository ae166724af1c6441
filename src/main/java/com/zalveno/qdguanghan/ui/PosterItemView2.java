/*
 * Renders a square poster cell that inflates its own stub layout into PageTitles and carries
 * app-tag, superscript and new-tag badges. Its title bar stays out of sight until the cell is
 * selected. Selection slides the title up over 100 ms and switches the background placeholder to
 * its selected drawable, and losing selection reverses both. The cell also acts as a MirrorSource,
 * supplying its foreground image view, and as a ContentPage.Playable that reports image and
 * new-tag state.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.zalveno.bylapps.R;
import com.zalveno.qdguanghan.page.ContentPage;
import com.zalveno.tvui.volley.ImageLoaderUtil;
import com.zalveno.tvui.volley.ImageRequestHelper;
import com.zalveno.tvui.widget.MirrorView;

import app.dialog.ChildSelectListener;
import app.core.dialog.widget.PageTitles;

public class PosterItemView2 extends PageTitles implements
        ChildSelectListener, MirrorView.MirrorSource, ContentPage.Playable {

    private ImageView superScriptView;
    private ImageView newTagView;
    private TextView appTagView;

    public PosterItemView2(Context context) {
        super(context);

        initViews(context);
    }

    private void initViews(Context context) {
        getViewStub().setLayoutResource(R.layout.viewstub_contentposter);
        getViewStub().inflate();
        superScriptView = (ImageView) findViewById(R.id.superscript);
        newTagView = (ImageView) findViewById(R.id.new_tag);
        appTagView = (TextView) findViewById(R.id.app_tag);

        getBackgroundView().setDefaultImageResId(R.drawable.newui_default_square_stereoscopic);
        // The title is black at alpha 178 (about 70%) and INVISIBLE rather than GONE, so it keeps
        // a measured height that onChildViewSelected uses as the slide distance.
        getTitleView().setBackgroundColor(Color.argb(178, 0, 0, 0));
        getTitleView().setVisibility(View.INVISIBLE);
    }

    @Override
    public void setNewTagVisible(final boolean visible, long delayInMS) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                newTagView.setVisibility(visible ? VISIBLE : GONE);
            }
        }, delayInMS);
    }

    @Override
    public void onChildViewSelected(View parent, boolean selected) {
        if (selected) {
            getTitleView().setVisibility(View.VISIBLE);
            // The title is placed one height below its resting spot and then animated to 0, so it
            // slides up into view.
            getTitleView().setTranslationY(getTitleView().getHeight());
            getTitleView().animate().setDuration(100).translationY(0).start();
            getBackgroundView().setImageResource(R.drawable.newui_default_square_stereoscopic_selected);
        } else {
            getTitleView().setTranslationY(0);
            // The title stays VISIBLE but is animated down by its own height.
            getTitleView().animate().setDuration(100).translationY(getTitleView().getHeight()).start();
            getBackgroundView().setImageResource(R.drawable.newui_default_square_stereoscopic);
        }
    }

    @Override
    public boolean isImageLoaded() {
        // Requires a laid-out, non-zero size and some drawable on the foreground view.
        return getWidth() > 0 && getHeight() > 0
                && getForegroundView().getDrawable() != null;
    }

    @Override
    public boolean isNewTagVisible(){
        return newTagView.getVisibility() == View.VISIBLE;
    }

    public TextView getAppTag() {
        return appTagView;
    }

    @Override
    public View getMirrorSourceView() {
        return getForegroundView();
    }

    public void hideBadges() {
        appTagView.setVisibility(View.GONE);
        superScriptView.setVisibility(View.GONE);
        newTagView.setVisibility(View.GONE);
    }

    public void setAppTag(String appTag) {
        appTagView.setText(appTag);
        appTagView.setBackgroundResource(R.drawable.app_install_tag);
        appTagView.setVisibility(VISIBLE);
    }

    public void setSuperScriptUrl(String url) {
        // With a URL, the badge is made visible right after the request is queued, before any
        // drawable arrives; failed loads are ignored.
        if (url != null && TextUtils.isEmpty(url) == false) {
            ImageLoaderUtil.loadImage(this.getContext(), url, new ImageRequestHelper.ImageListener() {
                @Override
                public void onResponse(ImageRequestHelper.ImageResponse response, boolean isImmediate) {
                    if (response.getDrawable() != null) {
                        superScriptView.setImageDrawable(response.getDrawable());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
            superScriptView.setVisibility(VISIBLE);
        }
    }
}
