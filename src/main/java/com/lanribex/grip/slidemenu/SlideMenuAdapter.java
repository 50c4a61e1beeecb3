/*
 * Renders each slide menu entry as a row chosen by the item's tag and type. Tag 4 gives the
 * synchronization row, 10 the truck row and 11 the trailer row; any other item becomes a section
 * header when its type is 1, or a standard icon-and-title row otherwise. The sync, truck and
 * trailer rows read their content from the PreferencesHelper singleton each time they are built,
 * so they show whatever is stored when getView runs. Building the sync row also calls the listener
 * set through setListener, and every row that contains the main layout view gets the shared row
 * height from LayoutUtils.
 */
package com.lanribex.grip.slidemenu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanribex.grip.R;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.PinnedSectionListView;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.view.SectionHeader;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;
import com.lanribex.library.DateTimeUtils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Slide menu content adapter.
 */
public class SlideMenuAdapter extends ArrayAdapter<SlideMenuItem> implements PinnedSectionListView.PinnedSectionListAdapter {

	private LayoutInflater vi;
	private List<SlideMenuItem> items;
	private Context context;

	/**
	 * Starts out referring to null, so get() returns null and the sync callback is skipped until
	 * setListener is called; the weak reference does not keep the listener alive.
	 */
	private WeakReference<SlideMenuAdapterListener> mListenerWeakReference = new WeakReference<>(null);

