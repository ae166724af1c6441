/*
 * Builds a TV programme screen with a title, a left list, a seven-day week strip and a programme
 * list. onCreate sets the layout, looks up every view, puts focus on the title and only then calls
 * initViews, which fills the two DLBListView adapters and inflates one day cell per weekday. The
 * inflater field is set in onCreate before initViews because initWeekDays uses it to inflate each
 * cell. Focus changes on the title and on each day cell go to listener objects that are given this
 * activity.
 */
package com.zalveno.qdguanghan.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.components.DLBListAdapter;
import com.zalveno.components.DLBListView;
import com.zalveno.bylapps.R;
import com.zalveno.tvui.widget.FocusLinearLayout;

import java.util.Calendar;
import java.util.Date;

public class NetTVActivity extends BaseActivity {
	TextView titleView;
	private DLBListView leftList;
	private DLBListView programList;
	private ImageView arrowImage;
	private FocusLinearLayout weekLayout; // 星期背景
	
	
	private DLBListAdapter leftAdapter;  // 左边大列表适配器
	private DLBListAdapter programAdapter;
	
	

	LayoutInflater inflater;

	private void initViews() {
		initLeftList();
		initWeekDays();
		initProgramList();
	}
	private void initLeftList() {
		leftAdapter = new DLBListAdapter(getApplicationContext(), new LeftListListener(this), null);
		
		leftList.setAdapter(leftAdapter);
		
		leftList.setFocusResId(R.drawable.newui_expandablelistvie_item_selected);
		leftList.setFocusShadowResId(R.drawable.newui_expandablelistvie_item_selected);
		leftList.setFocusViewId(R.id.focus_item);
		leftList.setFrameRate(30);

	}
	private void initWeekDays() {
		String[] weeks = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六",};
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so currentWeek is 0 to 6 and indexes
		// weeks directly; the guard keeps it from going below 0.
		int currentWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (currentWeek < 0) {
			currentWeek = 0;
		}
		long now = System.currentTimeMillis();
		for (int i = 0; i < 7; i ++) {
			// Moves now back or forward to the day of cell i, so the row spans Sunday to Saturday
			// of the current week; on a Wednesday currentWeek is 3, so cell 0 is now minus three
			// days and cell 6 is now plus three days.
			long day = now + (i - currentWeek) * 24 * 60 * 60 * 1000L;
			calendar.setTimeInMillis(day);
			// Calendar.MONTH counts from 0, hence the +1, so 5 March reads "3/5".
			String date = (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DATE);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.weekday, null);
			((TextView)layout.findViewById(R.id.top_text)).setText(weeks[i]);
			((TextView)layout.findViewById(R.id.bottom_text)).setText(date);
			layout.setOnFocusChangeListener(new WeekdayFocusListener(this));
			// Each day cell is 120 pixels wide, with its height wrapping its content.
			layout.setLayoutParams(new LinearLayout.LayoutParams(120, LinearLayout.LayoutParams.WRAP_CONTENT));
			weekLayout.addView(layout);
		}
	}
	private void initProgramList() {
		programAdapter = new DLBListAdapter(getApplicationContext(), new ProgramListListener(this), null);
		programList.setAdapter(programAdapter);
		
		programList.setFocusResId(R.drawable.newui_expandablelistvie_item_selected);
		programList.setFocusShadowResId(R.drawable.newui_expandablelistvie_item_selected);
		programList.setFocusViewId(R.id.focus_item);
		programList.setFrameRate(30);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.net_tv_activity);
		inflater = LayoutInflater.from(this);
		
		titleView = (TextView) findViewById(R.id.left_title);
		leftList = (DLBListView) findViewById(R.id.left_v_list);
		arrowImage = (ImageView) findViewById(R.id.arrow_down_image);
		weekLayout = (FocusLinearLayout) findViewById(R.id.week_layout);
		programList = (DLBListView) findViewById(R.id.program_list);
		
		titleView.setFocusable(true);
		titleView.setOnFocusChangeListener(new TitleFocusListener(this));  // 标题获得焦点时的监听
		titleView.requestFocus();  
		
		initViews();
	}
	@Override
	protected String getPageName() {
		return "NetTVActivity";
	}
}
