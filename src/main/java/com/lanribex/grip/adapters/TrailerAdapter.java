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

import com.lanribex.grip.R;
import com.lanribex.grip.domain.Trailer;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;
import com.lanribex.library.TBLibrary;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Uses the same full-list and filtered-list pattern as the other adapters. ArrayAdapter already
 * implements Filterable, so getFilter overrides its filter.
 */
public class TrailerAdapter extends ArrayAdapter<Trailer>
{
    // Variables
    private Context context;
    private LayoutInflater vi;
    private ArrayList<Trailer> trailers;
    private ArrayList<Trailer> filteredTrailers;
    private DecimalFormat decimalFormat;

    /**
     * Constructor of the adapter
     * @param context type Context: the current state of the application
     * @param textViewResourceId type int: The resource ID for a layout file containing a TextView to use when instantiation views
     * @param trailers type ArrayList<Trailer>: The objects to represent in the ListView
     */
    public TrailerAdapter(Context context, int textViewResourceId, ArrayList<Trailer> trailers)
    {
        super(context, textViewResourceId, trailers);

        // Get the context and object details
        this.trailers = trailers;
        this.context = context;
        this.filteredTrailers = trailers;

        // The "0.00" pattern always gives two decimals, so 12.5 becomes "12.50". The decimal
        // separator follows the default locale.
        this.decimalFormat  = new DecimalFormat("0.00");

        // Create the inflater
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }    

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        
        if (rowView == null)
        {
            rowView = vi.inflate(R.layout.row_trailer, null);
        }

        // Get the rowlayout
        LinearLayout rowLayout = (LinearLayout)rowView.findViewById(R.id.trailerrow_rowlayout);

        // Set the rowlayout appearance properties
        if (rowLayout != null)
        {
            if (position % 2 == 0)
            {
                setBackgroundColor(rowLayout, 1);
            }
            else
            {
                setBackgroundColor(rowLayout, 2);
            }

            // Set the MinimumHeight, depending on the current device density
            rowLayout.setMinimumHeight(LayoutUtils.getRowHeight(context));
        }

        // Get the trailer from the filtered list (through position)
        Trailer trailer = (Trailer)this.filteredTrailers.get(position);
        if (trailer != null)
        {
            // Get the rowlayout's TextView elements
            LicenseView lblLicenseReference = (LicenseView)rowView.findViewById(R.id.trailerrow_lvvehiclevalue);
            ReferenceView lblReference = (ReferenceView)rowView.findViewById(R.id.trailerrow_rvvehiclevalue);

            // Get the rowlayout's TextView elements
            RegularTextView lblTrailerModelText = (RegularTextView)rowView.findViewById(R.id.trailerrow_tvmodeltext);
            RegularTextView lblTrailerModelValue = (RegularTextView)rowView.findViewById(R.id.trailerrow_tvmodelvalue);
            RegularTextView lblTrailerbrandText = (RegularTextView)rowView.findViewById(R.id.trailerrow_tvbrandtext);
            RegularTextView lblTrailerbrandValue = (RegularTextView)rowView.findViewById(R.id.trailerrow_tvbrandvalue);
            RegularTextView lblTrailerCapacityText = (RegularTextView)rowView.findViewById(R.id.trailerrow_tvvolumetext);
            RegularTextView lblTrailerCapacityValue = (RegularTextView)rowView.findViewById(R.id.trailerrow_tvvolumevalue);

            // Determine if the license plate or reference must be used to identify the trailer
            if (lblLicenseReference != null && lblReference != null)
            {
                // The plate is shown only when both license and country code are non-empty;
                // otherwise the reference view is used.
                if (!TextUtils.isEmpty(trailer.getLicense()) && !TextUtils.isEmpty(trailer.getCountryCode()))
                {
                    // Set the properties needed for the LicenseView
                    lblLicenseReference.setRoundedCorners(true);
                    lblLicenseReference.setLicense(trailer.getLicense(), trailer.getCountryCode());
                    lblLicenseReference.setVisibility(View.VISIBLE);
                    // Both views are set each time because a recycled row may have the other one
                    // visible.
                    lblReference.setVisibility(View.GONE);
                }
                else
                {
                    // Make sure that the license plate view is hidden
                    lblLicenseReference.setVisibility(View.GONE);

                    // Make sure that the reference view is visible
                    lblReference.setVisibility(View.VISIBLE);

                    // Make sure that a reference is known
                    if (!TextUtils.isEmpty(trailer.getReference()))
                    {
                        lblReference.setIcon(context.getResources().getDrawable(R.drawable.ic_trailer_grey));
                        lblReference.setTitle(trailer.getReference());
                    }
                    else
                    {
                        // With no reference both views end up GONE. Any icon and title left from a
                        // recycled row stay set but hidden.
                        lblReference.setVisibility(View.GONE);
                    }
                }
            }

            // Apply the trailer details to the rowlayout
            if (lblTrailerbrandValue != null && lblTrailerbrandText != null) { lblTrailerbrandValue.setText(!TextUtils.isEmpty(trailer.getBrand()) ? trailer.getBrand() : "-"); }
            if (lblTrailerModelValue != null && lblTrailerModelText != null) { lblTrailerModelValue.setText(!TextUtils.isEmpty(trailer.getModel()) ? trailer.getModel() : "-"); }
            if (lblTrailerCapacityText != null && lblTrailerCapacityValue != null)
            {
                double volume = trailer.getVolume();
                // A negative volume means unknown. Zero still shows as "0.00" followed by the
                // unit, and 3 shows as "3.00" followed by the unit.
                if (volume >= 0)
                {
                    lblTrailerCapacityValue.setText(decimalFormat.format(volume) + " " + context.getResources().getString(R.string.amounttype_m3));
                }
                else
                {
                    lblTrailerCapacityValue.setText(context.getResources().getString(R.string.unknown));
                }
            }
        }

