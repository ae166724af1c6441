/*
 * Shows the activity_contentlist layout and reports "ContentListActivity" as its page name, with
 * no logic of its own.
 */
package com.zalveno.qdguanghan.activity;

import android.os.Bundle;

import com.zalveno.bylapps.R;

public class ContentListActivity extends com.zalveno.qdguanghan.activity.BaseActivity{

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contentlist);
	}
    
    @Override
    protected String getPageName(){
		return "ContentListActivity";
	}
}
