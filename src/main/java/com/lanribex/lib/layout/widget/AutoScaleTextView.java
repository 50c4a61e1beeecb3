package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.lanribex.lib.layout.LayoutUtils;

/**
 * A single-line text view that shrinks its text until it fits its width. The size set last (from
 * the layout or setTextSize) is the largest it uses.
 */
public class AutoScaleTextView extends TextView
{
	private static final float MIN_TEXT_SIZE_DP = 8;

	private float maxTextSize;
	private float minTextSize;
	private Paint testPaint;

	public AutoScaleTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		testPaint = new Paint();
		maxTextSize = getTextSize();
		minTextSize = LayoutUtils.convertDipToPixels(context, MIN_TEXT_SIZE_DP);
		setSingleLine(true);
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		super.setTextSize(unit, size);
		maxTextSize = getTextSize();
		refitText(getText().toString(), getWidth());
	}

	private void refitText(String text, int viewWidth)
	{
		// The constructor of TextView sets the text before the fields here exist.
		if (testPaint == null || viewWidth <= 0)
		{
			return;
		}
		int availableWidth = viewWidth - getPaddingLeft() - getPaddingRight();
		float size = maxTextSize;
		testPaint.set(getPaint());
		testPaint.setTextSize(size);
		while (size > minTextSize && testPaint.measureText(text) > availableWidth)
		{
			size -= 1;
			testPaint.setTextSize(size);
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refitText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
		{
			refitText(getText().toString(), w);
		}
	}
}
