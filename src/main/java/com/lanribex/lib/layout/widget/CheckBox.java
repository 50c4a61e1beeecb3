/*
 * Platform check box created from XML whose tick graphic is replaced by the library's checkbox
 * drawable.
 */
package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.lanribex.lib.layout.R;

public class CheckBox extends android.widget.CheckBox {

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);

		setButtonDrawable(getResources().getDrawable(R.drawable.checkbox));
	}
}
