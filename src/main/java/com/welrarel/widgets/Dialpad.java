/*
 * Builds the keypad in code and reports taps. Each key's index into KEYS is stored as its tag, and
 * onClick maps the tag back to its character for the listener.
 */
package com.welrarel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The in-call keypad: 1-9, *, 0, # in four rows. A key reports its index and its character.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener {
    private static final char[] KEYS = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
    private OnDialKeyListener listener;

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int col = 0; col < 3; col++) {
                Button key = new Button(context);
                // The index is row * 3 + col, so row 3 gives 9, 10 and 11 for *, 0 and #.
                key.setText(String.valueOf(KEYS[row * 3 + col]));
                key.setTag(row * 3 + col);
                key.setOnClickListener(this);
                // Zero width with weight 1 splits each row into three equal columns.
                line.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        if (listener != null) {
            // The char widens to int on the way, so '0' arrives as 48 and '#' as 35. With no
            // listener set, taps are ignored.
            listener.onTrigger(index, KEYS[index]);
        }
    }

    public interface OnDialKeyListener {
        void onTrigger(int keyIndex, int keyChar);
    }
}
