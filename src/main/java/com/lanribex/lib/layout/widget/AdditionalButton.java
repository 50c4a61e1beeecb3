/*
 * Builds a rounded button from an inflated layout holding an icon and a title, both hidden at
 * runtime until set. The background is a pressed/normal StateListDrawable on the inner layout,
 * rebuilt by setColor and setPressedColor. setIcon, setTitle and setVisibility each register a
 * one-shot global-layout listener. After the next layout pass, that listener shows or hides the
 * icon and title and sizes the icon from the measured width. Clicks are routed to the inner
 * layout.
 */
package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.R;

public class AdditionalButton extends LinearLayout {

	private LinearLayout mainLayout;

	private RegularTextView tvTitle;
	private ImageView ivIcon;

	private Drawable icon;
	private String title;
	/**
	 * Normal (unpressed) background colour, kept so setPressedColor can rebuild the background
	 * without losing it.
	 */
	private int color_2;
	private int pressedColor;

	/**
	 * Kept for resource lookups in setColor and in the deferred layout listener.
	 */
	private Context context;

	public AdditionalButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root attaches the layout's views as its children, so the
		// findViewById calls below find them.
		final View view = inflater.inflate(R.layout.additionalbutton, this);

		mainLayout = (LinearLayout) view.findViewById(R.id.additionalitem_mainlayout);

		tvTitle = (RegularTextView) view.findViewById(R.id.additionalbutton_tvtitle);
		ivIcon = (ImageView) view.findViewById(R.id.additionalbutton_ivicon);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdditionalButton);

		// Colours, hidden children and minimum sizes are applied only at runtime. In the layout
		// editor the inflated views keep their XML state.
		if (!isInEditMode()) {

			color_2 = a.getColor(R.styleable.AdditionalButton_additionalbuttoncolor, getResources().getColor(
					R.color.white));

			pressedColor = a.getColor(R.styleable.AdditionalButton_additionalbuttonpressedcolor, getResources()
					.getColor(R.color.darkblue_default));

			setColor(color_2, pressedColor);

			ivIcon.setVisibility(View.GONE);
			tvTitle.setVisibility(View.GONE);

			// Minimum height and width both use the row height, so an empty button is at least a
			// square tile of row height.
			mainLayout.setMinimumHeight(LayoutUtils.getRowHeight(context));

			mainLayout.setMinimumWidth(LayoutUtils.getRowHeight(context));
		}

		a.recycle();
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;

		// A null icon leaves the old drawable on the ImageView. The deferred update then hides the
		// ImageView because the field is null.
		if (icon != null) {
			ivIcon.setImageDrawable(icon);
		}

		updateLayout();
	}

	public void setTitle(String title) {
		this.title = title;

		// An empty or null title keeps the old text. The deferred update hides the TextView
		// because the field is empty.
		if (!TextUtils.isEmpty(title)) {
			tvTitle.setText(title);
		}

		updateLayout();
	}

	// Applies icon and title visibility once the layout has been measured.
	@SuppressWarnings("deprecation")
	private void updateLayout() {
		// Each call adds another listener. Each one reads the icon and title fields when it runs,
		// then removes itself after one run.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				if (icon != null) {
					ivIcon.setVisibility(View.VISIBLE);

					tvTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					// Beside an icon, the title is left-aligned with its left padding cleared and
					// its right padding kept.
					tvTitle.setPadding(0, 0, (int) tvTitle.getPaddingRight(), 0);

				} else {
					ivIcon.setVisibility(View.GONE);

					tvTitle.setGravity(Gravity.CENTER);
					// Without an icon the title is centred, and its right padding is copied to the
					// left so the text stays balanced.
					tvTitle.setPadding((int) tvTitle.getPaddingRight(), 0, (int) tvTitle.getPaddingRight(), 0);

				}

				if (!TextUtils.isEmpty(title)) {
					tvTitle.setVisibility(View.VISIBLE);

					ViewGroup.LayoutParams layoutParam = ivIcon.getLayoutParams();
					// With a title present, the icon gets a fixed width of 30dp.
					layoutParam.width = (int) (LayoutUtils.convertDipToPixels(context, 30));

					ivIcon.setLayoutParams(layoutParam);
				} else {
					tvTitle.setVisibility(View.GONE);

					ViewGroup.LayoutParams layoutParam = ivIcon.getLayoutParams();
					// Without a title, the icon fills the measured width minus default_margin on
					// each side. For example, 200px wide with a 16px margin gives 168px. This
					// needs getWidth after layout, which is why the update is deferred.
					layoutParam.width = (int) (mainLayout.getWidth() - (2 * context.getResources().getDimension(
							R.dimen.default_margin)));

					ivIcon.setLayoutParams(layoutParam);
				}

				// removeOnGlobalLayoutListener exists from API 16. Older versions only offer the
				// deprecated name.
				if (Build.VERSION.SDK_INT >= 16) {
					getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

			}
		});
	}

	public void setColor(int color, int pressedColor) {
		color_2 = color;
		this.pressedColor = pressedColor;

		final StateListDrawable sld = new StateListDrawable();

		final int radius = (int) context.getResources().getDimension(R.dimen.cornerradius);
		// Eight radii set the same x and y radius on all four corners.
		final float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		final RoundRectShape rr = new RoundRectShape(radii, null, null);

		final ShapeDrawable normal = new ShapeDrawable(rr);
		normal.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		normal.getPaint().setColor(color);

		final ShapeDrawable pressed = new ShapeDrawable(rr);
		pressed.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		pressed.getPaint().setColor(pressedColor);

		// Pressed must be added before enabled, because StateListDrawable uses the first matching
		// entry. Reversed, a pressed enabled button would show the normal colour.
		sld.addState(new int[] { android.R.attr.state_pressed }, pressed);
		sld.addState(new int[] { android.R.attr.state_enabled }, normal);

		if (Build.VERSION.SDK_INT < 16) {
			mainLayout.setBackgroundDrawable(sld);
		} else {
			mainLayout.setBackground(sld);
		}
	}

	public void setTextcolor(ColorStateList color) {
		tvTitle.setTextColor(color);
	}

	public void setPressedColor(int color) {
		pressedColor = color;

		// Rebuilds the whole background, pairing the stored normal colour with the new pressed
		// colour.
		setColor(color_2, color);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener goes to the inner layout, which carries the state background, rather than
		// to this outer view.
		mainLayout.setOnClickListener(l);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Re-runs the deferred icon and title update after the visibility change.
		updateLayout();
	}
}
