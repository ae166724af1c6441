package app.shop.detail;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates getLayoutId() without attaching to the container, then passes the root to bindViews
 * before returning it.
 */
public abstract class BaseLayoutFragment extends Fragment {

    protected abstract int getLayoutId();

    protected abstract void bindViews(View rootView);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        bindViews(rootView);
        return rootView;
    }
}
