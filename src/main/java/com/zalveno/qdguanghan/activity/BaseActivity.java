/*
 * Base for landscape-locked activities that pass each subclass's page name to TongJi on every
 * resume and pause, after the superclass handlers have run.
 */
package com.zalveno.qdguanghan.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zalveno.utils.TongJi;

import core.base.app.lifecycle.LifecycleRegistrar;
import lib.common.app.activity.CoreActivity;

public abstract class BaseActivity extends CoreActivity implements LifecycleRegistrar {

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }


  /**
   * Called on each resume and pause, so subclasses return the name that identifies their screen in
   * both TongJi calls.
   */
  protected abstract String getPageName();

  @Override
  protected void onPause() {
    super.onPause();
    TongJi.onPause(this, getPageName());
  }

  @Override
  protected void onResume() {
    super.onResume();
    TongJi.onResume(this, getPageName());
  }

}
