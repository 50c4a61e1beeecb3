package com.lanribex.lib.layout.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanribex.lib.layout.R;

import java.util.ArrayList;

/**
 * A row of dot images, one per page, with one dot drawn in the active drawable.
 */
public class PageIndicatorView extends FrameLayout {
    private Context context;
    private LinearLayout mainLayout;
    private Drawable drawableActivePage;
    private Drawable drawableInactivePage;
    private ArrayList<ImageView> pageIndicators;
    private int activePage;

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        this.pageIndicators = new ArrayList<>();
        this.activePage = 0;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View imageViewMain = inflater.inflate(R.layout.pageindicatorview, this);

        mainLayout = (LinearLayout) imageViewMain.findViewById(R.id.pageindicator_mainlayout);


        if (!isInEditMode()) {
            // In the layout editor both drawables stay null.
            drawableActivePage = getResources().getDrawable(R.drawable.page_indicator_lightblue);
            drawableInactivePage = getResources().getDrawable(R.drawable.page_indicator_white);
        }
    }

    /**
     * Sets the number of pages to be indicated.
     *
     * @param pages     The number of pages
     */
    public void setNumberOfPages(int pages) {
        // 10 dp converted to pixels; for example, 20 px at density 2.0.
        int dimens10dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // One LayoutParams instance is shared by every dot after the first. This puts a left gap
        // between dots and none before the first.
        marginParams.setMargins(dimens10dp, 0, 0, 0);

        // Dots are appended to any already present. A count of 0 or less adds none.
        for (int index = 0; index < pages; index++) {
            ImageView myImageView = new ImageView(context);
            myImageView.setImageDrawable(drawableInactivePage);
            if (index > 0) {
                myImageView.setLayoutParams(marginParams);
            }
            mainLayout.addView(myImageView);
            pageIndicators.add(myImageView);
        }
        // Page 0 is marked active here regardless of the stored activePage.
        if (pageIndicators.size() > 0)
            pageIndicators.get(0).setImageDrawable(drawableActivePage);
    }

    /**
     * Sets the page that is currently active.
     *
     * @param index     The number of the page that is currently selected (starting in page "0")
     */
    public void setActivePage(int index) {
        // The index is stored even when out of range, so a later drawable change reapplies it. An
        // index at or past the number of dots redraws nothing.
        activePage = index;
        if (pageIndicators != null && !pageIndicators.isEmpty() && pageIndicators.size() > index) {
            //Set all pages as inactive
            for (ImageView myImageView : pageIndicators) {
                // The same Drawable instance is shared by all inactive dots.
                myImageView.setImageDrawable(drawableInactivePage);
            }
            //Set the selected page as active
            pageIndicators.get(index).setImageDrawable(drawableActivePage);
        }
    }

    /**
     * Sets the drawable to be displayed on the active page.
     *
     * @param drawableActivePage    The new drawable
     */
    public void setActivePageDrawable(Drawable drawableActivePage) {
        // Reapplies the current page so the new drawable shows at once.
        this.drawableActivePage = drawableActivePage;
        setActivePage(activePage);
    }

    /**
     * Sets the drawable to be displayed on the inactive pages.
     *
     * @param drawableInactivePage    The new drawable
     */
    public void setInactivePageDrawable(Drawable drawableInactivePage) {
        this.drawableInactivePage = drawableInactivePage;
        setActivePage(activePage);
    }
}
