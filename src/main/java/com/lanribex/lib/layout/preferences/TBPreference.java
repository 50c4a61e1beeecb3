/*
 * Applies the library's look to a plain preference row. Binding sets the font, 18 and 16 sp text
 * sizes and side padding on the title and summary views, then builds a pressed-state background
 * from two stored colors. The constructors supply default colors. setSelectColor and setRowType
 * store new values without repainting, so a change shows only once updateLayout runs against a
 * view saved by an earlier bind.
 */
package com.lanribex.lib.layout.preferences;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;

public class TBPreference extends Preference
{
	private TextView subtitleView;
	private TextView titleView;

	private View view;
	/**
	 * The row and pressed colors are kept as fields because updateLayout may run long after they
	 * are set.
	 */
	private int backgroundColor;
	private int selectColor;
	
	public TBPreference(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		setDefaultLayout();
	}

	public TBPreference(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setDefaultLayout();
	}

	public TBPreference(Context context) 
	{
		super(context);
		setDefaultLayout();
	}

    @SuppressWarnings("deprecation")
	@Override
	protected void onBindView(View view) 
    {
    	// Stored for updateLayout, which does nothing until the first bind.
    	this.view = view;
    	titleView = (TextView) view.findViewById(android.R.id.title);
    	titleView.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", getContext()));
    	titleView.setTextSize(18);
    	subtitleView = (TextView) view.findViewById(android.R.id.summary);
    	subtitleView.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", getContext()));
    	subtitleView.setTextSize(16);
    	// The pixel dimension is truncated to a whole number, and only left and right padding are
    	// applied.
    	int padding = (int)getContext().getResources().getDimension(R.dimen.settingspadding);
    	titleView.setPadding(padding,0,padding,0);
    	subtitleView.setPadding(padding,0,padding,0);
    	// The row is painted first, and then the superclass binds the title and summary text.
    	updateLayout();
    	super.onBindView(view);
    }

	private void setDefaultLayout()
	{
		setSelectColor(getContext().getResources().getColor(R.color.darkblue_default));
		setRowType(0);
	}

	public void setSelectColor(int color)
	{
		selectColor = color;
	}
	
	/**
	 * Type 0 selects row1background; any other number selects row2background.
	 */
	public void setRowType(int type)
	{
		if(type==0)
		{
			backgroundColor = getContext().getResources().getColor(R.color.row1background);
		}
		else
		{
			backgroundColor = getContext().getResources().getColor(R.color.row2background);
		}
	}

	public void updateLayout()
	{
		if(view == null)
		{
			return;
		}
		StateListDrawable sld = new StateListDrawable();
		ShapeDrawable shapeSelected =null;
		ShapeDrawable shapeDefault =null;

		float[] rectangleCornerRadii = new float[8];
		rectangleCornerRadii[0] = 0;
		rectangleCornerRadii[1] = 0;
		rectangleCornerRadii[2] = 0;
		rectangleCornerRadii[3] = 0;
		rectangleCornerRadii[4] = 0;
		rectangleCornerRadii[5] = 0;
		rectangleCornerRadii[6] = 0;
		rectangleCornerRadii[7] = 0;

		// Both drawables share one shape with zero radii, and each has its own paint color.
		RoundRectShape rra = new RoundRectShape(rectangleCornerRadii, null, null);
		shapeSelected = new ShapeDrawable(rra);
		shapeSelected.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		shapeSelected.getPaint().setColor(selectColor);
		shapeDefault = new ShapeDrawable(rra);
		shapeDefault.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		shapeDefault.getPaint().setColor(backgroundColor);

		// Order matters because the first matching entry wins, so pressed is checked ahead of the
		// enabled and disabled entries, which both use the row color.
		sld.addState(new int[]{android.R.attr.state_pressed}, shapeSelected);
		sld.addState(new int[]{-android.R.attr.state_enabled}, shapeDefault);
		sld.addState(new int[]{android.R.attr.state_enabled},shapeDefault);

		// Before API 16 only setBackgroundDrawable is available.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			view.setBackgroundDrawable(sld);
		} 
		else
		{
			view.setBackground(sld);
		}
	}
}
