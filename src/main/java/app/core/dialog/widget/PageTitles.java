package app.core.dialog.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.tvui.widget.FocusPosViewProvider;
import com.zalveno.tvui.widget.RecyclingNetworkImageView;

/**
 * The base of the poster and icon cells: a background image, the foreground image (poster or
 * icon) centred over it, a title along the bottom, and two view stubs that subclasses fill with
 * their badges: the view stub lies over the images, the outer view stub over everything. The
 * focus highlight is drawn around the foreground image.
 */
public class PageTitles extends RelativeLayout implements FocusPosViewProvider {
    private final RecyclingNetworkImageView backgroundView;
    private final RecyclingNetworkImageView foregroundView;
    private final ViewStub viewStub;
    private final TextView titleView;
    private final ViewStub outerViewStub;

    public PageTitles(Context context) {
        super(context);

        backgroundView = new RecyclingNetworkImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        foregroundView = new RecyclingNetworkImageView(context);
        foregroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams foregroundParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        foregroundParams.addRule(CENTER_IN_PARENT);
        addView(foregroundView, foregroundParams);

        viewStub = new ViewStub(context);
        addView(viewStub, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        titleView.setPadding(padding, padding, padding, padding);
        LayoutParams titleParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(titleView, titleParams);

        outerViewStub = new ViewStub(context);
        addView(outerViewStub, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public RecyclingNetworkImageView getBackgroundView() {
        return backgroundView;
    }

    public RecyclingNetworkImageView getForegroundView() {
        return foregroundView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public ViewStub getViewStub() {
        return viewStub;
    }

    public ViewStub getOuterViewStub() {
        return outerViewStub;
    }

    /**
     * Sizes the foreground image, centred in the cell; MATCH_PARENT (-1) fills the cell.
     */
    public void setForegroundViewSizeInPixel(int width, int height) {
        ViewGroup.LayoutParams params = foregroundView.getLayoutParams();
        params.width = width;
        params.height = height;
        foregroundView.setLayoutParams(params);
    }

    public void setForegroundViewHeightInPixel(int height) {
        ViewGroup.LayoutParams params = foregroundView.getLayoutParams();
        params.height = height;
        foregroundView.setLayoutParams(params);
    }

    /**
     * True once the cell is laid out and its foreground image is set.
     */
    public boolean isImageLoaded() {
        return getWidth() > 0 && getHeight() > 0 && foregroundView.getDrawable() != null;
    }

    /**
     * A cell whose own size is left to its content (WRAP_CONTENT) and is not fixed by its parent
     * takes the size of its foreground image where that is fixed, instead of filling the space
     * it is offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams own = getLayoutParams();
        ViewGroup.LayoutParams image = foregroundView.getLayoutParams();
        if (own != null && own.width == ViewGroup.LayoutParams.WRAP_CONTENT && image.width > 0
                && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(image.width, MeasureSpec.EXACTLY);
        }
        if (own != null && own.height == ViewGroup.LayoutParams.WRAP_CONTENT && image.height > 0
                && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(image.height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public View getFocusPosView() {
        return foregroundView;
    }
}
