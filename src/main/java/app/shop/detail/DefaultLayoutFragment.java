package app.shop.detail;

/**
 * Adds nothing of its own; subclasses still supply getLayoutId and bindViews.
 */
public abstract class DefaultLayoutFragment extends BaseLayoutFragment {
    // 由子类实现
}
