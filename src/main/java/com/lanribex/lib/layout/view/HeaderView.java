/*
 * Builds a title bar from the headerview layout: a title, an optional subtitle and a hidden button
 * on each side, styled from XML attributes with fallback colors and sizes. Once enabled, each side
 * button sends its clicks to one of two places. In toggle mode it flips its toggled state and then
 * calls that side's toggle listeners; otherwise it calls that side's click listeners. Enabling or
 * disabling either button recomputes the text padding. The bar's background and both buttons share
 * the rounded-bottom flag, so changing it repaints all three. Every method relies on the child
 * views found in the constructor, and these are not looked up in edit mode.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;

import java.util.ArrayList;

public class HeaderView extends FrameLayout
{
	private FrameLayout mainLayout;
	private TextView tvSubtitle;
	private HeaderButton leftHeaderButton;
	private HeaderButton rightHeaderButton;
	private TextView tvTitle;

	private Context _context;
	private boolean leftHeaderButtonEnabled;
	private boolean rightHeaderButtonEnabled;
	/**
	 * Read by setBackgroundColor, and passed to each button when that button is enabled.
	 */
	private boolean roundedBottomCorners;
	/**
	 * Holds the color from the XML attribute or its default; enableRoundedBottomCorners repaints
	 * with this value, not with a color later passed to setBackgroundColor.
	 */
	private int backgroundcolor;

	/**
	 * Listeners are kept per side and per mode, and the click handlers call them in the order they
	 * were added.
	 */
	private ArrayList<HeaderButtonClickListener> leftHeaderButtonClickListeners;
	private ArrayList<HeaderButtonClickListener> rightHeaderButtonClickListeners;

	private ArrayList<HeaderButtonToggleListener> leftHeaderButtonToggleListeners;
	private ArrayList<HeaderButtonToggleListener> rightHeaderButtonToggleListeners;

	public interface HeaderButtonClickListener
	{
		void onHeaderButtonClicked(HeaderButton headerButton);
	}

	public interface HeaderButtonToggleListener
	{
		void onHeaderButtonToggled(HeaderButton headerButton, boolean isToggled);
	}

	public HeaderView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		_context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.headerview, this);
		rightHeaderButtonClickListeners = new ArrayList<HeaderButtonClickListener>();
		leftHeaderButtonClickListeners = new ArrayList<HeaderButtonClickListener>();

		rightHeaderButtonToggleListeners = new ArrayList<HeaderButtonToggleListener>();
		leftHeaderButtonToggleListeners = new ArrayList<HeaderButtonToggleListener>();

		// In the layout editor only the layout is inflated, and the child view fields stay null.
		if(!isInEditMode())
		{
			// Read from the array of attributes.
			TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.HeaderView);
			backgroundcolor = typeArray.getColor(R.styleable.HeaderView_header_background_color, this.getResources().getColor(R.color.darkblue_dark));
			// The 15 dp fallback is converted to pixels because the sizes are applied with
			// COMPLEX_UNIT_PX further down, which avoids scaling for density a second time.
			float titleTextSize = typeArray.getDimension(R.styleable.HeaderView_header_title_text_size, LayoutUtils.convertDipToPixels(context,15));

			float subtitleTextSize = typeArray.getDimension(R.styleable.HeaderView_header_subtitle_text_size, LayoutUtils.convertDipToPixels(context,15));
			int titleColor = typeArray.getColor(R.styleable.HeaderView_header_title_color, this.getResources().getColor(R.color.white));
			int subtitleColor = typeArray.getColor(R.styleable.HeaderView_header_subtitle_color, this.getResources().getColor(R.color.white));

			String titleString = typeArray.getString(R.styleable.HeaderView_header_title);
			String subtitleString = typeArray.getString(R.styleable.HeaderView_header_subtitle);
			// All attribute values are copied out before recycle, which returns the array for
			// reuse.
			typeArray.recycle();

			// These flags must be set before the enable calls and setBackgroundColor further down,
			// because those calls read them.
			roundedBottomCorners = false;
			leftHeaderButtonEnabled = false;
			rightHeaderButtonEnabled = false;

			// Layouts
			mainLayout = (FrameLayout)view.findViewById(R.id.header_mainlayout);
			tvTitle = (TextView)view.findViewById(R.id.header_tvTitle);
			tvSubtitle = (TextView)view.findViewById(R.id.header_tvSubtitle);

			// side 1 = right, side 0 = left
			rightHeaderButton = (HeaderButton)view.findViewById(R.id.header_rightheaderbutton);
			rightHeaderButton.setSide(1);
			leftHeaderButton = (HeaderButton)view.findViewById(R.id.header_leftheaderbutton);
			leftHeaderButton.setSide(0);

			if(titleString!=null)
			{
				setTitle(titleString);
			}

			if(subtitleString!=null)
			{
				setSubtitle(subtitleString);
			}

			tvTitle.setTypeface(FontCache.getTypeface("fonts/PTSansBold.ttf", context), Typeface.NORMAL);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
			tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);

			tvSubtitle.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
			tvSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtitleTextSize);
			tvSubtitle.setGravity(Gravity.CENTER_HORIZONTAL);
			tvSubtitle.setVisibility(View.GONE);

			// Disabling both buttons hides them and, through updateHeaderButtonLayout, gives the
			// title and subtitle the no-button padding.
			enableRightHeaderButton(false);
			enableLeftHeaderButton(false);

			setBackgroundColor(backgroundcolor);
			setTitleColor(titleColor);
			setSubtitleColor(subtitleColor);

			// The bar's minimum height and each button's minimum width use the same font-scaled
			// row height, so a button is at least as wide as the bar is tall.
			mainLayout.setMinimumHeight(LayoutUtils.getRowHeight(context));
			rightHeaderButton.setMinimumWidth(LayoutUtils.getRowHeight(context));
			leftHeaderButton.setMinimumWidth(LayoutUtils.getRowHeight(context));
		}
	}

	public void setTitle(String title)
	{
		tvTitle.setText(title);
	}

	/**
	 * Setting any subtitle, empty text included, makes it visible; removeSubtitle hides it but
	 * keeps the text.
	 */
	public void setSubtitle(String subtitle)
	{
		tvSubtitle.setText(subtitle);
		tvSubtitle.setVisibility(View.VISIBLE);
	}

	public void removeSubtitle()
	{
		tvSubtitle.setVisibility(View.GONE);
	}

	/**
	 * Overrides the View method but paints mainLayout with a shape drawable instead of this view;
	 * the color is not saved into backgroundcolor.
	 */
	@Override
	public void setBackgroundColor(int color)
	{
		StateListDrawable sld = new StateListDrawable();
		ShapeDrawable shapeSelected =null;

		float[] rectangleCornerRadii = null;
		// RoundRectShape reads the radii as x/y pairs for the top-left, top-right, bottom-right
		// and bottom-left corners, so setting indexes 4 to 7 rounds only the bottom corners.
		if(roundedBottomCorners)
		{
			// Only the bottom corners get the 6dp radius of the header buttons.
			float radius = LayoutUtils.convertDipToPixels(_context, 6);
			rectangleCornerRadii = new float[8];
			rectangleCornerRadii[0] = 0;
			rectangleCornerRadii[1] = 0;
			rectangleCornerRadii[2] = 0;
			rectangleCornerRadii[3] = 0;
			rectangleCornerRadii[4] = radius;
			rectangleCornerRadii[5] = radius;
			rectangleCornerRadii[6] = radius;
			rectangleCornerRadii[7] = radius;
		}
		else
		{
			rectangleCornerRadii = new float[8];
			rectangleCornerRadii[0] = 0;
			rectangleCornerRadii[1] = 0;
			rectangleCornerRadii[2] = 0;
			rectangleCornerRadii[3] = 0;
			rectangleCornerRadii[4] = 0;
			rectangleCornerRadii[5] = 0;
			rectangleCornerRadii[6] = 0;
			rectangleCornerRadii[7] = 0;
		}

		RoundRectShape rra = new RoundRectShape(rectangleCornerRadii, null, null);

		shapeSelected = new ShapeDrawable(rra);
		shapeSelected.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		shapeSelected.getPaint().setColor(color);

		sld.addState(new int[]{}, shapeSelected);

		// API 16 added setBackground, so earlier releases need the deprecated setter.
		if(Build.VERSION.SDK_INT < 16 )
		{
			mainLayout.setBackgroundDrawable(shapeSelected);
		} 
		else
		{
			mainLayout.setBackground(shapeSelected);
		}

	}

	public void setTitleColor(int color)
	{
		tvTitle.setTextColor(color);
	}

	public void setSubtitleColor(int color)
	{
		tvSubtitle.setTextColor(color);
	}

	/**
	 * Adds to the list instead of replacing, so a listener registered twice runs twice per click,
	 * and nothing in this class removes listeners.
	 */
	public void setOnRightHeaderButtonClickListener(HeaderButtonClickListener listener)
	{
		rightHeaderButtonClickListeners.add(listener);
	}

	public void setOnLeftHeaderButtonClickListener(HeaderButtonClickListener listener)
	{
		leftHeaderButtonClickListeners.add(listener);
	}

	public void setOnRightHeaderButtonToggleListener(HeaderButtonToggleListener listener)
	{
		rightHeaderButtonToggleListeners.add(listener);
	}

	public void setOnLeftHeaderButtonToggleListener(HeaderButtonToggleListener listener)
	{
		leftHeaderButtonToggleListeners.add(listener);
	}

	/**
	 * Each call with true installs a new click handler in place of the previous one; listeners
	 * added earlier keep working because they live in the lists, not in the handler.
	 */
	public void enableRightHeaderButton(boolean enable)
	{
		rightHeaderButtonEnabled = enable;
		if(rightHeaderButtonEnabled)
		{
			rightHeaderButton.setVisibility(View.VISIBLE);
			rightHeaderButton.enableRoundedBottomCorner(roundedBottomCorners);
			rightHeaderButton.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// In toggle mode the state flips first, so toggle listeners receive the new
					// state. Click listeners are skipped in this mode, and toggle listeners are
					// skipped otherwise.
					if(rightHeaderButton.isToggleModeEnabled())
					{
						rightHeaderButton.setToggled(!rightHeaderButton.isToggled());
						for(HeaderButtonToggleListener listener:rightHeaderButtonToggleListeners)
						{
							listener.onHeaderButtonToggled(rightHeaderButton, rightHeaderButton.isToggled());
						}
					}
					else
					{
						for(HeaderButtonClickListener listener:rightHeaderButtonClickListeners)
						{
							listener.onHeaderButtonClicked(rightHeaderButton);
						}
					}
				}
			});
		}
		else
		{
			// A GONE button takes no space and cannot be tapped, even though its old click handler
			// stays attached.
			rightHeaderButton.setVisibility(View.GONE);
		}

		// The padding depends on both flags, so it is recomputed after either side changes.
		updateHeaderButtonLayout();
	}

	public void enableLeftHeaderButton(boolean enable)
	{
		leftHeaderButtonEnabled = enable;
		if(leftHeaderButtonEnabled)
		{
			leftHeaderButton.setVisibility(View.VISIBLE);
			leftHeaderButton.enableRoundedBottomCorner(roundedBottomCorners);
			leftHeaderButton.setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					if(leftHeaderButton.isToggleModeEnabled())
					{
						leftHeaderButton.setToggled(!leftHeaderButton.isToggled());
						for(HeaderButtonToggleListener listener:leftHeaderButtonToggleListeners)
						{
							listener.onHeaderButtonToggled(leftHeaderButton, leftHeaderButton.isToggled());
						}
					}
					else
					{
						for(HeaderButtonClickListener listener:leftHeaderButtonClickListeners)
						{
							listener.onHeaderButtonClicked(leftHeaderButton);
						}
					}
				}
			});
		}
		else
		{
			leftHeaderButton.setVisibility(View.GONE);
		}
		updateHeaderButtonLayout();
	}

	/**
	 * Any enabled button switches both sides to the button padding, which keeps the centered text
	 * symmetric when only one side shows a button. For example, left enabled and right disabled
	 * still gives headerviewbuttonpadding on both the left and the right.
	 */
	private void updateHeaderButtonLayout()
	{
		int defaultPadding;
		int estimatedRightPaddingWithButtons;

		if(!rightHeaderButtonEnabled && !leftHeaderButtonEnabled)
		{
			defaultPadding = (int)getResources().getDimension(R.dimen.headerviewdefaultpadding);
			estimatedRightPaddingWithButtons = (int)getResources().getDimension(R.dimen.headerviewdefaultpadding);
		}
		else
		{
			defaultPadding = (int)getResources().getDimension(R.dimen.headerviewbuttonpadding);
			estimatedRightPaddingWithButtons = (int)getResources().getDimension(R.dimen.headerviewbuttonpadding);
		}
		tvTitle.setPadding(defaultPadding, tvTitle.getPaddingTop(), estimatedRightPaddingWithButtons, tvTitle.getPaddingBottom());
		tvSubtitle.setPadding(defaultPadding, tvSubtitle.getPaddingTop(), estimatedRightPaddingWithButtons, tvSubtitle.getPaddingBottom());
	}

	public void setRightHeaderButtonDrawables(Drawable defaultImage, Drawable secondaryImage)
	{
		rightHeaderButton.setDefaultDrawable(defaultImage);
		// With no secondary image, the pressed state shows the default image, so pressing causes
		// no visual change.
		if(secondaryImage==null)
		{
			rightHeaderButton.setPressedDrawable(defaultImage);
		}
		else
		{
			rightHeaderButton.setPressedDrawable(secondaryImage);
		}
	}

	public void setLeftHeaderButtonDrawables(Drawable defaultImage, Drawable secondaryImage)
	{
		leftHeaderButton.setDefaultDrawable(defaultImage);
		if(secondaryImage==null)
		{
			leftHeaderButton.setPressedDrawable(defaultImage);
		}
		else
		{
			leftHeaderButton.setPressedDrawable(secondaryImage);
		}
	}

	/**
	 * Passes the same flag to enableToggleMode after enabling, so turning the button off here also
	 * calls enableToggleMode(false).
	 */
	public void enableRightHeaderToggleButton(boolean enable)
	{
		enableRightHeaderButton(enable);
		rightHeaderButton.enableToggleMode(enable);
	}

	public void enableLeftHeaderToggleButton(boolean enable)
	{
		enableLeftHeaderButton(enable);
		leftHeaderButton.enableToggleMode(enable);

	}

	/**
	 * Sends the flag to both buttons even when they are hidden, then repaints the bar with the
	 * attribute color.
	 */
	public void enableRoundedBottomCorners(boolean enable)
	{
		roundedBottomCorners = enable;
		rightHeaderButton.enableRoundedBottomCorner(roundedBottomCorners);
		leftHeaderButton.enableRoundedBottomCorner(roundedBottomCorners);
		setBackgroundColor(backgroundcolor);
	}

	public boolean isRightHeaderButtonToggled()
	{
		return rightHeaderButton.isToggled();
	}

	/**
	 * Changes only the state; no toggle listener is called.
	 */
	public void setRightHeaderButtonToggled(boolean isToggled)
	{
		rightHeaderButton.setToggled(isToggled);
	}

	public boolean isLeftHeaderButtonToggled()
	{
		return leftHeaderButton.isToggled();
	}

	public void setLeftHeaderButtonToggled(boolean isToggled)
	{
		leftHeaderButton.setToggled(isToggled);
	}
	
	/**
	 * Reports the stored flag, which follows visibility: true means VISIBLE and false means GONE.
	 */
	public boolean isRightHeaderButtonEnabled()
	{
		return rightHeaderButtonEnabled;
	}
	
	public boolean isLeftHeaderButtonEnabled()
	{
		return leftHeaderButtonEnabled;
	}
}
