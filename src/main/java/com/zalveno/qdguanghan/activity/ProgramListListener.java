package com.zalveno.qdguanghan.activity;

import android.view.View;
import android.widget.AdapterView;

import com.zalveno.bylapps.R;

/**
 * NetTVActivity's program list: the down arrow shows while more programs follow the selected one.
 */
public class ProgramListListener implements AdapterView.OnItemSelectedListener {
	private final NetTVActivity activity;

	public ProgramListListener(NetTVActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		activity.findViewById(R.id.arrow_down_image)
				.setVisibility(position < parent.getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		activity.findViewById(R.id.arrow_down_image).setVisibility(View.INVISIBLE);
	}
}
