/*
 * Binds Freight objects to recyclable list rows and narrows them with a text search. The
 * constructor stores one list as both the full list mFreights and the shown list
 * mFilteredFreights. getCount, getItem and getView read only the shown list, which the filter's
 * results, replaceData, replaceDataAndFilter and remove change. Each row gets a striped,
 * press-sensitive background from setBackgroundColor, a plate or vehicle reference, a driver,
 * product and weight, and a map button that hands its freight to the listener. Filtering reads a
 * synchronized copy of mFreights, taken under the same lock that remove() holds while it edits
 * both lists.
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
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.lanribex.grip.R;
import com.lanribex.grip.models.Freight;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;
import com.lanribex.library.TBLibrary;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for showing a list of freights
 */
public class FreightAdapter extends ArrayAdapter<Freight> implements Filterable {

    /**
     * Interface to handle if the show on map button gets clicked
     */
    public interface onShowFreightOnMapClickedListener {
        /**
         * When listview user clicks show on map, freight is send
         *
         * @param freight The freight to show on map
         */
        void onShowFreightOnMapClicked(Freight freight);
    }

    /**
     * Interface for clicked events
     */
    private onShowFreightOnMapClickedListener listener;

    /**
     * The context from which we created the instance
     */
    private Context mContext;

    /**
     * The freights
     */
    private ArrayList<Freight> mFreights;

    /**
     *  The filtered freights
     */
    private ArrayList<Freight> mFilteredFreights;

    /**
     * The inflater
     */
    private LayoutInflater mLayoutInflater;


