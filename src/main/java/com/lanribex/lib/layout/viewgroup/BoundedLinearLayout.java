/*
 * Caps a LinearLayout's measured width and height at optional pixel bounds read from the
 * BoundedView attributes. onMeasure rewrites the incoming measure specs before LinearLayout
 * measures, so the layout and its children are measured within the capped size.
 */
package com.lanribex.lib.layout.viewgroup;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.lanribex.lib.layout.R;

/**
 * Layout which extends the {@link LinearLayout}. It has the added functionality of having a maximum width and/or
 * height for the layout.
 */
public class BoundedLinearLayout extends LinearLayout {

	/**
	 * Maximum width in pixels. A value of 0 means no bound, and it is 0 when the attribute is
	 * absent or the context-only constructor is used.
	 */
	private final int mBoundedWidth;
	private final int mBoundedHeight;

	public BoundedLinearLayout(Context context) {
		super(context);

		mBoundedWidth = 0;
		mBoundedHeight = 0;
	}

	public BoundedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);

		mBoundedWidth = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_width, 0);
		mBoundedHeight = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_height, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Adjust width as necessary
		int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// The spec is only ever shrunk and its mode is kept. For example, a 300px bound with 500px
		// offered becomes 300px, while 200px offered stays 200px.
		if (mBoundedWidth > 0 && mBoundedWidth < measuredWidth) {
			final int measureMode = View.MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mBoundedWidth, measureMode);
		}

		// Adjust height as necessary
		int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		if (mBoundedHeight > 0 && mBoundedHeight < measuredHeight) {
			final int measureMode = View.MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(mBoundedHeight, measureMode);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
