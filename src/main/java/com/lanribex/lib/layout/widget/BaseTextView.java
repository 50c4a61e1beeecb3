/*
 * Base text view for the font subclasses. It ellipsizes overflowing text at the end and, at
 * runtime, applies the textview_text_size attribute as an exact pixel size.
 */
package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.lanribex.lib.layout.R;

class BaseTextView extends TextView {

	public BaseTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextView);

		final float textSize = a.getDimension(R.styleable.TextView_textview_text_size, 0);

		a.recycle();

		setEllipsize(TextUtils.TruncateAt.END);

		// A missing attribute reads as 0, which leaves TextView's own size in place.
		if (!isInEditMode() && textSize > 0) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}
}
