/*
 * Gives a BaseTextView the regular PT Sans typeface from FontCache when it is constructed, except
 * inside the layout editor.
 */
package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.lanribex.lib.layout.font.FontCache;

public class RegularTextView extends BaseTextView
{
	/**
	 * @param context The Context
	 * @param attrs Attribute set
	 */
	public RegularTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		// The editor preview skips font loading, so there the text keeps its default typeface.
		if(!isInEditMode())
		{
			Typeface typeface = FontCache.getTypeface("fonts/PTSans.ttf", context);
			setTypeface(typeface, Typeface.NORMAL);
		}
	}
}
