package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;

/**
 * A large button that can support an indicator
 */
public class LargeButton extends FrameLayout
{
	/**
	 * mainLayout carries the background, listeners and enabled state. indicatorView is the view
	 * that setIndicator shows, hides and recolours.
	 */
	private FrameLayout mainLayout;
	private TextView tvTitle;
	private LinearLayout indicatorView;
	private Context context;
	/**
	 * Mirrors the last setEnabled value. This class never changes the outer FrameLayout's own
	 * enabled flag.
	 */
	private boolean enabled;
	private int backgroundColor;
	private int textcolor;

	/** No indicator is shown */
	public static final int INDICATOR_NONE = 0;
	/** The indicator will appear green */
	public static final int INDICATOR_POSITIVE = 1;
	/** The indicator will appear red */
	public static final int INDICATOR_NEGATIVE = 2;

	/**
	 * Holds one of the INDICATOR_ values and starts at INDICATOR_NONE (0). setColor compares it
	 * with the literals 1 and 2, so renumbering the constants means editing setColor too.
	 */
	private int indicatorState;

	/**
	 * Create the button. The inner padding comes from the 'largebuttontextpadding' and
	 * 'largebuttontexttopbottompadding' dimensions; height, text size, text color and background
	 * color are set by 'largebuttonheight', 'largebuttontextsize', 'largebuttontextcolor' and
	 * 'largebuttoncolor' respectively.
	 *
	 * The XML layout attr 'text' is also parsed.
	 *
	 * @param context Context
	 * @param attrs Attribute set
	 */
	public LargeButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Default styleable
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
		String text = a.getString(0);
		a.recycle();

		this.context = context;
		this.enabled = true;

