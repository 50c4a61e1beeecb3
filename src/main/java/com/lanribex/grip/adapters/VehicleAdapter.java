/*
 * Binds a list of Vehicle objects to striped list rows showing license or reference, brand, model
 * and driver name, and narrows that list by a search text. vehicles holds the full data and
 * filteredVehicles the rows in view; getCount, getItem and getView read only the latter. The
 * Filter from getFilter searches vehicles, then on publish replaces filteredVehicles and redraws.
 * replaceDataAndFilter loads new data and reruns the filter with the given text.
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
import com.lanribex.grip.models.Vehicle;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;
import com.lanribex.library.TBLibrary;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class VehicleAdapter extends ArrayAdapter<Vehicle>{

	private Context 			context;
	/**
	 * Full list that the filter always searches, so each new text starts from all vehicles.
	 */
	private ArrayList<Vehicle> 	vehicles;
	/**
	 * Rows currently shown. This starts as the same list as vehicles and is replaced by each
	 * published filter result.
	 */
	private ArrayList<Vehicle> 	filteredVehicles;
	private DecimalFormat		decimalFormat;
	
	//inflater for the row layout
	private LayoutInflater 		vi;
	
	/**
	 * Constructor.
	 * @param context activity context
	 * @param resource layout for the row
	 * @param objects items
	 */
	public VehicleAdapter(Context context, int resource, ArrayList<Vehicle> objects) {
		super(context, resource, objects);
		vehicles = objects;
		this.context = context;
		this.filteredVehicles = objects;
		this.decimalFormat = new DecimalFormat("0.00");
		
		this.vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Text and visibility are set on every path, so a recycled convertView never keeps values from
	 * an earlier vehicle.
	 */
	public View getView(int position, View convertView, ViewGroup parent){
		//get the view for this row if we don't already have it
		View v = convertView;
		if (v == null) {
			v = vi.inflate(R.layout.row_vehicle, null);
		}
		
		LinearLayout rowLayout = (LinearLayout)v.findViewById(R.id.vehiclerow_rowlayout);
		if(rowLayout != null){
			// Position 0 gets the first background, position 1 the second, and position 2 the
			// first again.
			if (position % 2 == 0) {
				this.setBackgroundColor(rowLayout, 1);
			} else {
				this.setBackgroundColor(rowLayout, 2);
			}
			rowLayout.setMinimumHeight(LayoutUtils.getRowHeight(this.context));
		}
		
		//get the vehicle item for this row
		Vehicle vehicle = this.filteredVehicles.get(position);
		if(vehicle != null){
			//get the views from the row layout
			LicenseView vehicleValue = (LicenseView)v.findViewById(R.id.vehiclerow_lvvehiclevalue);
			ReferenceView referenceValue = (ReferenceView)v.findViewById(R.id.vehiclerow_rvvehiclevalue);
			BoldTextView modelText = (BoldTextView)v.findViewById(R.id.vehiclerow_tvmodeltext);
			RegularTextView modelValue = (RegularTextView)v.findViewById(R.id.vehiclerow_tvmodelvalue);
			BoldTextView brandText = (BoldTextView)v.findViewById(R.id.vehiclerow_tvbrandtext);
			RegularTextView brandValue = (RegularTextView)v.findViewById(R.id.vehiclerow_tvbrandvalue);
			RegularTextView driverName = (RegularTextView)v.findViewById(R.id.vehiclerow_tvdrivernamevalue);
			
			if(vehicleValue != null && referenceValue != null){
				vehicleValue.setRoundedCorners(true);
				String license = vehicle.getLicense();
				String licenseCountryCode = vehicle.getCountryCode();
				String reference = vehicle.getReference();
				
				// The license view needs both a non-empty plate and a country code. Otherwise the
				// reference is shown with the grey truck icon, or neither view if the reference is
				// empty too.
				if(!TextUtils.isEmpty(license) && !TextUtils.isEmpty(licenseCountryCode)){
					vehicleValue.setLicense(license, licenseCountryCode);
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
				if(!TextUtils.isEmpty(vehicle.getBrand())){
					brandValue.setText(vehicle.getBrand());
				}else{
					// A dash stands in for a missing brand; the model below follows the same rule.
					brandValue.setText("-");
				}
			}
			
			if(modelValue != null && modelText != null){
				if(!TextUtils.isEmpty(vehicle.getModel())){
					modelValue.setText(vehicle.getModel());
				}else{
					modelValue.setText("-");
				}
			}
			
			if(driverName != null){
				// A null or empty driver name shows the unknown string instead.
				if(!TextUtils.isEmpty(vehicle.getDriverName())){
					driverName.setText(vehicle.getDriverName());
				}else{
					driverName.setText(this.context.getResources().getString(R.string.unknown));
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
		
		// Zero radii give plain rectangles, and each call builds a new StateListDrawable with the
		// pressed color and the chosen row color.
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
		
		// The first matching state wins and a pressed row is also enabled, so pressed must come
		// before enabled or its color never shows.
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed} , pressDrawable);
		stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, normalDrawable);
		
		// setBackground is available only from API level 16; below that, the deprecated
		// setBackgroundDrawable is used.
		if(TBLibrary.getApiLevel() < 16){
			rowLayout.setBackgroundDrawable(stateListDrawable);
		}else{
			rowLayout.setBackground(stateListDrawable);
		}
	}
	
	@Override
	public int getCount() {
		return this.filteredVehicles.size();
	}

	@Override
	public Vehicle getItem(int position) {
		return this.filteredVehicles.get(position);
	}

	/**
	 * Method to return a {@link Filter} for this adapter.
	 * Filters on license, reference, brand and model.
	 * @return the filter
	 */
	@Override
	public Filter getFilter(){
	    // Each call returns a new Filter whose performFiltering runs in the background and whose
	    // publishResults runs on the UI thread.
	    Filter filter = new Filter(){
	        @Override
	        protected FilterResults performFiltering(CharSequence constraint){
	            FilterResults oReturn = new FilterResults();
	            // Hyphens are stripped only for the license comparison. A text of only hyphens,
	            // such as "--", becomes empty and returns all vehicles.
	            String constraints = constraint.toString().replace("-", "");
	            		
	            if((constraints == null) || (constraints.length() == 0)){
	                oReturn.values = vehicles;
	                oReturn.count = vehicles.size();
	            }else{
	                ArrayList<Vehicle> filterList = new ArrayList<Vehicle>();
	                for(Vehicle vehicle : vehicles){
	                    // Any one of license, reference, brand or model matching
	                    // case-insensitively is enough. For example, "xy-9" becomes "xy9" and
	                    // matches license "XY-9-Z" as "xy9z", while brand "Xy-9 Line" matches
	                    // through the unstripped text.
	                    if(vehicle.getLicense().replaceAll("-", "").toLowerCase(Locale.getDefault()).contains(constraints.toLowerCase(Locale.getDefault())) ||
                    		vehicle.getReference().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())) ||
                    		vehicle.getBrand().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())) ||
                    		vehicle.getModel().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))){
	                        filterList.add(vehicle);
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
	            // A zero count publishes a new empty list, so the rows clear.
	            if(results.count == 0){
	                filteredVehicles = new ArrayList<Vehicle>();
	                notifyDataSetChanged();
	            }else{
	                filteredVehicles = (ArrayList<Vehicle>)results.values;
	                notifyDataSetChanged();
	            }
	        }
	    };
	    return filter;
	}
	
	/**
	 * Method add a new {@link ArrayList} of {@link Vehicle}'s to this {@link VehicleAdapter} and filter for the current {@link CharSequence}.
	 * @param newVehicles A new {@link ArrayList} of {@link Vehicle}'s to replace.
	 * @param charSequence The {@link CharSequence} to filter for.
	 */
	public void replaceDataAndFilter(ArrayList<Vehicle> newVehicles, CharSequence charSequence){
		// The rows redraw with the full new list at once, and are narrowed when the filter below
		// publishes its result.
		this.vehicles = newVehicles;
		this.filteredVehicles = newVehicles;
		
		this.notifyDataSetChanged();
		
		getFilter().filter(charSequence);
	}
	
}