	public SlideMenuAdapter(Context context, int textViewResourceId, List<SlideMenuItem> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;

		// Used by getView, which inflates a new row layout for every item it shows.
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Sets the listener that is notified when the synchronization row is set up.
	 * 
	 * @param listener the listener to set.
	 */
	public void setListener(SlideMenuAdapterListener listener){
		// Replaces any earlier listener, so only the most recent one is called.
		this.mListenerWeakReference = new WeakReference<>(listener);
	}
	
	/**
	 * @see android.widget.ArrayAdapter#getView(int, View, ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// convertView is returned unchanged only when the item at this position is null; every
		// other branch replaces v with a newly inflated layout.
		View v = convertView;
		SlideMenuItem p;
		
		// This is the same list that was handed to ArrayAdapter, so getItem(position) further down
		// returns this same item.
		p = items.get(position);
		
		if (p != null) {
			// Synchronization row.
			if(p.getTag() == 4){
				v = vi.inflate(R.layout.row_slidemenu_sync, null);

				RegularTextView tvTitle = v.findViewById(R.id.slidemenurow_tvtitle);
				ImageView ivIcon = v.findViewById(R.id.slidemenurow_ivicon);
				RegularTextView tvSubtitle = v.findViewById(R.id.slidemenurow_tvsubtitle);

				if(tvTitle != null) tvTitle.setText(p.getTitle());
				if(tvSubtitle != null){

					// An empty stored sync date hides the subtitle. Otherwise the stored string is
					// parsed into a date and formatted for display with the adapter's context.
					if(!PreferencesHelper.getInstance().getTemplatesSyncDate().equals("")) {
						tvSubtitle.setText(DateTimeUtils.getDisplayDateTimeString(
								context,
								DateTimeUtils
										.dateFromString(PreferencesHelper.getInstance().getTemplatesSyncDate())
						));
					} else tvSubtitle.setVisibility(View.GONE);
				}
				
				if (ivIcon != null && p.getIcon() != null) {
					ivIcon.setImageDrawable(p.getIcon());
				}
				
				// Request synchronization UI setup.
				SlideMenuAdapterListener listener = mListenerWeakReference.get();
				// This runs every time the sync row is built, so the listener can be called many
				// times as the list redraws.
				if(listener != null) {
					listener.onSyncViewRequested();
				}

			// Truck row.
			} else if (p.getTag() == 10) {
				v = vi.inflate(R.layout.row_slidemenu_license, null);
				RegularTextView tvTitle = v.findViewById(R.id.slidemenurow_tvtitle);
				LinearLayout btSelectLicense = v.findViewById(R.id.slidemenurow_btselectmaterial);
				LicenseView lvLicense = v.findViewById(R.id.slidemenurow_lvselectmaterial);
				ReferenceView refView = v.findViewById(R.id.slidemenurow_reference_view);
				lvLicense.setRoundedCorners(true);

				// A negative truck id means no truck is selected, and then only the select button
				// and its title are shown. With a truck selected, TextUtils.isEmpty treats a null
				// or empty license as absent and shows the reference with the tractor icon;
				// otherwise the license view shows the license with the truck's country code.
				String licenseName = PreferencesHelper.getInstance().getTruckLicense();

				// Check if truck is selected.
				if(PreferencesHelper.getInstance().getTruckId() < 0){

					// Select truck item.
					btSelectLicense.setVisibility(View.VISIBLE);
					lvLicense.setVisibility(View.GONE);
					refView.setVisibility(View.GONE);
					if(tvTitle != null)tvTitle.setText(context.getResources().getString(R.string.select_truck_menu_title));

				// Truck is selected. Check if license should be shown or reference.
				} else {

					// Truck without license.
					btSelectLicense.setVisibility(View.GONE);
					if(TextUtils.isEmpty(licenseName)){

						lvLicense.setVisibility(View.GONE);
						refView.setVisibility(View.VISIBLE);
						refView.setTitle(PreferencesHelper.getInstance().getTruckReference());
						refView.setIcon(context.getResources().getDrawable(R.drawable.ic_tractor_grey));

					// Truck with license.
					} else {

						refView.setVisibility(View.GONE);
						lvLicense.setVisibility(View.VISIBLE);
						lvLicense.setLicense(licenseName, PreferencesHelper.getInstance().getTruckCountryCode());
					}
				}
			}
			// Trailer row.
			else if (p.getTag() == 11) {
				v = vi.inflate(R.layout.row_slidemenu_license, null);
				RegularTextView tvTitle = (RegularTextView) v.findViewById(R.id.slidemenurow_tvtitle);
				LinearLayout btSelectLicense = (LinearLayout) v.findViewById(R.id.slidemenurow_btselectmaterial);
				LicenseView lvLicense = (LicenseView) v.findViewById(R.id.slidemenurow_lvselectmaterial);
				ReferenceView refView = (ReferenceView) v.findViewById(R.id.slidemenurow_reference_view);

				// Makes the same three-way choice as the truck row, using the trailer id,
				// reference, country code and trailer icon.
				String licenseName = PreferencesHelper.getInstance().getTrailerLicense();

				// Check if trailer is selected.
				// No trailer selected
				if(PreferencesHelper.getInstance().getTrailerId() < 0){
					btSelectLicense.setVisibility(View.VISIBLE);
					lvLicense.setVisibility(View.GONE);
					refView.setVisibility(View.GONE);
					if(tvTitle != null) tvTitle.setText(context.getResources().getString(R.string.select_trailer_menu_title));

				// Trailer is selected. Check if license should be shown or reference.
				} else {

					// Trailer without license.
					btSelectLicense.setVisibility(View.GONE);
					if(TextUtils.isEmpty(licenseName)){

						lvLicense.setVisibility(View.GONE);
						refView.setVisibility(View.VISIBLE);
						refView.setTitle(PreferencesHelper.getInstance().getTrailerReference());
						refView.setIcon(context.getResources().getDrawable(R.drawable.ic_trailer_grey));

						// Trailer with license.
					} else {

						refView.setVisibility(View.GONE);
						lvLicense.setVisibility(View.VISIBLE);
						lvLicense.setLicense(licenseName, PreferencesHelper.getInstance().getTrailerCountryCode());
					}
				}
			} else {
				// Section header row.
				if(getItem(position).getType() == 1){

					// Only items whose tag is not 4, 10 or 11 reach this check, because the tag
					// tests above run first.
					v = vi.inflate(R.layout.row_slidemenusection, null);
					
					SectionHeader shSectionHeader = v.findViewById(R.id.slidemenusection_sectionheader);
					
					if(shSectionHeader != null){
						shSectionHeader.setTitle(p.getTitle());
					}
					
				} else {
					// Standard row.
					v = vi.inflate(R.layout.row_slidemenu, null);
					RegularTextView tvTitle = v.findViewById(R.id.slidemenurow_tvtitle);
					ImageView ivIcon = v.findViewById(R.id.slidemenurow_ivicon);
					
					if(tvTitle != null) tvTitle.setText(p.getTitle());
					if (ivIcon != null && p.getIcon() != null) {
						ivIcon.setImageDrawable(p.getIcon());
					}
				}
			}
			// Runs after whichever branch was taken; layouts without this id keep their own
			// height.
			LinearLayout llMainLayout = v.findViewById(R.id.rowslidemenu_mainlayout);
			
			if(llMainLayout != null){
				llMainLayout.setMinimumHeight(LayoutUtils.getRowHeight(context));
			}
		}
		
		return v;
	}

	/**
	 * @see com.lanribex.lib.layout.view.PinnedSectionListView.PinnedSectionListAdapter#isItemViewTypePinned(int)
	 */
	@Override
	public boolean isItemViewTypePinned(int position){
	   // Pinning depends only on the position and not on the item's type, so only the second item
	   // in the list is pinned.
	   return position == 1;
	};
	
	/**
	 * @see android.widget.ArrayAdapter#getViewTypeCount()
	 */
	@Override
	public int getViewTypeCount(){
		// Because the count is two, every item's getType() must return 0 or 1 for the list's view
		// recycling to accept it.
		return 2;
	}

	/**
	 * @see android.widget.ArrayAdapter#getItemViewType(int)
	 */
	@Override
	public int getItemViewType(int position){
		return getItem(position).getType();
	}
	
	/**
	 * @see android.widget.ArrayAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position){
		// Every row reports itself as enabled, section headers included.
		return true;
	}

	/**
	 * Listener for slide menu adapter events.
	 */
	public interface SlideMenuAdapterListener {
		
		/**
		 * Callback when synchronization UI should be set up.
		 */
		void onSyncViewRequested();
	}
}
