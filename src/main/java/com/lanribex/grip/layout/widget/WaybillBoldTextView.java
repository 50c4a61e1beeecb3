/*
 * A bold text view that colors its text from the bgbtextcolorlist color state list, so the color
 * follows the view's state.
 */
package com.lanribex.grip.layout.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.lanribex.grip.R;
import com.lanribex.lib.layout.widget.BoldTextView;

public class WaybillBoldTextView extends BoldTextView {

    public WaybillBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(getResources().getColorStateList(R.color.bgbtextcolorlist));
    }
}
