/*
 * Text view that, outside the layout editor, draws its text in the bundled bold font loaded
 * through FontCache.
 */
package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lanribex.lib.layout.font.FontCache;

public class BoldTextView extends BaseTextView {

	public BoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (!isInEditMode()) {
			setTypeface(FontCache.getTypeface("fonts/PTSansBold.ttf", context), Typeface.NORMAL);
		}
	}
}
