package com.lanribex.lib.layout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;

/**
 * Button with defined shape for timepicker
 * Default shape will always be on the top of a timepicker
 */
public class TimePickerButton extends Button
{
    /**
     * Kept for setColors, which reads resources through it.
     */
    private Context context;
    private ShapeDrawable defaultShape;
    private ShapeDrawable pressedShape;
    private ShapeDrawable disabledShape;

    /**
     * setColors and setButtonText treat any side other than TOP as BOTTOM.
     */
    public static final int TOP = 0;
    public static final int BOTTOM = 1;

    private int side;

    public TimePickerButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Must be assigned before setColors runs below, because setColors reads this field.
        this.context = context;

        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.TimePickerButton);

        // Set the side for the button to define the shape
        side = t.getInt(R.styleable.TimePickerButton_timepickerbuttonside, TOP);

        // Colours not set in XML fall back to the resource defaults.
        int defaultcolor = t.getColor(R.styleable.TimePickerButton_timepickerbuttondefaultcolor, getResources().getColor(R.color.timepickerbuttondefaultcolor));
        int pressedcolor = t.getColor(R.styleable.TimePickerButton_timepickerbuttonpressedcolor, getResources().getColor(R.color.timepickerbuttonpressedcolor));
        int textcolor = t.getColor(R.styleable.TimePickerButton_timepickerbuttontextcolor, getResources().getColor(R.color.white));
        t.recycle();

        // Call set colors now when orientation is determined to define shapes
        setColors(defaultcolor, pressedcolor, side);

        // Text properties
        setTextColor(textcolor);
        // The single-argument setTextSize uses SP, so this is 30 sp at any density.
        setTextSize(30);
        setGravity(Gravity.CENTER);
        // Dropping the font padding and the view padding keeps the single "+" or "-" glyph
        // centred.
        setIncludeFontPadding(false);
        setPadding(0, 0, 0, 0);

        setButtonText();

        if(!isInEditMode())
        {
            // Skipped in the layout editor, where the default typeface is shown.
            setTypeface(FontCache.getTypeface("fonts/PTSansBold.ttf", context), Typeface.BOLD);
        }
    }

    /**
     * Set the background drawable colors for the default and pressed states.
     *
     * @param defaultcolor Default background color
     * @param pressedcolor Pressed background color
     * @param side The side of the defined button
     */
    public void setColors(int defaultcolor, int pressedcolor, int side)
    {
        // Construct a selector drawable, essentially allowing us to define
        // a different button background for when it is pressed vs when it is not
        StateListDrawable drawable = new StateListDrawable();

        // Define the rounded corner rect shape
        int radius = (int)context.getResources().getDimension(R.dimen.cornerradius);

        // The radius pairs run top-left, top-right, bottom-right, bottom-left. TOP rounds the
        // upper two corners and any other side rounds the lower two. The side passed here shapes
        // only the corners; it does not change the stored side or the text.
        float[] outerRadii;
        if(side == TOP)
        {
            outerRadii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
        }
        else
        {
            outerRadii = new float[]{0, 0, 0, 0, radius, radius, radius, radius};
        }

        RoundRectShape roundRectShape = new RoundRectShape(outerRadii, null, null);

        // Default
        defaultShape = new ShapeDrawable(roundRectShape);
        defaultShape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        defaultShape.getPaint().setColor(defaultcolor);

        // Pressed
        pressedShape = new ShapeDrawable(roundRectShape);
        pressedShape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        pressedShape.getPaint().setColor(pressedcolor);

        // Disabled
        disabledShape = new ShapeDrawable(roundRectShape);
        disabledShape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        // The disabled colour always comes from the resource, never from the parameters.
        disabledShape.getPaint().setColor(getResources().getColor(R.color.timepickerbuttondisabled));

        // Add the background drawables to the button layout
        drawable.addState(new int[]{-android.R.attr.state_enabled}, disabledShape);
        // StateListDrawable uses the first matching entry, so disabled comes first and pressed
        // comes before enabled. Otherwise a pressed, enabled button would show the default colour.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
        drawable.addState(new int[]{android.R.attr.state_enabled}, defaultShape);


        // setBackground exists only from API 16; older versions need setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < 16)
        {
            setBackgroundDrawable(drawable);
        }
        else
        {
            setBackground(drawable);
        }
    }

    /**
     * Set what side of the timepicker this button is on, allows the caller
     * to change the side at run-time if needed.
     *
     * @param side TimePickerButton.TOP or BOTTOM
     */
    public void setSide(int side)
    {
        // Only the text follows the new side. The background corners keep the side last passed to
        // setColors.
        this.side = side;

        // Update our views
        setButtonText();
    }

    /**
     * Get the current button side.
     * @return TimePickerButton.TOP or BOTTOM
     */
    public int getSide()
    {
        return side;
    }

    /**
     * Set the desired button text on creation and when
     * the side changes.
     */
    private void setButtonText()
    {
        // TOP shows "+" and every other side shows "-".
        if(side == TOP)
        {
            this.setText("+");
        }
        else
        {
            this.setText("-");
        }
    }
}
