/*
 * Contract for a page entry: views by type, opening, image text and id.
 */
package com.zalveno.qdguanghan.page.item;

import android.view.View;

public interface Item {
    View getView(int type, View view);

    boolean open();

    String getText(int gravity, int focused);

    String getId();
}
