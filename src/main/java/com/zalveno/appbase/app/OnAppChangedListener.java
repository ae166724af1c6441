package com.zalveno.appbase.app;

import android.content.Intent;

/**
 * Told by AppManager when a package is installed, removed, or changed in place (updated, or its
 * components enabled or disabled). The intent is the package broadcast that reported it.
 */
public interface OnAppChangedListener {
    void onAppInstalled(Intent intent, String pkgName);

    void onAppRemoved(Intent intent, String pkgName);

    void onAppChanged(Intent intent, String pkgName);
}
