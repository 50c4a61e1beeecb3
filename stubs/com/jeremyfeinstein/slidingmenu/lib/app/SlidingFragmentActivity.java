// Stand-in for the SlidingMenu library's SlidingFragmentActivity (the library is not served by
// Maven Central). A FragmentActivity whose window holds a SlidingMenu: setContentView fills its
// content and setBehindContentView its menu ("behind") view.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    /** The sliding menu, made and put into the window on first use. */
    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
            super.setContentView(mSlidingMenu);
        }
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        getSlidingMenu().setContent(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getSlidingMenu().setContent(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        getSlidingMenu().setContent(view);
    }

    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(layoutResID);
    }

    /**
     * Whether the action bar slides with the content. This stand-in only ever slides the content
     * view, so the window's action bar (if any) stays in place, which is what false asks for.
     */
    public void setSlidingActionBarEnabled(boolean enabled) {
    }

    /** Opens the menu when it is closed, closes it when it is open. */
    public void toggle() {
        getSlidingMenu().toggle(true);
    }
}
