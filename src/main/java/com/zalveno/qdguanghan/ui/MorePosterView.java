/*
 * Inflates a poster layout with background and foreground network images plus title and subtitle
 * text, and exposes these views through getters so callers can fill them in. The view sets no
 * content of its own; it only makes itself focusable so it can take remote-control focus.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.RecyclingNetworkImageView;

public class MorePosterView extends RelativeLayout {

    private RecyclingNetworkImageView backgroundView=null;
    private RecyclingNetworkImageView foregroundView=null;
    private TextView titleView=null;
    private TextView subTitleView=null;

    public MorePosterView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this view as root attaches the layout's children directly, so
        // findViewById on this view finds them right after.
        LayoutInflater.from(context).inflate(R.layout.more_poster_view, this);
        backgroundView = (RecyclingNetworkImageView) findViewById(R.id.background);
        foregroundView = (RecyclingNetworkImageView) findViewById(R.id.foreground);
        titleView = (TextView) findViewById(R.id.title);
        subTitleView = (TextView) findViewById(R.id.subTitle);
        setFocusable(true);
    }

    public RecyclingNetworkImageView getBackgroundView() {
        return backgroundView;
    }

    public RecyclingNetworkImageView getForegroundView() {
        return foregroundView;
    }

    public TextView getSubTitleView() {
        return subTitleView;
    }

    public TextView getTitleView() {
        return titleView;
    }
}
