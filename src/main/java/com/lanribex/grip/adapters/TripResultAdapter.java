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
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.TripResult;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.TBLibrary;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Position 0 is a summary header, so item positions are shifted by one against mTripResults.
 */
public class TripResultAdapter extends BaseAdapter {

    // Variables
    private Context context;
    private LayoutInflater mInflater;

    private List<TripResult> mTripResults;

    /**
     * Totals are kept per unit type and never converted between kg and tonnes.
     */
    private BigDecimal mTotalAmountKg;
    private BigDecimal mTotalAmountTonne;
    private BigDecimal mTotalAmountCubic;
    private int mTripCount;

    public TripResultAdapter(Context context) {

        // Store the context
        this.context = context;

        // Store the inflater for later usage
        mInflater = LayoutInflater.from(context);

        // Create the new list
        mTripResults = new ArrayList<>();
    }

    /**
     * Null is accepted, giving zero totals and only the header row. getTotalWeight must be
     * non-null, because BigDecimal.add throws on null. Results with other unit types add to the
     * trip count but to no total.
     */
    public void setTripResults(List<TripResult> tripResults) {

        // Store the global list
        mTripResults = tripResults;

        // Reset the trip count
        mTripCount = 0;

        // Totals are reset before the loop so repeated calls do not accumulate.
        mTotalAmountKg = BigDecimal.ZERO;
        mTotalAmountTonne = BigDecimal.ZERO;
        mTotalAmountCubic = BigDecimal.ZERO;

        // Check if there are any trips
        if (mTripResults != null) {

            // Loop over all the results to get the totals
            for (TripResult tripResult : mTripResults) {

                // Determine the total number of trips
                mTripCount = mTripCount + tripResult.getTripCount();

                // Check if this tripResult uses a kg value
                if (tripResult.getUnitType() == UnitTypes.UnitType.KILOGRAM) {

                    // Add the trip's weight to the global total amount
                    mTotalAmountKg = mTotalAmountKg.add(tripResult.getTotalWeight());
                }

                // Check if this tripResult uses a tonnes value
                else if (tripResult.getUnitType() == UnitTypes.UnitType.TONNE) {

                    // Add the trip's weight to the global total amount
                    mTotalAmountTonne = mTotalAmountTonne.add(tripResult.getTotalWeight());
                }
                else if (tripResult.getUnitType() == UnitTypes.UnitType.CUBIC) {

                    // Add the trip's weight to the global total amount
                    mTotalAmountCubic = mTotalAmountCubic.add(tripResult.getTotalWeight());
                }
            }
        }

        // Refresh the adapter
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // One extra row for the history details header
        if (mTripResults != null) {
            // The extra row is for the header; a null list still gives that one row.
            return mTripResults.size() + 1;
        }

        return 1;
    }

    @Override
    public Object getItem(int position) {

        // The header row has no item
        if (position == 0) {
            return null;
        }

        // This shifts past the header: position 1 reads index 0.
        return mTripResults.get(position - 1);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored because the header and the item rows use different layouts and
        // only one view type is declared. A recycled view could be of either layout.
        if (position == 0) {

            // Show the tripdetails header
            View tripDetailsView = mInflater.inflate(R.layout.row_triphistory_details, null);

            TextView tvNumberOfWaybillsLabel = (TextView)tripDetailsView.findViewById(R.id.row_triphistory_details_number_of_waybills_label);
            TextView tvNumberOfTripsLabel = (TextView)tripDetailsView.findViewById(R.id.row_triphistory_details_number_of_trips_label);
            TextView tvTotalAmountLabel = (TextView)tripDetailsView.findViewById(R.id.row_triphistory_details_total_amount_label);

            // Waybills counts the results and trips sums their trip counts. Results with trip
            // counts 3 and 4 show "2" and "7".
            tvNumberOfWaybillsLabel.setText(String.valueOf(mTripResults != null ? mTripResults.size() : 0));
            tvNumberOfTripsLabel.setText(String.valueOf(mTripCount));

            // Build the total amount text, one line per unit type with a positive total
            StringBuilder totalAmountStringBuilder = new StringBuilder();

            // BigDecimal.compareTo returns -1, 0 or 1, so only strictly positive totals are
            // listed.
            if (mTotalAmountKg != null && mTotalAmountKg.compareTo(BigDecimal.ZERO) == 1) {
                totalAmountStringBuilder.append(String.format("%s %s",
                        Utilities.formatAmount(mTotalAmountKg, UnitTypes.UnitType.KILOGRAM),
                        UnitTypes.stringForUnitType(context, UnitTypes.UnitType.KILOGRAM)));
            }

            if (mTotalAmountTonne != null && mTotalAmountTonne.compareTo(BigDecimal.ZERO) == 1) {

                // A newline goes only between entries. Kg plus cubic gives two lines with no
                // trailing newline.
                if (!TextUtils.isEmpty(totalAmountStringBuilder.toString())) {
                    totalAmountStringBuilder.append("\n");
                }

                totalAmountStringBuilder.append(String.format("%s %s",
                        Utilities.formatAmount(mTotalAmountTonne, UnitTypes.UnitType.TONNE),
                        UnitTypes.stringForUnitType(context, UnitTypes.UnitType.TONNE)));
            }

            if (mTotalAmountCubic != null && mTotalAmountCubic.compareTo(BigDecimal.ZERO) == 1) {

                if (!TextUtils.isEmpty(totalAmountStringBuilder.toString())) {
                    totalAmountStringBuilder.append("\n");
                }

                totalAmountStringBuilder.append(String.format("%s %s",
                        Utilities.formatAmount(mTotalAmountCubic, UnitTypes.UnitType.CUBIC),
                        UnitTypes.stringForUnitType(context, UnitTypes.UnitType.CUBIC)));
            }

            // Set the total amount
            tvTotalAmountLabel.setText(totalAmountStringBuilder.length() > 0 ? totalAmountStringBuilder.toString() : "-");

            return tripDetailsView;
        }

        View rowView = mInflater.inflate(R.layout.row_triphistory, null);

        // Get the rowlayout
        LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.tripresultrow_rowlayout);

