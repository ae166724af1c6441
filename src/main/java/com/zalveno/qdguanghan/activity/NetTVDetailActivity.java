/*
 * Defines a screen whose onCreate only runs the base setup, and getPageName returns its name.
 */
package com.zalveno.qdguanghan.activity;

import android.os.Bundle;

public class NetTVDetailActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected String getPageName() {
		return "NetTVDetailActivity";
	}

}
