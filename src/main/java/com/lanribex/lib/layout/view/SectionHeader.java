/*
 * A section header strip: an inflated title over a colored background drawn in code, with
 * optionally rounded top corners. Outside the layout editor the constructor reads the background
 * color, title color and title from attributes, styles the title and paints the background through
 * the overridden setBackgroundColor. The child views are looked up only outside the editor. The
 * attribute background color is kept in a field so enableRoundedTopCorners can redraw with it
 * after changing the corner flag. setBackgroundColor itself does not update that field.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;

public class SectionHeader extends FrameLayout
{

    private FrameLayout mainLayout;
    private TextView tvTitle;
    /**
     * Kept for the resource lookup in setBackgroundColor.
     */
    private Context context;
    private int backgroundcolor;
    private boolean roundedTopCorners;

    public SectionHeader(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.sectionheader, this);
        if (!isInEditMode())
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SectionHeader);
            backgroundcolor = a.getColor(R.styleable.SectionHeader_section_header_background_color, getResources().getColor(R.color.darkblue_default));
            // A pixel value, applied with COMPLEX_UNIT_PX so it is not scaled again.
            float textsize = getResources().getDimension(R.dimen.textsize);
            int titlecolor = a.getColor(R.styleable.SectionHeader_section_header_title_color, getResources().getColor(R.color.white));
            String title = a.getString(R.styleable.SectionHeader_section_header_title);
            a.recycle();


            // Set before the first setBackgroundColor call below, so the initial background has
            // square corners.
            roundedTopCorners = false;

            mainLayout = (FrameLayout) v.findViewById(R.id.header_mainlayout);
            tvTitle = (TextView) v.findViewById(R.id.section_tvTitle);
            if (title != null)
            {
                setTitle(title);
            }
            tvTitle.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
            setTitleColor(titlecolor);
            setBackgroundColor(backgroundcolor);
            // The minimum height comes from LayoutUtils.getRowHeight, given 30 dp converted to
            // pixels as its second argument.
            mainLayout.setMinimumHeight(LayoutUtils.getRowHeight(context, LayoutUtils.convertDipToPixels(context, 30)));
        }
    }

    public void setTitle(String title)
    {
        this.tvTitle.setText(title);
    }

    @Override public void setBackgroundColor(int color)
    {
        StateListDrawable states = new StateListDrawable();
        // The float dimension is truncated to whole pixels before it is used as a radius.
        int cornerradius = (int) context.getResources().getDimension(R.dimen.cornerradius);
        RoundRectShape rrs;
        if (roundedTopCorners)
        {
            // Outer radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
            // only the first four values round the top corners; a radius of 8 gives 8 px curves on
            // top and a square bottom.
            float[] radii = new float[]{cornerradius, cornerradius, cornerradius, cornerradius, 0, 0, 0, 0};
            rrs = new RoundRectShape(radii, null, null);
        }
        else
        {
            // All-zero radii draw a plain rectangle.
            float[] radii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
            rrs = new RoundRectShape(radii, null, null);
        }
        // The shape has no intrinsic size, so it stretches to the layout's bounds.
        ShapeDrawable sd = new ShapeDrawable(rrs);
        sd.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        sd.getPaint().setColor(color);
        states.addState(new int[]{}, sd);

        // setBackground exists only from API 16 (JELLY_BEAN); older devices use the earlier
        // setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            this.mainLayout.setBackgroundDrawable(sd);
        }
        else
        {
            this.mainLayout.setBackground(sd);
        }
    }

    public void setTitleColor(int color)
    {
        this.tvTitle.setTextColor(color);
    }

    public void enableRoundedTopCorners(boolean enableRounded)
    {
        this.roundedTopCorners = enableRounded;
        // Redraws with the stored attribute color, so a color passed to setBackgroundColor after
        // construction is replaced by it.
        setBackgroundColor(this.backgroundcolor);

    }

}
