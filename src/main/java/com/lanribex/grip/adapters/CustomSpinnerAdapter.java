/*
 * Adapts a list of strings for a Spinner, building both the closed view and the dropdown rows from
 * one row layout. Both view methods inflate a row or reuse the one given, then call
 * setBackgroundColor, which sets a state-list background with a pressed colour and one of two
 * normal colour variants. The closed view always uses one variant, chosen by invertedColors.
 * Dropdown rows alternate variants by position parity, and invertedColors swaps which parity gets
 * which. The arrow image is shown in the closed view and hidden in dropdown rows.
 */
package com.lanribex.grip.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lanribex.grip.R;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.TBLibrary;

import java.util.List;

/**
 * Custom adapter class for Spinner widgets.
 * This adapter is based on a simple ListView.
 *
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter
{

    /**
     * Both view methods read strings by position from this list directly, not through getItem.
     */
    private List<String> items;
    private LayoutInflater inflater;
    private Context context;
    private boolean invertedColors;


    /**
     * Class constructor.
     *
     * @param context          context which the adapter is part of.
     * @param textviewresource resource to use for the list.
     * @param objects          strings to put in the list.
     * @param hasInvertedRows  <code>true</code> if the row colors have to be inverted.
     */
    public CustomSpinnerAdapter(Context context, int textviewresource, List<String> objects, boolean hasInvertedRows)
    {
        super(context, textviewresource, objects);
        this.context = context;
        items = objects;
        invertedColors = hasInvertedRows;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    /**
     * Returns the view.
     *
     * @param position    view position.
     * @param convertView view to reuse, or null.
     * @param parent      parent view group.
     * @return View
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A reused row keeps its old text and arrow state until they are overwritten below.
        if (convertView == null)
        {
            // With a null parent, the layout params on the row's XML root are not applied.
            convertView = inflater.inflate(R.layout.row_listview, null);
        }

        FrameLayout rowLayout = (FrameLayout) convertView.findViewById(R.id.listviewrow_rowlayout);

        // The closed view ignores position: variant 1 when inverted, variant 2 otherwise.
        if (invertedColors)
        {
            setBackgroundColor(rowLayout, 1);
        }
        else
        {
            setBackgroundColor(rowLayout, 2);
        }

        // Throws if position is outside the list. A null entry leaves a reused row's text and
        // arrow as they were.
        String s = items.get(position);
        if (s != null)
        {
            RegularTextView textView = (RegularTextView) convertView.findViewById(R.id.listviewrow_textview);
            ImageView imageview = (ImageView) convertView.findViewById(R.id.listviewrow_tvarrow);

            if (textView != null)
            {
                textView.setText(s);
            }

            if (imageview != null)
            {
                imageview.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }



    /**
     * Returns the dropdown view.
     *
     * @param position    view position.
     * @param convertView view to reuse, or null.
     * @param parent      parent view group.
     * @return View
     */
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.row_listview, null);
        }

        FrameLayout rowLayout = (FrameLayout) convertView.findViewById(R.id.listviewrow_rowlayout);

        // Parity striping example: not inverted, position 0 gets variant 1 and position 1 gets
        // variant 2. Inverted, position 0 gets variant 2 and position 1 gets variant 1.
        if (invertedColors)
        {
            if (position % 2 == 0)
            {
                setBackgroundColor(rowLayout, 2);
            }
            else
            {
                setBackgroundColor(rowLayout, 1);
            }
        }
        else
        {
            if (position % 2 == 0)
            {
                setBackgroundColor(rowLayout, 1);
            }
            else
            {
                setBackgroundColor(rowLayout, 2);
            }
        }

        String s = items.get(position);
        if (s != null)
        {
            TextView textview = (TextView) convertView.findViewById(R.id.listviewrow_textview);
            ImageView imageview = (ImageView) convertView.findViewById(R.id.listviewrow_tvarrow);

            if (textview != null)
            {
                textview.setText(s);
            }

            if (imageview != null)
            {
                // GONE rather than INVISIBLE, so the hidden arrow takes no space in dropdown rows.
                imageview.setVisibility(View.GONE);
            }

            // The minimum height is only applied when the entry is non-null.
            rowLayout.setMinimumHeight(LayoutUtils.getRowHeight(context));
        }
        return convertView;
    }



    /**
     * Sets the rows background color.
     *
     * @param rowLayoutView row layout view.
     * @param color         row color variant, 1 or 2.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void setBackgroundColor(FrameLayout rowLayoutView, int color)
    {
        StateListDrawable states = new StateListDrawable();
        // All eight radii are zero, so the corners are square.
        float[] outerRadius = new float[]{0, 0, 0, 0, 0, 0, 0, 0};

        RoundRectShape roundRectShape;
        ShapeDrawable shapeDrawablePressed;
        ShapeDrawable shapeDrawableDefault;

        // The pressed and normal drawables share this one shape and differ only in paint colour.
        roundRectShape = new RoundRectShape(outerRadius, null, null);    // default

        // Pressed
        shapeDrawablePressed = new ShapeDrawable(roundRectShape);
        shapeDrawablePressed.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        shapeDrawablePressed.getPaint().setColor(
                context.getResources().getColor(R.color.pressedcolor));

        // Normal
        shapeDrawableDefault = new ShapeDrawable(roundRectShape);
        shapeDrawableDefault.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        // Any value other than 1 selects the second variant.
        if (color == 1)
        {
            shapeDrawableDefault.getPaint().setColor(
                    context.getResources().getColor(R.color.listviewrow1background));
        }
        else
        {
            shapeDrawableDefault.getPaint().setColor(
                    context.getResources().getColor(R.color.listviewrow2background));
        }

        int versionCode = TBLibrary.getApiLevel();
        // StateListDrawable uses the first state that matches, so the pressed state must be added
        // before the enabled one. Otherwise a pressed, enabled row would match the enabled state
        // first and never show the pressed colour.
        states.addState(new int[]{android.R.attr.state_pressed},
                shapeDrawablePressed);
        states.addState(new int[]{android.R.attr.state_enabled},
                shapeDrawableDefault);

        // setBackground exists only from API 16 (Jelly Bean), so older levels fall back to the
        // deprecated setBackgroundDrawable.
        if (versionCode < android.os.Build.VERSION_CODES.JELLY_BEAN)
        {
            //noinspection deprecation
            rowLayoutView.setBackgroundDrawable(states);
        }
        else
        {
            rowLayoutView.setBackground(states);
        }
    }

}