        return rowView;
    }
    
     /**
      * Get the number of elements in the list
      * 
      * @return int: The number of trailer elements in the filtered list 
      */
    @Override
    public int getCount()
    {
        return this.filteredTrailers.size();
    }
    
     /**
     * Get the trailer element at the provided index
      * 
     * @param position type int: the index of the trailer in the filtered collection
      * 
      * @return Trailer: the trailer at the specified index 
      */
    @Override
    public Trailer getItem(int position)
    {
        return filteredTrailers.get(position);
    }

    @Override
    public Filter getFilter()
    {
        Filter filter = new Filter()
        {
            /**
             * Run on a background thread to filter the results
             * 
             * @param constraint - type CharSequence: the text input for the filter
             * 
             * @return FilterResults: the result of the filter 
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                // Dashes are removed before the emptiness check, so a constraint of only dashes,
                // such as "--", counts as no filter and shows every trailer.
                String constraintLicense = constraint != null ? constraint.toString().replace("-", "") : null;
                
                // Check if there is a filter string
                if (constraintLicense == null || constraintLicense.length() == 0)
                {
                    results.values = trailers;
                    results.count = trailers.size();
                }                
                else
                {
                    ArrayList<Trailer> filteredList = new ArrayList<Trailer>();
                    
                    for (Trailer trailer : trailers)
                    {
                        // Dashes are stripped from both the license and the constraint, so "AB-12"
                        // and "ab12" match each other. License, reference, brand and model must be
                        // non-null here. The empty checks in getView do not protect this loop.
                        if (  trailer.getLicense().replaceAll("-", "").toLowerCase(Locale.getDefault()).contains(constraintLicense.toLowerCase(Locale.getDefault()))
                                || trailer.getReference().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())) 
                                || trailer.getBrand().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))
                                || trailer.getModel().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())))
                        {
                            filteredList.add(trailer);
                        }
                    }
                    results.values = filteredList;
                    results.count = filteredList.size();
                }
                
                return results;
            }
        
            /**
             * Run on the UI thread after performFiltering() to display the results
             * 
             * @param constraint type CharSequence: Content of the filter text
             * @param resultType type FilterResults: the result of performFiltering() 
             */
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults resultType)
            {
                // Zero results install a fresh empty list rather than resultType.values.
                if (resultType.count == 0)
                {
                    filteredTrailers = new ArrayList<Trailer>();                 
                    notifyDataSetChanged();
                }
                else
                {
                    // This unchecked cast holds because performFiltering only ever stores an
                    // ArrayList<Trailer> in values.
                    filteredTrailers = (ArrayList<Trailer>)resultType.values;
                    notifyDataSetChanged();
                }
            }
        };
       
        return filter;
    }
    
    /**
     * Set the background color for the Row
     * 
     * @param rowLayout type LinearLayout: the layout container for a row
     * @param rowStyle type int: 1 for the first alternating row color, otherwise the second
     */
    public void setBackgroundColor(LinearLayout rowLayout, int rowStyle)
    {
        StateListDrawable drawables = new StateListDrawable();
        
        float[] outerR = new float[] {0, 0, 0, 0, 0, 0, 0, 0};
        RoundRectShape roundRectShape = new RoundRectShape(outerR, null, null);
        
        ShapeDrawable shape = new ShapeDrawable(roundRectShape);
        shape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        shape.getPaint().setColor(context.getResources().getColor(R.color.pressedcolor));

        ShapeDrawable shape2 = new ShapeDrawable(roundRectShape);
        shape2.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        if (rowStyle == 1)
        {
            shape2.getPaint().setColor(context.getResources().getColor(R.color.listviewrow1background));
        }
        else
        {
            shape2.getPaint().setColor(context.getResources().getColor(R.color.listviewrow2background));      
        }

        // The first matching state wins, so pressed must stay ahead of enabled.
        drawables.addState(new int[] { android.R.attr.state_pressed}, shape);
        drawables.addState(new int[] { android.R.attr.state_enabled}, shape2);
  
        // setBackground is only available from API 16.
        if (TBLibrary.getApiLevel() < 16)
        {
            rowLayout.setBackgroundDrawable(drawables);
        }
        else
        {
            rowLayout.setBackground(drawables);
        }   
    }
}
