package com.lanribex.lib.layout.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanribex.lib.layout.LayoutUtils;

/**
 * The image button on either side of a HeaderView. It shows its pressed drawable while pressed
 * and, in toggle mode, while toggled. The side (0 = left, 1 = right) decides which bottom corner
 * is rounded when rounded corners are enabled.
 */
public class HeaderButton extends ImageView
{
	private int side;
	private boolean toggleModeEnabled;
	private boolean toggled;
	private boolean roundedBottomCorner;

	private Drawable defaultDrawable;
	private Drawable pressedDrawable;

	public HeaderButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.CENTER);
		updateBackground();
	}

	public void setSide(int side)
	{
		this.side = side;
		updateBackground();
	}

	public void setDefaultDrawable(Drawable drawable)
	{
		defaultDrawable = drawable;
		updateImage();
	}

	public void setPressedDrawable(Drawable drawable)
	{
		pressedDrawable = drawable;
		updateImage();
	}

	/**
	 * Leaving toggle mode also clears the toggled state.
	 */
	public void enableToggleMode(boolean enable)
	{
		toggleModeEnabled = enable;
		if (!enable)
		{
			setToggled(false);
		}
	}

	public boolean isToggleModeEnabled()
	{
		return toggleModeEnabled;
	}

	public void setToggled(boolean toggled)
	{
		this.toggled = toggled;
		setSelected(toggled);
	}

	public boolean isToggled()
	{
		return toggled;
	}

	public void enableRoundedBottomCorner(boolean enable)
	{
		roundedBottomCorner = enable;
		updateBackground();
	}

	private void updateImage()
	{
		StateListDrawable sld = new StateListDrawable();
		if (pressedDrawable != null)
		{
			sld.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
			sld.addState(new int[]{android.R.attr.state_selected}, pressedDrawable);
		}
		if (defaultDrawable != null)
		{
			sld.addState(new int[]{}, defaultDrawable);
		}
		setImageDrawable(sld);
	}

	/**
	 * A light overlay marks the pressed state; otherwise the header's own colour shows through.
	 */
	private void updateBackground()
	{
		float radius = roundedBottomCorner ? LayoutUtils.convertDipToPixels(getContext(), 6) : 0;
		float[] radii = new float[8];
		// Order: top-left, top-right, bottom-right, bottom-left, two values each.
		if (side == 1)
		{
			radii[4] = radius;
			radii[5] = radius;
		}
		else
		{
			radii[6] = radius;
			radii[7] = radius;
		}
		ShapeDrawable pressedShape = new ShapeDrawable(new RoundRectShape(radii, null, null));
		pressedShape.getPaint().setColor(Color.argb(64, 255, 255, 255));

		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
		sld.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
		setBackground(sld);
	}
}
