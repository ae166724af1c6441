/*
 * Supplies grid cells by handing back whatever view was passed in, including null, and creates no
 * view itself.
 */
package com.zalveno.qdguanghan.ui;

import android.view.View;
import android.view.ViewGroup;

import app.config.adapter.CountGridAdapter;

class EmptyAdapterCallback implements CountGridAdapter.ViewSource {

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		return v;
	}

}
