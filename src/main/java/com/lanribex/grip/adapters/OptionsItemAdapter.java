/*
 * Fills a fixed list of OptionsItem rows, each with a striped background, a title, an optional
 * subtitle, an optional image and an optional right-side detail. getView reads the item at the
 * position straight from the list given to the constructor and inflates a fresh row every time, so
 * no widget carries state over from an earlier row. setBackgroundColor gives each row a state list
 * background that switches to a pressed color on touch and otherwise shows one of two stripe
 * colors by row parity.
 */
package com.lanribex.grip.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.TBLibrary;

import java.util.ArrayList;

/**
 * Adapter for options item list
 */
public class OptionsItemAdapter extends ArrayAdapter<OptionsItem> {

    /**
     * The context from which we created the instance
     */
    private Context context;

    /**
     * The items
     */
    private ArrayList<OptionsItem> items;

    /**
     * The inflater
     */
    private LayoutInflater vi;


    /**
     * Class constructor
     *
     * @param context The context
     * @param resourceId The resource id
     * @param items The items
     */
    public OptionsItemAdapter(Context context, int resourceId, ArrayList<OptionsItem> items) {
        super(context, resourceId, items);

        this.items = items;
        this.context = context;
        this.vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Fills the view for a row
     *
     * @param position The position
     * @param convertView The converted view
     * @param parent The parent
     * @return The view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated on each call. That is why the image
        // branch below only has to hide its view and never sets it back to VISIBLE.
        View view = vi.inflate(R.layout.row_optionsitem, null);
        TextView tvTitle;
        RegularTextView tvSubTitle;
        RegularTextView tvRightDetail;
        ImageView ivImageView;

        final LinearLayout rowLayout = view.findViewById(R.id.finishitemrow_rowlayout);
        if (rowLayout != null) {
            // Even positions use style 1 and odd positions use style 2.
            if ((position % 2) == 0) {
                setBackgroundColor(rowLayout, 1);
            }
            else {
                setBackgroundColor(rowLayout, 2);
            }

            // The minimum height comes from LayoutUtils.getRowHeight, given 65 dp converted to
            // pixels for the current display density.
            rowLayout.setMinimumHeight(LayoutUtils.getRowHeight(this.context, LayoutUtils.convertDipToPixels(this.context, 65f)));
        }

        OptionsItem item = items.get(position);
        if (items != null) {
            tvTitle = view.findViewById(R.id.finishitemrow_tvtitle);
            tvSubTitle = view.findViewById(R.id.finishitemrow_tvsubtitle);
            ivImageView = view.findViewById(R.id.finishitemrow_imageview);
            tvRightDetail = view.findViewById(R.id.finishitemrow_tvrightdetail);

            if (tvTitle != null) {
                tvTitle.setText(item.getTitle());
            }

            if (tvSubTitle != null) {
                // Only a null subtitle hides the view. An empty string still shows it, on multiple
                // lines, in the textcolorlist color state list at size 16 (scaled pixels, the
                // default unit of setTextSize).
                if (item.getSubtitle() != null) {
                    tvSubTitle.setVisibility(View.VISIBLE);
                    tvSubTitle.setSingleLine(false);
                    tvSubTitle.setText(item.getSubtitle());
                    tvSubTitle.setTextColor(this.context.getResources().getColorStateList(R.color.textcolorlist));
                    tvSubTitle.setTextSize(16);
                }
                else {
                    tvSubTitle.setVisibility(View.GONE);
                }
            }

            if (ivImageView != null) {
                Drawable drawable = item.getDrawable();
                if (drawable != null) {
                    ivImageView.setImageDrawable(drawable);
                }
                else {
                    ivImageView.setVisibility(View.GONE);
                }
            }

            if (tvRightDetail != null) {
                // The right detail shows only for items of type 1 that have a non-null detail. Any
                // other type hides it even when a detail is set.
                if (item.getType() == 1 && item.getRightDetail() != null) {
                    tvRightDetail.setVisibility(View.VISIBLE);
                    tvRightDetail.setText(item.getRightDetail());
                    tvRightDetail.setTextColor(this.context.getResources().getColorStateList(R.color.textcolorlist));
                }
                else {
                    tvRightDetail.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }

    /**
     * Method to set a bg color
     *
     * @param layout The layout
     * @param rowStyle The row style, 1 for even rows, otherwise uneven
     */
    public void setBackgroundColor(LinearLayout layout, int rowStyle) {
        StateListDrawable stateList = new StateListDrawable();

        // All eight corner radii are zero, so the shape draws square corners.
        float[] outerR = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        RoundRectShape roundRectShape = new RoundRectShape(outerR, null, null);

        ShapeDrawable normal = new ShapeDrawable(roundRectShape);
        normal.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        normal.getPaint().setColor(context.getResources().getColor(R.color.pressedcolor));
        ShapeDrawable pressed = new ShapeDrawable(roundRectShape);
        pressed.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        if (rowStyle == 1) {
            pressed.getPaint().setColor(context.getResources().getColor(R.color.listviewrow1background));
        }
        else {
            pressed.getPaint().setColor(context.getResources().getColor(R.color.listviewrow2background));
        }

        // The first matching entry wins, so the pressed entry must stay ahead of the enabled one.
        // A touched row shows pressedcolor, and any other enabled row shows its stripe color.
        stateList.addState(new int[]{android.R.attr.state_pressed}, normal);
        stateList.addState(new int[]{android.R.attr.state_enabled}, pressed);

        // setBackground exists only from Jelly Bean on, so older API levels use
        // setBackgroundDrawable.
        if (TBLibrary.getApiLevel() < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackgroundDrawable(stateList);
        }
        else {
            layout.setBackground(stateList);
        }
    }

}
