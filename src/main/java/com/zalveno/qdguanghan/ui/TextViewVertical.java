/*
 * Rewrites any text given to setText before the TextView lays it out, so that each character ends
 * up on its own line.
 */
package com.zalveno.qdguanghan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that sets its text top to bottom, one character a line.
 */
public class TextViewVertical extends TextView {

    public TextViewVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Null, empty and one-character text pass through unchanged. For "abc" the builder holds
        // "a\nb\nc": two newlines for three characters.
        if (text != null && text.length() > 1) {
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                if (i > 0) {
                    lines.append('\n');
                }
                lines.append(text.charAt(i));
            }
            text = lines;
        }
        super.setText(text, type);
    }
}
