/*
 * Builds the shared base screen for activities that show content as tabs beside a sliding menu,
 * using whichever layout variant the resources supply. onCreate sets the layout and header, and
 * subclasses then call initTabs with their adapter. If the layout has a ViewPager, the pages show
 * as tabs and swiping, switching and saved-state restore act on it. Without a ViewPager, the first
 * two adapter fragments are placed side by side, and the tab-related methods do nothing.
 */
package com.lanribex.grip.ui.base;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.lanribex.grip.R;
import com.lanribex.grip.layout.view.SwipableViewPager;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;

public class SlideMenuTabsBaseActivity extends SlideMenuBaseActivity {

	/**
	 * Bundle key for the selected tab index, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String TAB_POSITION = "TAB_POSITION";

	protected HeaderView mHeaderView;

	/**
	 * Stays null when the layout has no ViewPager, and every method that uses it checks for that
	 * first.
	 */
	private SwipableViewPager mViewPager;
	private TabLayout mTabLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slide_menu_tabs);
		// Must come after setContentView, because initHeader looks up the header view in the
		// inflated layout.
		initHeader();
		// Starts in the same touch mode that setSwipingEnabled(true) sets.
		getSlidingMenu().setTouchModeAbove(0);
	}

	/**
	 * Initializes the UI with a ViewPager when the layout contains one,
	 * otherwise adds the first two fragments of the adapter to their
	 * containers.
	 * 
	 * @param adapter
	 *            Fragment adapter used to initialize the UI.
	 * @return true if the ViewPager was used
	 */
	protected boolean initTabs(FragmentPagerAdapter adapter) {
		mViewPager = (SwipableViewPager) findViewById(R.id.base_tabs_viewpager);

		if (mViewPager != null) {
			// Initialize the UI using the ViewPager
			mViewPager.setAdapter(adapter);

			mTabLayout = (TabLayout) findViewById(R.id.base_tabs_layout);
			mTabLayout.setupWithViewPager(mViewPager);
			// The tab strip appears only for two or more pages. With exactly one page, the header
			// shows that page's title instead. With zero pages, both tabs and title are left
			// unchanged.
			if (adapter.getCount() > 1) {
				mTabLayout.setVisibility(View.VISIBLE);
			} else {
				mTabLayout.setVisibility(View.GONE);
				if (adapter.getCount() == 1) {
					mHeaderView.setTitle(adapter.getPageTitle(0).toString());
				}
			}
			return true;
		} else {
			// Initialize the layout with a Fragment in each container
			if (getSupportFragmentManager().findFragmentById(R.id.base_tabs_fragment1) == null) {
				// The empty-container check stops duplicate fragments being stacked when the
				// activity is recreated and the fragment manager restores the old ones. This
				// branch needs the adapter to hold at least two items.
				getSupportFragmentManager().beginTransaction()
						.add(R.id.base_tabs_fragment1, adapter.getItem(0)).commit();
			}
			if (getSupportFragmentManager().findFragmentById(R.id.base_tabs_fragment2) == null) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.base_tabs_fragment2, adapter.getItem(1)).commit();
			}

			return false;
		}
	}

	/**
	 * Switches to the page at index only in the ViewPager layout; otherwise the call does nothing.
	 */
	public void openFragment(int index) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(index);
		}
	}

	/* Initializes the header of the activity. */
	protected void initHeader() {

		mHeaderView = (HeaderView) findViewById(R.id.base_tabs_header);

		mHeaderView.enableLeftHeaderButton(true);

		mHeaderView.setLeftHeaderButtonDrawables(getResources().getDrawable(
				R.drawable.icon_menu), getResources().getDrawable(
				R.drawable.icon_menu));

		mHeaderView
				.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {

					@Override
					public void onHeaderButtonClicked(
							HeaderButton clickedLeftButton) {
						toggle();

					}
				});
	}

	/* Enables or disables swiping between the tabs */
	protected void setSwipingEnabled(boolean enabled) {
		// Turns pager swiping and the sliding menu's touch mode on or off together: mode 0 when
		// enabled, mode 2 when disabled.
		if (mViewPager != null) {
			mViewPager.setSwipingEnabled(enabled);
			if (enabled) {
				getSlidingMenu()
						.setTouchModeAbove(0);

			} else {
				getSlidingMenu().setTouchModeAbove(
						2);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mTabLayout is null in the two-container layout or before initTabs runs, so tab 0 is
		// saved then.
		try {
			outState.putInt(TAB_POSITION, mTabLayout.getSelectedTabPosition());
		} catch (NullPointerException e) {
			outState.putInt(TAB_POSITION, 0);
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt returns 0 when the key is missing, which selects the first page.
		if (mViewPager != null) {
			mViewPager.setCurrentItem(savedInstanceState.getInt(TAB_POSITION));
		}
	}

}
