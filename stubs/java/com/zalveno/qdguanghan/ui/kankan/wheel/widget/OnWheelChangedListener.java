// Stand-in for the kankan wheel widget's OnWheelChangedListener (third-party, served by no registry).
package com.zalveno.qdguanghan.ui.kankan.wheel.widget;

/**
 * Told each time a wheel's current item changes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
