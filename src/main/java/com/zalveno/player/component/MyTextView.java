/*
 * A TextView whose isFocused() always answers true, so TextView logic that checks focus treats
 * this view as focused.
 */
package com.zalveno.player.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView
{
    public MyTextView(Context context)
    {
        super(context);
    }

    public MyTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean isFocused()
    {
    	// The view's real focus state is ignored, even while another view holds focus.
    	return true;
    }

}
