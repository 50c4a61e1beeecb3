/*
 * Makes a TextView act as permanently focused: isFocused always reports true, and losing view or
 * window focus is never passed on to TextView. Focus-dependent behaviour such as marquee scrolling
 * therefore keeps running.
 */
package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoScrollingTextView extends TextView {

	public AutoScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoScrollingTextView(Context context) {
		super(context);

	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only focus gain reaches TextView; a focus-loss event is dropped.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		if (focused)
			super.onWindowFocusChanged(focused);
	}

	@Override
	public boolean isFocused() {

		return true;
	}
}
