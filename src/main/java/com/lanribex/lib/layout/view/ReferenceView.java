/*
 * A fixed-aspect tile showing an icon and an auto-scaling title, inflated from a layout into this
 * FrameLayout. Outside the layout editor the constructor applies a cached font, a text size of 18
 * and a minimum row height. The setters forward the icon, title and text color to the inflated
 * children. onMeasure forces the tile into a 4:1 width-to-height box that fits the size the parent
 * offers.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.R;
import com.lanribex.lib.layout.font.FontCache;
import com.lanribex.lib.layout.widget.AutoScaleTextView;

public class ReferenceView extends FrameLayout
{
    private FrameLayout mainLayout;
    private AutoScaleTextView tvTitle;
    private ImageView ivIcon;

    public ReferenceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the attached root returns this view, so v.findViewById and
        // findViewById search the same tree.
        View v = inflater.inflate(R.layout.referenceview, this);
        mainLayout = (FrameLayout) v.findViewById(R.id.referenceview_mainlayout);
        tvTitle = (AutoScaleTextView) v.findViewById(R.id.referenceview_tvtitle);
        ivIcon = (ImageView) findViewById(R.id.referenceview_ivicon);

        if (!isInEditMode())
        {
            tvTitle.setTypeface(FontCache.getTypeface("fonts/PTSans.ttf", context), Typeface.NORMAL);
            tvTitle.setTextSize(18);
            mainLayout.setMinimumHeight(LayoutUtils.getRowHeight(context));
        }
    }

    public void setIcon(Drawable drawable)
    {
        ivIcon.setImageDrawable(drawable);
    }


    public void setTitle(String title)
    {
        tvTitle.setText(title);
    }

    public void setTextColor(int color)
    {
        tvTitle.setTextColor(color);
    }

    public void setTextColor(ColorStateList colorStateList)
    {
        tvTitle.setTextColor(colorStateList);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // getSize ignores the spec's mode, so an unspecified spec with size 0 yields a 0 dimension
        // here.
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Keep a 4:1 width to height ratio within the available space
        int calculatedHeight = originalWidth * 1 / 4;
        int finalWidth, finalHeight;
        // With an offer of 800×150, the height 200 is too tall, so the tile becomes 600×150. With
        // 800×1000 it becomes 800×200.
        if (calculatedHeight > originalHeight)
        {
            finalWidth = originalHeight * 4 / 1;
            finalHeight = originalHeight ;
        }
        else
        {
            finalWidth = originalWidth ;
            finalHeight = calculatedHeight;
        }
        // Both sides are made EXACTLY, so the children are measured inside this box, which may be
        // smaller than what was offered.
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }



}
