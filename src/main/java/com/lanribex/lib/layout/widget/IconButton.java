/*
 * Button made of an inflated layout holding an icon and a title, configured from attributes for
 * background colour, text colour, text size, icon and title. Background and title colour are state
 * lists for disabled, pressed and enabled. In both, the pressed shade is the given colour with its
 * HSV value scaled by 0.8. Clicks, long clicks, touches and the enabled flag are all forwarded to
 * the inner layout.
 */
package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;

public class IconButton extends LinearLayout {
	private LinearLayout mainLayout;
	
	private TextView tvTitle;
	private ImageView ivIcon;
	
	private Context context;
	
	/**
	 * Holds a click listener that arrived before mainLayout was assigned, until the constructor
	 * applies it.
	 */
	private OnClickListener pendingClickListener;
	
	public IconButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconButton);
		final int color = a.getColor(R.styleable.IconButton_iconbuttoncolor, getResources().getColor(R.color.lightblue_default));
		final int textcolor = a.getColor(R.styleable.IconButton_iconbuttontextcolor, getResources().getColor(R.color.white));
		// The default is 16 raw pixels, not sp, because getDimensionPixelSize returns its default
		// unconverted and the size is applied with COMPLEX_UNIT_PX.
		final int textSize = a.getDimensionPixelSize(R.styleable.IconButton_iconbuttontextsize, 16);
		final Drawable icon = a.getDrawable(R.styleable.IconButton_iconbuttonicon);
		final String title = a.getString(R.styleable.IconButton_iconbuttontitle);
		// Recycled before inflation, since every needed value has already been copied into locals.
		a.recycle();
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.iconbutton, this);
		
		mainLayout = (LinearLayout) view.findViewById(R.id.iconbutton_mainlayout);
		if (pendingClickListener != null) {
			mainLayout.setOnClickListener(pendingClickListener);
			pendingClickListener = null;
		}
		
		tvTitle = (TextView) view.findViewById(R.id.iconbutton_tvtitle);
		ivIcon = (ImageView) view.findViewById(R.id.iconbutton_ivicon);
		
		// Colours, font, size, title and icon are applied only at runtime, not in the layout
		// editor.
		if(!isInEditMode()) {
			setColor(color);
			setTextColor(textcolor);
			
			tvTitle.setTypeface(FontCache.getTypeface("fonts/PTSansBold.ttf", context), Typeface.NORMAL);
			
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			
			tvTitle.setText(title);
			
			ivIcon.setImageDrawable(icon);
		} 
	}
	
	public void setColor(int color) {
		final StateListDrawable sld = new StateListDrawable();

		final int radius = (int) context.getResources().getDimension(R.dimen.cornerradius);
		final float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		final RoundRectShape rr = new RoundRectShape(radii, null, null);

		final ShapeDrawable normal = new ShapeDrawable(rr);
		normal.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		normal.getPaint().setColor(color);
		
		final float[] hsv = new float[3];
		// Darkens the colour by 20 percent of its brightness: an HSV value of 1.0 becomes 0.8, hue
		// and saturation are unchanged, and black stays black.
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f; // value component
		final int pressedColor = Color.HSVToColor(hsv);

		final ShapeDrawable pressed = new ShapeDrawable(rr);
		pressed.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		pressed.getPaint().setColor(pressedColor);
		
		final ShapeDrawable disabled = new ShapeDrawable(rr);
		disabled.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		// The disabled colour comes from a fixed resource, whatever colour was passed.
		disabled.getPaint().setColor(getResources().getColor(R.color.buttondisabled));

		// StateListDrawable takes the first match, so the disabled entry comes first, then
		// pressed, then enabled. The negated attribute matches a view that is not enabled.
		sld.addState(new int[] { -android.R.attr.state_enabled }, disabled);
		sld.addState(new int[] { android.R.attr.state_pressed }, pressed);
		sld.addState(new int[] { android.R.attr.state_enabled }, normal);

		if (Build.VERSION.SDK_INT < 16) {
			mainLayout.setBackgroundDrawable(sld);
		} else {
			mainLayout.setBackground(sld);
		}
	}
	
	public void setTextColor(int color) {
		// Same state order as the background. Disabled text keeps the normal colour; only the
		// pressed state uses the darker shade.
		final int[][] states = new int[][] {
				new int[] { -android.R.attr.state_enabled },
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_enabled },
			};
		
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.8f; // value component

		final int[] colors = new int[] {
				color,
				Color.HSVToColor(hsv),
				color
			};

		ColorStateList colorList = new ColorStateList(states, colors);
		
		tvTitle.setTextColor(colorList);
	}
	
	public void setIcon(Drawable icon) {
		ivIcon.setImageDrawable(icon);
	}
	
	public void setTextSize(float size) {
		// Unlike the constructor's pixel size, this one-argument form uses TextView's default
		// unit, sp.
		tvTitle.setTextSize(size);
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Before inflation there is no inner layout, so the listener is parked for the
		// constructor.
		if (mainLayout == null) {
			pendingClickListener = listener;
			return;
		}
		mainLayout.setOnClickListener(listener);
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		mainLayout.setOnLongClickListener(l);
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		mainLayout.setOnTouchListener(l);
	}
	
	public void setText(CharSequence text) {
		tvTitle.setText(text);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// The enabled state lives only on the inner layout, and isEnabled reads it back from
		// there. This view's own flag is not changed.
		mainLayout.setEnabled(enabled);
	}
	
	@Override
	public boolean isEnabled() {
		return mainLayout.isEnabled();
	}
	
	public String getText() {
		// Returns the title as a plain string, dropping any styling spans.
		return tvTitle.getText().toString();
	}
}
