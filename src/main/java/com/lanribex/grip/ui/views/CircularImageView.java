package com.lanribex.grip.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * Image view that shows its image cut to a circle inside a ring of the border colour.
 */
public class CircularImageView extends ImageView {

    private Paint mBorderPaint;
    private int mBorderWidth = 0;
    private Path mClipPath;

    public CircularImageView(Context context) {
        super(context);

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.FILL);
        mBorderPaint.setColor(Color.WHITE);
        mClipPath = new Path();
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void setBorderColor(int _color) {
        mBorderPaint.setColor(_color);
        invalidate();
    }

    /**
     * The ring width in pixels. The image gets the same amount of padding, so it stays inside the
     * ring.
     */
    public void setBorderWidth(int _width) {
        mBorderWidth = _width;
        setPadding(_width, _width, _width, _width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;

        canvas.drawCircle(centerX, centerY, radius, mBorderPaint);

        mClipPath.reset();
        mClipPath.addCircle(centerX, centerY, Math.max(0, radius - mBorderWidth), Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
