/*
 * A RadioGroup that lays its children out in one horizontal row, with each child overlapping the
 * previous one by spacing pixels. onMeasure sums the child widths, subtracts the overlaps and adds
 * padding into childrenWidth, which onLayout later reads to centre the row. onLayout casts every
 * child to RadioButton and makes each one bold.
 */
package net.wellenia.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.wellenia.util.Logger;

public class MyRadioGroup extends RadioGroup {
	private static final String TAG = MyRadioGroup.class.getName();
	// 相邻子视图之间的重叠宽度
	private int spacing = 10;
	// 对齐方式：3 左对齐（默认），1 水平居中，5 右对齐
	private int gravity = 3;
	// 所有子视图的总宽度
	private int childrenWidth = 0;

	public MyRadioGroup(Context context) {
		super(context);
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Logger.log(TAG, "onLayout : changed_" + changed + " l_" + l + " t_" + t + " r_" + r + " b_" + b);
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		// 不属于左对齐就需要重新设定其Left坐标
		if (gravity != 3) {
			switch (gravity) {
			case 1:
				// For centring, half of the width left over goes before the first child. For
				// example, a 300-wide group with childrenWidth 200 starts 50 past the left
				// padding.
				childLeft += (r - l - childrenWidth) / 2;
				break;
			case 5:
				childLeft = getRight() - getLeft() + getPaddingLeft() - getMeasuredWidth();
				break;
			}
		}
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// 遍历所有子视图
			RadioButton child = (RadioButton) getChildAt(i);
			// Hidden children take no slot, so the next visible child starts where this one would
			// have.
			if (child == null || child.getVisibility() == View.GONE) {
				continue;
			}
			// 取得子视图的宽和高
			child.setTypeface(Typeface.DEFAULT_BOLD);
			final int cw = child.getMeasuredWidth();
			final int ch = child.getMeasuredHeight();
			// 重新设定子视图的left和right坐标
			// spacing是相邻子视图的重叠宽度
			Logger.log(TAG, "onLayout : childLeft" + childLeft);
			child.layout(childLeft, childTop, childLeft + cw, childTop + ch);
			// The next child starts spacing pixels before this one ends. With widths of 80 and
			// spacing 10, the lefts are 0, 70 and 140.
			childLeft += cw - spacing;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		childrenWidth = 0;
		int childrenHeight = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// 遍历所有子视图
			View child = getChildAt(i);
			if (child != null) {
				// 测量子视图并累加其宽度
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
				childrenWidth += child.getMeasuredWidth();
				childrenHeight = Math.max(childrenHeight, child.getMeasuredHeight());
			}
		}
		// Between count children there are count - 1 overlaps. For example, three 80-wide children
		// with spacing 10 and no padding give 240 - 20 = 220.
		childrenWidth += getPaddingLeft() + getPaddingRight() - (count - 1) * spacing;
		// 设定容器视图的宽和高
		setMeasuredDimension(resolveSize(childrenWidth, widthMeasureSpec),
				resolveSize(childrenHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
		Logger.log(TAG,"onMeasure : Width_"+resolveSize(childrenWidth, widthMeasureSpec)+" Height_"+resolveSize(getMeasuredHeight(), heightMeasureSpec));
	}
	
    /**
     * 设置重叠值
     * @param mOverrideValue 相邻子视图之间的重叠宽度
     */
    public void setmOverrideValue(int mOverrideValue) {
            // The new overlap takes effect at the next measure and layout pass.
            this.spacing = mOverrideValue;
    }
}
