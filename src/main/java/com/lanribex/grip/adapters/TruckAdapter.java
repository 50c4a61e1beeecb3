/*
 * Binds a list of Truck objects to striped list rows and narrows that list by a search text. The
 * adapter keeps two lists: trucks, the full data, and filteredTrucks, which getCount, getItem and
 * getView read. Both start as the list passed to the constructor. The Filter from getFilter
 * searches trucks, then swaps filteredTrucks and calls notifyDataSetChanged so the list redraws
 * from the subset. replaceDataAndFilter loads new data and runs the filter again with the caller's
 * text.
 */
package com.lanribex.grip.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.lanribex.grip.R;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.models.User;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;
import com.lanribex.library.TBLibrary;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TruckAdapter extends ArrayAdapter<Truck>{

	private Context 					context;
	/**
	 * Full, unfiltered list. The filter always searches this one, so a new search text never
	 * narrows an already narrowed result.
	 */
	private ArrayList<Truck> 			trucks;
	/**
	 * Rows actually shown. After a filter with an empty text this is the same list object as
	 * trucks.
	 */
	private ArrayList<Truck> 			filteredTrucks;
	/**
	 * The pattern "0.00" always prints two decimals, so a volume of 12.5 shows as 12.50 and 3 as
	 * 3.00.
	 */
	private DecimalFormat				decimalFormat;
	
	//inflater for the row layout
	private LayoutInflater 				vi;
	
	/**
	 * Constructor.
	 * @param context activity context
	 * @param resource layout for the row
	 * @param objects items
	 */
	public TruckAdapter(Context context, int resource, ArrayList<Truck> objects) {
		super(context, resource, objects);
		trucks = objects;
		this.context = context;
		this.filteredTrucks = objects;
		this.decimalFormat = new DecimalFormat("0.00");
		
		this.vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Because recycled rows keep state from earlier items, each branch below sets the visibility
	 * of both the license and the reference view, not only the one it uses.
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		//get the view for this row if we don't already have it
		View v = convertView;
		if (v == null) {
			v = vi.inflate(R.layout.row_truck, null);
		}
		
		LinearLayout rowLayout = (LinearLayout)v.findViewById(R.id.truckrow_rowlayout);
		if(rowLayout != null){
			// Rows 0, 2, 4 get the first background and rows 1, 3, 5 the second, giving a striped
			// list.
			if (position % 2 == 0) {
				this.setBackgroundColor(rowLayout, 1);
			} else {
				this.setBackgroundColor(rowLayout, 2);
			}
			rowLayout.setMinimumHeight(LayoutUtils.getRowHeight(this.context));
		}
		
		//get the truck item for this row
		Truck truck = this.filteredTrucks.get(position);
		if(truck != null){
			//get the views from the row layout
			LicenseView vehicleValue = (LicenseView)v.findViewById(R.id.truckrow_lvvehiclevalue);
			ReferenceView referenceValue = (ReferenceView)v.findViewById(R.id.truckrow_rvvehiclevalue);
			RegularTextView modelText = (RegularTextView)v.findViewById(R.id.truckrow_tvmodeltext);
			RegularTextView modelValue = (RegularTextView)v.findViewById(R.id.truckrow_tvmodelvalue);
			RegularTextView brandText = (RegularTextView)v.findViewById(R.id.truckrow_tvbrandtext);
			RegularTextView brandValue = (RegularTextView)v.findViewById(R.id.truckrow_tvbrandvalue);
			RegularTextView volumeText = (RegularTextView)v.findViewById(R.id.truckrow_tvvolumetext);
			RegularTextView volumeValue = (RegularTextView)v.findViewById(R.id.truckrow_tvvolumevalue);
			
			if(vehicleValue != null && referenceValue != null){
				vehicleValue.setRoundedCorners(true);
				String license = truck.getLicense();
				String licenseCountryCoce = truck.getCountryCode();
				String reference = truck.getReference();
				
				// The plate and its country code must both be non-empty for the license view.
				// Otherwise the reference with a grey truck icon takes its place, and if there is
				// no reference either, both views are hidden.
				if(!TextUtils.isEmpty(license) && !TextUtils.isEmpty(licenseCountryCoce)){
					vehicleValue.setLicense(license, licenseCountryCoce);
					vehicleValue.setVisibility(View.VISIBLE);
					
					referenceValue.setVisibility(View.GONE);
				}else{
					vehicleValue.setVisibility(View.GONE);
					
					if(!TextUtils.isEmpty(reference)){
						referenceValue.setTitle(reference);
						referenceValue.setIcon(ContextCompat.getDrawable(this.context, R.drawable.ic_truck_grey));
						referenceValue.setVisibility(View.VISIBLE);
					}else{
						referenceValue.setVisibility(View.GONE);
					}
				}
			}
			
			if(brandValue != null && brandText != null){
				// An empty or null brand shows a dash, so the row never keeps text from a recycled
				// item.
				if(!TextUtils.isEmpty(truck.getBrand())){
					brandValue.setText(truck.getBrand());
				}else{
					brandValue.setText("-");
				}
			}
			
			if(modelValue != null && modelText != null){
				if(!TextUtils.isEmpty(truck.getModel())){
					modelValue.setText(truck.getModel());
				}else{
					modelValue.setText("-");
				}
			}
			
			if(volumeValue != null && volumeText != null){
				// The volume line appears only for Driver users; any other user type hides both
				// the label and the value.
				if(PreferencesHelper.getInstance().getUserType() == User.UserType.Driver){
					// A negative volume or tonnage counts as unknown, which picks one of four
					// forms: both values, only volume, only tonnage, or the unknown string. For
					// example, volume 12.5 and tonnage -1 take the second branch and show 12.50
					// followed by the cubic meter unit string.
					if(truck.getVolume() >= 0 && truck.getTonnage() >= 0){
						volumeValue.setText(this.decimalFormat.format(truck.getVolume()) + " " + this.context.getResources().getString(R.string.amounttype_m3) 
								+ " / " + this.decimalFormat.format(truck.getTonnage()) + " " + this.context.getResources().getString(R.string.amounttype_t));
					}else if(truck.getVolume() >= 0 && truck.getTonnage() < 0){
						volumeValue.setText(this.decimalFormat.format(truck.getVolume()) + " " + this.context.getResources().getString(R.string.amounttype_m3));
					}else if(truck.getTonnage() >= 0 && truck.getVolume() < 0){
						volumeValue.setText(this.decimalFormat.format(truck.getTonnage()) + " " + this.context.getResources().getString(R.string.amounttype_t));
					}else{
						volumeValue.setText(this.context.getResources().getString(R.string.unknown));
					}
				}else{
					volumeText.setVisibility(View.GONE);
					volumeValue.setVisibility(View.GONE);
				}
			}
		}
		
		return v;
	}
	
	/**
	 * Set the background drawables for the row layout
	 * @param rowLayout the row layout
	 * @param position 1 for the first row background, anything else for the second
	 */
	@SuppressWarnings("deprecation")
	public void setBackgroundColor(LinearLayout rowLayout, int position){
		StateListDrawable stateListDrawable = new StateListDrawable();
		
		// All eight corner radii are zero, so both drawables are plain rectangles. A new
		// StateListDrawable is built on every call.
		float[] outerRadii = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		RoundRectShape rrs = new RoundRectShape(outerRadii, null, null);
		ShapeDrawable pressDrawable = new ShapeDrawable(rrs);
		pressDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		pressDrawable.getPaint().setColor(this.context.getResources().getColor(R.color.pressedcolor));
		ShapeDrawable normalDrawable = new ShapeDrawable(rrs);
		normalDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

		if(position == 1){
			normalDrawable.getPaint().setColor(this.context.getResources().getColor(R.color.listviewrow1background));
		}else{
			normalDrawable.getPaint().setColor(this.context.getResources().getColor(R.color.listviewrow2background));
		}
		
		// Pressed is added first because a StateListDrawable uses the first state that matches,
		// and a pressed row is also enabled. In the other order the pressed color would never
		// show.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed} , pressDrawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, normalDrawable);
		
		// setBackground exists only from API level 16, so older devices use the deprecated
		// setBackgroundDrawable.
		if(TBLibrary.getApiLevel() < 16){
			rowLayout.setBackgroundDrawable(stateListDrawable);
		}else{
			rowLayout.setBackground(stateListDrawable);
		}
	}
	
	@Override
	public int getCount() {
		return this.filteredTrucks.size();
	}

	@Override
	public Truck getItem(int position) {
		return this.filteredTrucks.get(position);
	}

	/**
	 * Method to return a {@link Filter} for this adapter.
	 * Filters on license, reference, brand and model.
	 * @return the filter
	 */
	@Override
	public Filter getFilter(){
	    // A new Filter is built on each call. As with Android's Filter, performFiltering runs off
	    // the UI thread and publishResults runs on it.
	    Filter filter = new Filter(){
	        @Override
	        protected FilterResults performFiltering(CharSequence constraint){
	            FilterResults oReturn = new FilterResults();
	            // Hyphens are removed before the text is compared with the license, so "ab-12" and
	            // "ab12" find the same plates. A text made only of hyphens becomes empty and
	            // returns the full list.
	            String constraints = constraint.toString().replace("-", "");
	            		
	            if((constraints == null) || (constraints.length() == 0)){
	                oReturn.values = trucks;
	                oReturn.count = trucks.size();
	            }else{
	                ArrayList<Truck> filterList = new ArrayList<Truck>();
	                for(Truck truck : trucks){
	                    // The match is case-insensitive in the default locale, and any one of the
	                    // four fields is enough. Only the license loses its hyphens; reference,
	                    // brand and model are compared with the text as typed. Example: "AB-12"
	                    // becomes "ab12" and matches license "AB-12-CD", since "ab12cd" contains
	                    // it.
	                    if(truck.getLicense().replaceAll("-", "").toLowerCase(Locale.getDefault()).contains(constraints.toLowerCase(Locale.getDefault())) ||
                    		truck.getReference().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())) ||
                    		truck.getBrand().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())) ||
                    		truck.getModel().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))){
	                        filterList.add(truck);
	                    }
	                }
	                oReturn.values = filterList;
	                oReturn.count = filterList.size();
	            }
	            return oReturn;
	        }
         
	        @SuppressWarnings("unchecked")
			@Override
	        protected void publishResults(CharSequence constraint, FilterResults results){
	            // An empty result is stored as a new empty list rather than the result's values.
	            if(results.count == 0){
	                filteredTrucks = new ArrayList<Truck>();
	                notifyDataSetChanged();
	            }else{
	                filteredTrucks = (ArrayList<Truck>)results.values;
	                notifyDataSetChanged();
	            }
	        }
	    };
	    return filter;
	}
	
	/**
	 * Method add a new {@link ArrayList} of {@link Truck}'s to this {@link TruckAdapter} and filter for the current {@link CharSequence}.
	 * @param newTrucks A new {@link ArrayList} of {@link Truck}'s to replace.
	 * @param charSequence The {@link CharSequence} to filter for.
	 */
	public void replaceDataAndFilter(ArrayList<Truck> newTrucks, CharSequence charSequence){
		// Both lists point at the new data and the view redraws at once, so the rows show the full
		// new list until the filter below publishes the narrowed one.
		this.trucks = newTrucks;
		this.filteredTrucks = newTrucks;
		
		this.notifyDataSetChanged();
		
		getFilter().filter(charSequence);
	}
	
}
