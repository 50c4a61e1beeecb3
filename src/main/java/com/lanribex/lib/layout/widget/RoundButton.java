package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanribex.lib.layout.R;

/**
 * A button with an icon, built on a FrameLayout rather than the default
 * android Button class. Listeners and the enabled state are forwarded
 * to the inner layout.
 */
public class RoundButton extends FrameLayout
{
	/**
	 * The inner mainLayout receives the listeners and the enabled state; the outer frame only
	 * hosts it.
	 */
	private FrameLayout mainLayout;
	private ImageView ivIcon;

	public RoundButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Resolve styleable attributes
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.RoundButton);
		// src is null when roundbuttonicon is not set, which leaves the icon empty.
		Drawable src = t.getDrawable(R.styleable.RoundButton_roundbuttonicon);
		t.recycle();

		// Load the XML and provide the parent for inflated views
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating into this attaches the layout and returns this, so the lookups search the
		// button's own children.
		View vRoot = inflater.inflate(R.layout.roundbutton, this);

		mainLayout = (FrameLayout)vRoot.findViewById(R.id.roundbutton_mainlayout);
		ivIcon = (ImageView)vRoot.findViewById(R.id.roundbutton_ivicon);

		// Do not run some functions which are not supported in the editor
		if(!isInEditMode())
		{
			// Skipped in the layout editor, so the preview does not show the icon from the
			// attribute.
			ivIcon.setImageDrawable(src);
		}
	}

	/**
	 * Set the icon drawable.
	 * @param drawable The desired drawable to use as the icon
	 */
	public void setIcon(Drawable drawable)
	{
		ivIcon.setImageDrawable(drawable);
	}

	/**
	 * The same behavior as a normal click listener, however
	 * the click event will only be passed on if the button is enabled.
	 * @param listener Normal click listener
	 */
	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		// Attached to mainLayout, so touches produce clicks only while mainLayout is enabled. The
		// View passed to the listener is mainLayout.
		mainLayout.setOnClickListener(listener);
	}

	/**
	 * The same behavior as a normal long click listener, however
	 * the click event will only be passed on if the button is enabled.
	 * @param l Normal long click listener
	 */
	@Override
	public void setOnLongClickListener(OnLongClickListener l)
	{
		mainLayout.setOnLongClickListener(l);
	}

	/**
	 * The same behavior as a normal touch listener if the button is enabled.
	 * @param l Normal touch listener
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l)
	{
		mainLayout.setOnTouchListener(l);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The outer frame's own enabled flag stays unchanged. isEnabled reads mainLayout, so the
		// two methods stay consistent.
		mainLayout.setEnabled(enabled);
	}

	@Override
	public boolean isEnabled()
	{
		return mainLayout.isEnabled();
	}
}