        // Set the rowlayout appearance properties
        if (rowLayout != null) {
            // The header takes position 0, so the first item row is position 1 and gets style 2.
            if (position % 2 == 0) {
                setBackgroundColor(rowLayout, 1);
            } else {
                setBackgroundColor(rowLayout, 2);
            }

            // Set the MinimumHeight, depending on the current devcie density
            rowLayout.setMinimumHeight(LayoutUtils.getRowHeight(context));
        }

        // Get the trip result for this row
        TripResult tripResult = (TripResult) getItem(position);
        if (tripResult != null) {
            // Get the rowlayout's TextView elements
            BoldTextView lblReference = (BoldTextView) rowView.findViewById(R.id.tripresultrow_tvreference);
            RegularTextView lblWasteCode = (RegularTextView) rowView.findViewById(R.id.tripresultrow_tvwastecode);
            RegularTextView lblStatusValue = (RegularTextView) rowView.findViewById(R.id.tripresultrow_tvstatusvalue);
            RegularTextView lblFinishedValue = (RegularTextView) rowView.findViewById(R.id.tripresultrow_tvfinishedvalue);
            RegularTextView lblWeightValue = (RegularTextView) rowView.findViewById(R.id.tripresultrow_tvweightvalue);

            // Apply the trip result details to the rowlayout
            if (lblReference != null) {
                lblReference.setText(tripResult.getReference());
            }

            if (lblWasteCode != null) {
                lblWasteCode.setText((tripResult.getWastecode()));
            }

            if (lblStatusValue != null) {

                if (tripResult.getStatus() == 1) {

                    // Status 1: the trip is finished
                    lblStatusValue.setText(context.getResources().getString(R.string.trip_status_finished_label));
                } else if (tripResult.getStatus() == 2) {

                    // Status 2: the trip is aborted
                    lblStatusValue.setText(context.getResources().getString(R.string.trip_status_aborted_label));
                } else {

                    // Set the (unknown) status as unkonwn
                    lblStatusValue.setText(context.getResources().getString(R.string.unknown));
                }
            }

            if (lblFinishedValue != null) {

                lblFinishedValue.setText(DateTimeUtils.getDisplayDateTimeString(context, tripResult.getFinishDate()));
            }

            if (lblWeightValue != null) {
                // compareTo ignores scale, so 0.00 also shows "-". getTotalWeight must be
                // non-null.
                if (tripResult.getTotalWeight().compareTo(BigDecimal.ZERO) == 0) {
                    lblWeightValue.setText("-");
                } else {
                    lblWeightValue.setText(String.format("%s %s", Utilities.formatAmount(tripResult.getTotalWeight(), tripResult.getUnitType()), UnitTypes.stringForUnitType(context, tripResult.getUnitType())));
                }
            }

        }

        return rowView;
    }

    /**
     * Set the background color for the Row
     *
     * @param rowLayout type LinearLayout: the layout container for a row
     * @param rowStyle type int: 1 for the first alternating row color, otherwise the second
     */
    public void setBackgroundColor(LinearLayout rowLayout, int rowStyle) {

        StateListDrawable drawables = new StateListDrawable();

        float[] outerR = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        RoundRectShape roundRectShape = new RoundRectShape(outerR, null, null);

        ShapeDrawable shape = new ShapeDrawable(roundRectShape);
        shape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        shape.getPaint().setColor(context.getResources().getColor(R.color.pressedcolor));

        ShapeDrawable shape2 = new ShapeDrawable(roundRectShape);
        shape2.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);

        if (rowStyle == 1) {
            shape2.getPaint().setColor(context.getResources().getColor(R.color.listviewrow1background));
        } else {
            shape2.getPaint().setColor(context.getResources().getColor(R.color.listviewrow2background));
        }

        drawables.addState(new int[]{android.R.attr.state_pressed}, shape);
        drawables.addState(new int[]{android.R.attr.state_enabled}, shape2);

        // setBackground is only available from API 16.
        if (TBLibrary.getApiLevel() < 16) {
            rowLayout.setBackgroundDrawable(drawables);
        } else {
            rowLayout.setBackground(drawables);
        }
    }
}
