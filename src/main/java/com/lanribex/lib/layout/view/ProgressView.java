/*
 * Wraps an inflated ProgressBar in a LinearLayout and gives it a flat two-color look built in
 * code. The constructor reads the background color, progress color and height from styled
 * attributes, falling back to library resources. Outside the layout editor it then sets the bar's
 * height and installs the drawable built by setLayout. setColors rebuilds that drawable with new
 * colors, and setProgress forwards to the bar.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanribex.lib.layout.R;

public class ProgressView extends LinearLayout
{
    private ProgressBar progressBar;

    public ProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
        int progressbackgroundcolor = a.getColor(R.styleable.ProgressView_progressviewbackgroundcolor, getResources().getColor(R.color.progressbarbackground));
        int progressprogresscolor = a.getColor(R.styleable.ProgressView_progressviewprogresscolor, getResources().getColor(R.color.progressbarprogress));
        // getDimension returns pixels as a float and the cast truncates, so 4.75 px becomes 4.
        int progressheight = (int) a.getDimension(R.styleable.ProgressView_progressviewheight, getResources().getDimension(R.dimen.progressviewdefaultheight));
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.progressview, this);
        progressBar = (ProgressBar) findViewById(R.id.progressview_progressbar);
        //SIZE AND LAYOUT ARE ONLY APPLIED OUTSIDE DESIGN MODE
        if (!isInEditMode())
        {
            progressBar.setMinimumHeight(progressheight);
            // Replaces whatever layout params the inflated layout gave the bar: full width, and
            // exactly the attribute height.
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, progressheight));

            //SET LAYOUT
            setLayout(progressbackgroundcolor, progressprogresscolor);
        }
    }

    /**
     * Layer order matters: the background shape is drawn first and the clipped progress shape over
     * it. No layer ids are set, so the level the bar applies goes to the whole LayerDrawable,
     * which passes it to each layer. The plain shape ignores it and the clip uses it, e.g.
     * progress 30 of max 100 gives level 3000 and shows the left 30%.
     */
    private void setLayout(int progressbackgroundcolor, int progressprogresscolor)
    {
        //BACKGROUND
        ShapeDrawable backgroundShape = new ShapeDrawable();
        backgroundShape.getPaint().setStyle(Paint.Style.FILL);
        backgroundShape.getPaint().setColor(progressbackgroundcolor);
        //PROGRESS
        ShapeDrawable progressShape = new ShapeDrawable();
        progressShape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        progressShape.getPaint().setColor(progressprogresscolor);
        // LEFT gravity with HORIZONTAL orientation reveals the fill from the left edge in
        // proportion to the level (0–10000).
        ClipDrawable progressShapeClip = new ClipDrawable(progressShape, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{backgroundShape, progressShapeClip});
        progressBar.setProgressDrawable(progressDrawable);
    }

    /**
     * The argument order is the reverse of setLayout, progress color first, so callers must pass
     * it in this order.
     */
    public void setColors(int progressprogresscolor, int progressbackgroundcolor)
    {
        setLayout(progressbackgroundcolor, progressprogresscolor);
    }

    public void setProgress(int progress)
    {
        progressBar.setProgress(progress);
    }
}
