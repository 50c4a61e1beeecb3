package com.lanribex.grip.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.TBLibrary;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for showing a list of locations
 */
public class LocationAdapter extends ArrayAdapter<TBLocation> implements Filterable {


    /**
     * The context from which we created the instance
     */
    private Context context;

    /**
     * The locations
     */
    private ArrayList<TBLocation> locations;

    /**
     * The filtered locations
     */
    private ArrayList<TBLocation> filteredLocations;

    /**
     * The layout id
     */
    private int resourceId;

    /**
     * The inflater
     */
    private LayoutInflater vi;


    /**
     * Class constructor
     *
     * @param context The context
     * @param resourceId The resource id
     * @param locations The locations
     */
    public LocationAdapter(Context context, int resourceId, ArrayList<TBLocation> locations) {
        // getCount and getItem are overridden to read filteredLocations, so the rows shown come
        // from that field and not from the list given to the super class.
        super(context, resourceId, locations);

        this.context = context;
        this.locations = locations;
        this.filteredLocations = locations;
        this.resourceId = resourceId;
        this.vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        View view = convertView;

        if (view == null ) {
            // The layout given to the constructor is inflated here and should contain the
            // locationrow views; any that are missing are skipped.
            view = vi.inflate(resourceId, null);
        }

        final LinearLayout rowLayout = view.findViewById(R.id.locationrow_rowlayout);
        if (rowLayout != null) {
            if ((position % 2) == 0) {
                setBackgroundColor(rowLayout, 1);
            }
            else {
                setBackgroundColor(rowLayout, 2);
            }

            // The minimum height is set on every bind, since rows may be reused.
            rowLayout.setMinimumHeight(LayoutUtils.getRowHeight(this.context));
        }

        // position must be below getCount(), otherwise get throws IndexOutOfBoundsException.
        TBLocation location = filteredLocations.get(position);
        if (location != null) {
            RegularTextView txtName = view.findViewById(R.id.locationrow_tvname);
            RegularTextView txtAddress = view.findViewById(R.id.locationrow_tvaddress);
            RegularTextView txtPCCity = view.findViewById(R.id.locationrow_tvpostalcodecity);

            if (txtName != null) {
                txtName.setText(location.getName());
            }

            if (txtAddress != null) {
                txtAddress.setText(location.getAddress());
            }

            if (txtPCCity != null) {
                // Postal code and city are joined by one space; a null part appears as "null"
                // through string concatenation.
                txtPCCity.setText(location.getPostalCode() + " " + location.getCity());
            }
        }

        return view;
    }

    /**
     * Returns the correct count of filtered items
     *
     * @return The count
     */
    @Override
    public int getCount() {
        return filteredLocations.size();
    }

    /**
     * Gets a location
     *
     * @param position The position
     * @return The location
     */
    @Override
    public TBLocation getItem(int position) {
        return filteredLocations.get(position);
    }

    /**
     * Gets the filter
     *
     * @return The filter
     */
    @Override
    public Filter getFilter() {
        Filter locationFilter = new Filter() {
            /**
             * Performs the filtering
             *
             * @param constraint The constraint
             * @return The filter results
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // Null or empty text returns the locations list itself, not a copy.
                if (constraint != null && constraint.length() != 0) {
                    String filterString = constraint.toString();
                    ArrayList<TBLocation> filteredLocations = new ArrayList<>();

                    // This local list hides the field of the same name; the field is only replaced
                    // in publishResults. A location matches when any of the five fields contains
                    // the text, ignoring case, and each getter has to return non-null. Description
                    // is searched even though the row does not show it.
                    for (TBLocation location : locations) {
                        if (location.getName().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault()))
                                || location.getAddress().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault()))
                                || location.getPostalCode().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault()))
                                || location.getCity().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault()))
                                || location.getDescription().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault()))) {
                            filteredLocations.add(location);
                        }
                    }
                    results.values = filteredLocations;
                    results.count = filteredLocations.size();
                }
                else {
                    results.values = locations;
                    results.count = locations.size();
                }

                return results;
            }

            /**
             * Publishes the filter results
             *
             * @param constraint The constraint
             * @param filterResults The filter results
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // No matches publish a new empty list instead of the one built by
                // performFiltering.
                if (filterResults.count == 0) {
                    filteredLocations = new ArrayList<>();
                    notifyDataSetChanged();
                }
                else {
                    filteredLocations = (ArrayList<TBLocation>) filterResults.values;
                    notifyDataSetChanged();
                }
            }
        };

        return locationFilter;
    }

    /**
     * Replaces all data in the adapter
     *
     * @param locations The new locations
     */
    public void replaceData(ArrayList<TBLocation> locations) {
        this.locations = locations;
        this.filteredLocations = locations;
        notifyDataSetChanged();
    }

    /**
     * Replaces all data in the adapter and applies a filter
     *
     * @param locations The new locations
     * @param filter The filter
     */
    public void replaceDataAndFilter(ArrayList<TBLocation> locations, CharSequence filter) {
        this.locations = locations;
        this.filteredLocations = locations;

        // Nothing is notified here; the new list appears only once publishResults calls
        // notifyDataSetChanged.
        getFilter().filter(filter);
    }

    /**
     * Method to set a bg color
     *
     * @param layout The layout
     * @param rowStyle The row style, 1 for even rows, otherwise uneven
     */
    public void setBackgroundColor(LinearLayout layout, int rowStyle) {
        StateListDrawable stateList = new StateListDrawable();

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

        // Order matters: the pressed entry has to come before the enabled one, or an enabled row
        // would never show the pressed colour.
        stateList.addState(new int[]{android.R.attr.state_pressed}, normal);
        stateList.addState(new int[]{android.R.attr.state_enabled}, pressed);

        if (TBLibrary.getApiLevel() < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            layout.setBackgroundDrawable(stateList);
        }
        else {
            layout.setBackground(stateList);
        }
    }

}