    /**
     * Class constructor
     *
     * @param context   The context
     * @param resource  The resource
     * @param freights  The freights
     * @param listener  The listener
     */
    public FreightAdapter(Context context, int resource, ArrayList<Freight> freights, onShowFreightOnMapClickedListener listener) {
        // The list also goes to the superclass, but row count and items are read from this class's
        // own two fields.
        super(context, resource, freights);

        this.mContext = context;
        this.mFreights = freights;
        // Both fields start as the same list object, so until a filter publishes another list, a
        // change through one is seen through the other.
        this.mFilteredFreights = freights;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    /**
     * Fills the view for a row
     *
     * @param position    The position
     * @param convertView The converted view
     * @param parent      The parent
     *
     * @return The view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the text, visibility and click listener from its last binding, so
        // each branch below sets them again.
        View view = convertView;

        if (view == null ) {
            view = mLayoutInflater.inflate(R.layout.row_freight, null);
        }

        final LinearLayout rowLayout = view.findViewById(R.id.freightrow_rowlayout);
        if (rowLayout != null) {
            // Even positions (0, 2, 4 and so on) get style 1 and odd positions get style 2, which
            // gives alternating stripes.
            if ((position % 2) == 0) {
                setBackgroundColor(rowLayout, 1);
            }
            else {
                setBackgroundColor(rowLayout, 2);
            }
        }

        // For a position at or beyond the shown list's size, the row's content is left as it was
        // and the row is returned unchanged.
        if (position < mFilteredFreights.size()) {
            final Freight freight = mFilteredFreights.get(position);
            if (freight != null) {
                Button showOnMapButton;
                RegularTextView txtDriver;
                RegularTextView txtProductName;
                RegularTextView txtWeight;

                LicenseView licenseView = view.findViewById(R.id.freightrow_lvvehiclevalue);
                ReferenceView referenceView = view.findViewById(R.id.freightrow_rvvehiclevalue);

                // The plate and reference views share one slot, and at most one of them ends
                // visible. INVISIBLE rather than GONE keeps the slot's space in the layout.
                if (licenseView != null && referenceView != null) {
                    licenseView.setRoundedCorners(true);

                    String licenseValue = freight.getVehicleLicensePlate();
                    String countryCode = freight.getVehicleCountryCode();
                    String reference = freight.getVehicleReference();

                    // A plate is shown only when both the plate and the country code are
                    // non-empty. For example, a plate with an empty country code falls through to
                    // the reference.
                    if (!TextUtils.isEmpty(licenseValue) && !TextUtils.isEmpty(countryCode)) {
                        licenseView.setLicense(licenseValue, countryCode);
                        licenseView.setVisibility(View.VISIBLE);
                        referenceView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        licenseView.setVisibility(View.INVISIBLE);

                        if (!TextUtils.isEmpty(reference)) {
                            referenceView.setTitle(reference);
                            referenceView.setIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_truck_grey));
                            referenceView.setVisibility(View.VISIBLE);
                        }
                        else {
                            referenceView.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // -1000 marks an unknown position
                if (freight.getLatitude() == -1000.0F && freight.getLongitude() == -1000.0F) {
                    // This branch is reached only when both coordinates equal -1000. If just one
                    // does, the else branch shows the button.
                    showOnMapButton = view.findViewById(R.id.freightrow_btnshowonmap);
                    showOnMapButton.setVisibility(View.GONE);
                }
                else {
                    showOnMapButton = view.findViewById(R.id.freightrow_btnshowonmap);
                    showOnMapButton.setVisibility(View.VISIBLE);
                    // A new listener is set on every bind, so a recycled button reports the
                    // freight now in the row and not the one it last showed.
                    showOnMapButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onShowFreightOnMapClicked(freight);
                        }
                    });
                }

                txtDriver = view.findViewById(R.id.freightrow_tvdriver);
                if (txtDriver != null) {
                    if (!TextUtils.isEmpty(freight.getDriverName())) {
                        txtDriver.setText(freight.getDriverName());
                    }
                    else {
                        txtDriver.setText(R.string.unknown_driver);
                    }
                }

                txtProductName = view.findViewById(R.id.freightrow_tvproductname);
                if (txtProductName != null) {
                    txtProductName.setText(freight.getProductName());
                }

                txtWeight = view.findViewById(R.id.freightrow_weight);
                if (txtWeight != null) {
                    // The weight is truncated, not rounded, before a space and the
                    // unit_type_kilogram text are appended. For example, 12.9 becomes "12 "
                    // followed by that text.
                    txtWeight.setText(((int) freight.getWeight()) + " " + getContext().getString(R.string.unit_type_kilogram));
                }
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
        // This counts the shown list, so a filter with no matches empties the list view while
        // mFreights still holds every freight.
        return mFilteredFreights.size();
    }

    /**
     * Gets a freight
     *
     * @param position The position
     *
     * @return The freight
     */
    @Override
    public Freight getItem(int position) {
        return mFilteredFreights.get(position);
    }

    /**
     * Gets the filter
     *
     * @return The filter
     */
    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. It keeps no state of its own and writes its result
        // straight into mFilteredFreights.
        Filter freightFilter = new Filter() {
            /**
             * Performs the filtering
             *
             * @param text The search text to filter
             *
             * @return The filter results
             */
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Android's Filter runs this method on a worker thread and runs publishResults on
                // the UI thread.
                FilterResults results = new FilterResults();

                // Null or empty text counts as no filter.
                if (text != null && text.length() != 0) {
                    ArrayList<Freight> freights = new ArrayList<>();

                    ArrayList<Freight> snapshot;
                    // The list is copied under the adapter's lock, which remove() also takes, so
                    // the loop walks a stable copy while mFreights may be edited elsewhere.
                    synchronized (FreightAdapter.this) {
                        snapshot = new ArrayList<>(mFreights);
                    }
                    for (Freight freight : snapshot) {
                        // A freight is kept if any of seven fields contains the text, compared
                        // case-insensitively in the default locale. For example, "AB" keeps a
                        // freight whose origin name is "Crabtree".
                        if (freight.getReference().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault()))
                                || freight.getWasteCode().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault()))
                                || freight.getVehicleLicensePlate().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault()))
                                || freight.getVehicleReference().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault()))
                                || freight.getProductName().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault()))
                                || freight.getOriginName().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault()))
                                || freight.getDestinationName().toLowerCase(Locale.getDefault()).contains(text.toString().toLowerCase(Locale.getDefault()))) {
                            freights.add(freight);
                        }
                    }
                    results.values = freights;
                    results.count = freights.size();
                }
                else {
                    // The unfiltered case returns the full list object itself, so afterwards both
                    // fields refer to the same list again.
                    results.values = mFreights;
                    results.count = mFreights.size();
                }

                return results;
            }

            /**
             * Publishes the filter results
             *
             * @param constraint The constraint
             * @param results    The filter results
             */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches, a fresh empty list becomes the shown list. Either way,
                // notifyDataSetChanged makes the list view ask again for the count and the rows.
                if (results.count == 0) {
                    mFilteredFreights = new ArrayList<>();
                    notifyDataSetChanged();
                }
                else {
                    mFilteredFreights = (ArrayList<Freight>) results.values;
                    notifyDataSetChanged();
                }
            }
        };

        return freightFilter;
    }

    /**
     * Replaces all data in the adapter
     *
     * @param freights The new freights
     */
    public void replaceData(ArrayList<Freight> freights) {
        // Both fields take the new list, so any active filter is dropped until the filter is run
        // again.
        mFreights = freights;
        mFilteredFreights = freights;
        notifyDataSetChanged();
    }

    /**
     * Replaces all data in the adapter and applies a filter
     *
     * @param freights The new freights
     * @param filter The filter
     */
    public void replaceDataAndFilter(ArrayList<Freight> freights, CharSequence filter) {
        mFreights = freights;
        mFilteredFreights = freights;

        // The new list shows unfiltered at once. The filter below runs asynchronously and then
        // replaces the shown list with its matches.
        notifyDataSetChanged();
        getFilter().filter(filter);
    }

    /**
     * Removes a freight
     *
     * @param freight The freight to remove
     */
    @Override
    public void remove(Freight freight) {
        synchronized (this) {
            mFreights.remove(freight);
            // When both fields are the same list, this second call removes one more element equal
            // to freight if the list holds one; otherwise it changes nothing.
            mFilteredFreights.remove(freight);
        }
        notifyDataSetChanged();
    }

    /**
     * Method to set a bg color
     *
     * @param layout   The layout
     * @param rowStyle The row style, 1 for even rows, otherwise uneven
     */
    public void setBackgroundColor(LinearLayout layout, int rowStyle) {
        StateListDrawable stateList = new StateListDrawable();

        // All eight corner radii are zero, so the rounded-rectangle shape draws square corners.
        float[] outerR = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
        RoundRectShape roundRectShape = new RoundRectShape(outerR, null, null);

        ShapeDrawable normal = new ShapeDrawable(roundRectShape);
        normal.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        normal.getPaint().setColor(mContext.getResources().getColor(R.color.pressedcolor));
        ShapeDrawable pressed = new ShapeDrawable(roundRectShape);
        pressed.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        if (rowStyle == 1) {
            pressed.getPaint().setColor(mContext.getResources().getColor(R.color.listviewrow1background));
        }
        else {
            pressed.getPaint().setColor(mContext.getResources().getColor(R.color.listviewrow2background));
        }

        // A StateListDrawable uses the first entry whose states match, so the pressed entry must
        // come before the enabled one. A pressed row shows pressedcolor, and an enabled row that
        // is not pressed shows its stripe color.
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
