/*
 * Lays out a vertical or horizontal run of row containers and counts the items held across them; a
 * data source can be attached for later use.
 */
package net.wellenia.part;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Random;

public class MetroLayout extends LinearLayout {
	private Random random = new Random();
	
	private static int columnSpan = 2;
	private static int rowSpan = 6;
	
	private MetroDataSource dataSource;
	private int currentIndex = 0;
	
	public MetroLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public int getItemCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			// Each direct child must be a LinearLayout or the cast throws, and only its own
			// children are counted, so rows of 3 and 2 items give 5.
			count += ((LinearLayout)getChildAt(i)).getChildCount();
		}
		return count;
	}
	
	public void setMetroDataSource(MetroDataSource dataSource) {
		this.dataSource = dataSource;
	}
}