		// Custom styleable
		TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.LargeButton);
		float height = t.getDimension(R.styleable.LargeButton_largebuttonheight, getResources().getDimension(R.dimen.largebuttondefaultheight));
		float textsize = t.getDimension(R.styleable.LargeButton_largebuttontextsize, getResources().getDimension(R.dimen.largebuttontextsize));
		backgroundColor = t.getColor(R.styleable.LargeButton_largebuttoncolor, getResources().getColor(R.color.lightblue_default));
		textcolor = t.getColor(R.styleable.LargeButton_largebuttontextcolor, getResources().getColor(R.color.white));
		// Despite its name, this value pads the left and right edges of the title.
		// topbottompadding pads the top and bottom.
		int toppadding = (int)getResources().getDimension(R.dimen.largebuttontextpadding);
		int topbottompadding = (int)getResources().getDimension(R.dimen.largebuttontexttopbottompadding);
		t.recycle();

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout to the button and returns this, so the
		// lookups below search the button's own children.
		View vRoot = inflater.inflate(R.layout.largebutton, this);
		mainLayout = (FrameLayout)vRoot.findViewById(R.id.largebutton_mainlayout);
		tvTitle = (TextView)vRoot.findViewById(R.id.largebutton_tvtitle);
		indicatorView = (LinearLayout)vRoot.findViewById(R.id.largebutton_indicator);

		// Given that we're in the editor, we don't want to load the fonts,
		// set background color or any other thing that will cause the Layout editor to crash
		// and give us an empty box.
		if(!isInEditMode())
		{
			// In the layout editor none of this block runs, so the preview keeps the inflated
			// layout's defaults. setColor reads mainLayout, indicatorView and indicatorState, so
			// it must follow the inflation. indicatorState is still 0 here, so both backgrounds
			// use backgroundColor.
			setColor(backgroundColor);
			setTextColor(textcolor);

			tvTitle.setTypeface(FontCache.getTypeface("fonts/PTSansBold.ttf", context), Typeface.NORMAL);
			tvTitle.setPadding(toppadding, topbottompadding, toppadding, topbottompadding);
			tvTitle.setSingleLine(true);

			// The button is exposed to the user as DP, but android expects SP
			float textsizedp = textsize / getResources().getDisplayMetrics().density;
			// getDimension returned pixels, and the single-argument setTextSize reads SP. For
			// example, 48 px at density 3.0 gives 16 sp.
			tvTitle.setTextSize(textsizedp);

			// text is null when the XML sets no android:text.
			tvTitle.setText(text);

			// Hides the indicator without calling setColor, since both backgrounds were already
			// built above.
			setIndicator(INDICATOR_NONE);

			// height is in pixels, as returned by getDimension.
			mainLayout.setMinimumHeight(LayoutUtils.getRowHeight(context, height));
		}
	}

	/**
	 * Set the background color of the button, the pressed color is 20% darker.
	 * @param color Desired background color
	 */
	public void setColor(int color)
	{
		// Stored so that setIndicator can rebuild both backgrounds from the same base colour.
		backgroundColor = color;

		// Construct a selector drawable, essentially allowing us to define
		// a different button background for when it is pressed vs when it is not
		StateListDrawable drawable = new StateListDrawable();

		// Define the rounded corner rect shape
		int radius = (int)context.getResources().getDimension(R.dimen.cornerradius);
		// The eight values are x/y radius pairs for the top-left, top-right, bottom-right and
		// bottom-left corners, so all four corners are rounded.
		float[] outerRadii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
		RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);

		// Default
		ShapeDrawable normalShapeDrawable = new ShapeDrawable(roundRectShape);
		normalShapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		normalShapeDrawable.getPaint().setColor(color);

		// Pressed
		// Create a new color 20% darker
		float[] HSV = new float[3];
		Color.colorToHSV(color, HSV);
		// Scaling the value component by 0.8 darkens the colour without changing its hue, e.g.
		// value 1.0 becomes 0.8. HSVToColor returns an opaque colour, so any alpha in color is
		// lost in the pressed shade.
		HSV[2] *= 0.8f; // value component
		int pressedcolor = Color.HSVToColor(HSV);

		ShapeDrawable pressedShapeDrawable = new ShapeDrawable(roundRectShape);
		pressedShapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		pressedShapeDrawable.getPaint().setColor(pressedcolor);

		// Disabled
		ShapeDrawable disabledShapeDrawable = new ShapeDrawable(roundRectShape);
		disabledShapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		disabledShapeDrawable.getPaint().setColor(getResources().getColor(R.color.buttondisabled));

		// Add the background drawables to the button layout
		drawable.addState(new int[]{-android.R.attr.state_enabled}, disabledShapeDrawable);
		drawable.addState(new int[]{android.R.attr.state_pressed}, pressedShapeDrawable);
		drawable.addState(new int[]{android.R.attr.state_enabled}, normalShapeDrawable);

		// Indicator color; the stored background color stays unchanged
		if(indicatorState == 1)
		{
			// Green
			color = context.getResources().getColor(R.color.green_default);
		}
		else if(indicatorState == 2)
		{
			// Red
			color = context.getResources().getColor(R.color.red_default);
		}

		// Construct a selector drawable, essentially allowing us to define
		// a different button background for when it is pressed vs when it is not
		StateListDrawable indicatordrawable = new StateListDrawable();

		// Define the rounded corner rect shape
		float[] indicatorouterRadii = new float[] { 0, 0, 0, 0, radius, radius, radius, radius };
		// The top corners are square and only the bottom two are rounded.
		RoundRectShape indicatorroundRectShape = new RoundRectShape(indicatorouterRadii, null, null);

		// Default
		ShapeDrawable indicatornormalShapeDrawable = new ShapeDrawable(indicatorroundRectShape);
		indicatornormalShapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		// color now holds the indicator colour, so the pressed shade below is derived from it
		// rather than from the background.
		indicatornormalShapeDrawable.getPaint().setColor(color);

		// Pressed
		// Create a new color 20% darker
		float[] indicatorHSV = new float[3];
		Color.colorToHSV(color, indicatorHSV);
		indicatorHSV[2] *= 0.8f; // value component
		int indicatorPressedcolor = Color.HSVToColor(indicatorHSV);

		ShapeDrawable indicatorpressedShapeDrawable = new ShapeDrawable(indicatorroundRectShape);
		indicatorpressedShapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		indicatorpressedShapeDrawable.getPaint().setColor(indicatorPressedcolor);

		ShapeDrawable indicatordisabledShapeDrawable = new ShapeDrawable(indicatorroundRectShape);
		indicatordisabledShapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		indicatordisabledShapeDrawable.getPaint().setColor(getResources().getColor(R.color.buttondisabled));

		// Add the background drawables to the button layout
		indicatordrawable.addState(new int[]{-android.R.attr.state_enabled}, indicatordisabledShapeDrawable);
		indicatordrawable.addState(new int[]{android.R.attr.state_pressed}, indicatorpressedShapeDrawable);
		indicatordrawable.addState(new int[]{android.R.attr.state_enabled}, indicatornormalShapeDrawable);

		// setBackground exists only from API 16; older versions need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16)
		{
			mainLayout.setBackgroundDrawable(drawable);
			indicatorView.setBackgroundDrawable(indicatordrawable);
		}
		else
		{
			mainLayout.setBackground(drawable);
			indicatorView.setBackground(indicatordrawable);
		}
	}

	/**
	 * Set the desired text color, if pressed the color is 20% darker.
	 * @param color Text color
	 */
	public void setTextColor(int color)
	{
		textcolor = color;

		// ColorStateList also takes the first matching state, so the same ordering rule as the
		// background selectors applies.
		int[][] states = new int[][]
						{
								new int[]{ -android.R.attr.state_enabled}, // 0, disabled
								new int[]{ android.R.attr.state_pressed}, // 1, pressed
								new int[]{ android.R.attr.state_enabled} // 2, normal
						};

		// Pressed
		// Create a new color 20% darker
		float[] HSV = new float[3];
		Color.colorToHSV(color, HSV);
		HSV[2] *= 0.8f; // value component
		int pressedcolor = Color.HSVToColor(HSV);

		// Disabled text uses the normal colour; only the pressed state differs.
		int[] colors = new int[] { textcolor, pressedcolor, textcolor };
		ColorStateList mColorStateList = new ColorStateList(states, colors);

		tvTitle.setTextColor(mColorStateList);
	}

	/**
	 * The same behavior as a normal click listener, however
	 * the click event will only be passed on if the button is enabled.
	 * @param listener Normal click listener
	 */
	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		// Listeners sit on mainLayout, which setEnabled toggles, so touches produce no clicks
		// while the button is disabled. The View passed to the listener is mainLayout, not this
		// button.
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

	/**
	 * Set the text of the button, same behavior as setting text on a regular TextView
	 * @param text The desired text
	 */
	public void setText(CharSequence text)
	{
		tvTitle.setText(text);
	}

	/**
	 * Get the text of the button, same behavior as getting text on a regular TextView
	 * @return The buttons text
	 */
	public String getText()
	{
		return tvTitle.getText().toString();
	}

	/**
	 * A disabled button will not receive user touches and shows its disabled background.
	 * Only the inner layout is enabled or disabled; the state is remembered for isEnabled.
	 *
	 * @param enabled Enable or disable the button
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		// Only mainLayout is disabled. Its state drives both the background selector and touch
		// delivery.
		mainLayout.setEnabled(enabled);

		this.enabled = enabled;
	}

	/**
	 * See if the button is enabled.
	 * Just return the last enabled value put forth to setEnabled
	 *
	 * @return The enabled status of the button
	 */
	@Override
	public boolean isEnabled()
	{
		// Returns the cached field, not a view flag.
		return enabled;
	}

	/**
	 * Set the height of the button.
	 * @param height Height in pixels
	 */
	public void setHeight(int height)
	{
		// LayoutParams here is FrameLayout.LayoutParams, and it replaces whatever params the inner
		// layout had from XML. Width is always MATCH_PARENT.
		LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                height
        );

		mainLayout.setLayoutParams(params);
	}

	/**
	 * Values other than the INDICATOR_ constants hide the indicator but are still stored. A later
	 * setColor call then paints the indicator in the background colour.
	 */
	public void setIndicator(int position)
	{
		// Set before the switch because setColor reads indicatorState to choose the indicator
		// colour.
		indicatorState = position;

		// Set the color of the view frame
        switch(position)
        {
			case INDICATOR_NONE:
            {
                // The indicator drawable is not rebuilt here, so it keeps its last colour while
                // hidden.
                indicatorView.setVisibility(GONE);
                break;
            }
            case INDICATOR_POSITIVE:
            {
                indicatorView.setVisibility(VISIBLE);
				// Rebuilds both backgrounds so the indicator picks up its green or red colour.
				setColor(backgroundColor);
                break;
            }
			case INDICATOR_NEGATIVE:
			{
				indicatorView.setVisibility(VISIBLE);
				setColor(backgroundColor);
				break;
			}
            default:
            {
                indicatorView.setVisibility(GONE);
                break;
            }
        }
	}
}
