/*
 * Shows a confirmation screen for finishing one freight, listing its vehicle, reference, waste
 * code, product, origin and destination. On confirm it hands the freight to the hosting
 * ActivityShovelTabs. newInstance stores the freight in a field, onCreateView binds views and
 * button listeners through initView, and onViewCreated restores any saved freight before
 * updateViews fills the views. onSaveInstanceState writes the freight under the same "freight" key
 * that onViewCreated reads, so the two keys must stay equal. When shown as a dialog, onStart
 * stretches its window to fill the screen.
 */
package com.lanribex.grip.dialogfragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.R;
import com.lanribex.grip.models.Freight;
import com.lanribex.grip.ui.ActivityShovelTabs;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;

public class FinishFreightDialogFragment extends DialogFragment {
    private HeaderView mHeaderView;
    private LicenseView mVehicleLicenseView;
    private ReferenceView mVehicleReferenceView;
    private BoldTextView mReferenceView;
    private RegularTextView mWasteCodeView;
    private RegularTextView mProductValueView;
    private RegularTextView mOriginView;
    private RegularTextView mDestinationView;

    private Freight mFreight;

    /**
     * Creates the fragment without a freight, so the finish button passes null to the host.
     */
    public static FinishFreightDialogFragment newInstance() {
        return new FinishFreightDialogFragment();
    }

    public static FinishFreightDialogFragment newInstance(Freight freight) {
        FinishFreightDialogFragment fragment = new FinishFreightDialogFragment();
        fragment.mFreight = freight;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view itself.
        View v = inflater.inflate(R.layout.fragment_finish_freight_dialog, container, false);

        initView(v);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // savedInstanceState is null on first display, so the freight given to newInstance is
        // used; on recreation the copy written by onSaveInstanceState is read back before the
        // views are filled.
        if (savedInstanceState != null) {
            mFreight = savedInstanceState.getParcelable("freight");
        }

        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // getDialog returns null when the fragment is embedded as a plain view instead of shown as
        // a dialog, and the layout call is then skipped.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("freight", mFreight);
    }

    /**
     * Must run before updateViews, which writes into the fields bound here.
     */
    private void initView(View view) {
        mHeaderView = view.findViewById(R.id.dialog_finishfreight_header);
        mHeaderView.setTitle(getString(R.string.dialog_finish_freight_title));
        mVehicleLicenseView = view.findViewById(R.id.dialog_finishfreight_lvvehiclevalue);
        mVehicleLicenseView.setRoundedCorners(true);
        mVehicleReferenceView = view.findViewById(R.id.dialog_finishfreight_rvvehiclevalue);
        mVehicleReferenceView.setIcon(getResources().getDrawable(R.drawable.ic_truck_grey));
        mReferenceView = view.findViewById(R.id.dialog_finishfreight_tvreference);
        mWasteCodeView = view.findViewById(R.id.dialog_finishfreight_tvwastecodevalue);
        mProductValueView = view.findViewById(R.id.dialog_finishfreight_tvproductvalue);
        mOriginView = view.findViewById(R.id.dialog_finishfreight_tvoriginvalue);
        mDestinationView = view.findViewById(R.id.dialog_finishfreight_tvdestinationvalue);

        LargeButton cancelButton = view.findViewById(R.id.dialog_finishfreight_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getActivity is null once the fragment is detached, so a late click does nothing.
                FragmentActivity activity = getActivity();

                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });

        LargeButton finishButton = view.findViewById(R.id.dialog_finishfreight_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentActivity activity = getActivity();

                // Only an ActivityShovelTabs host receives the confirmation; under any other
                // activity the button does nothing.
                if (activity != null && activity instanceof ActivityShovelTabs) {
                    ((ActivityShovelTabs) activity).finishFreightConfirmed(mFreight);
                }
            }
        });
    }

    private void updateViews() {
        // With no freight nothing is written, so every view keeps what the layout declares.
        if (mFreight != null) {
            String licensePlate = mFreight.getVehicleLicensePlate();
            String countryCode = mFreight.getVehicleCountryCode();
            String reference = mFreight.getVehicleReference();

            // Prefer the license plate; fall back to the vehicle reference
            if (!TextUtils.isEmpty(licensePlate) && !TextUtils.isEmpty(countryCode)) {
                // Both plate and country code must be non-empty; for example plate "AB12" with an
                // empty country code takes the else branch and shows the reference instead.
                mVehicleLicenseView.setLicense(licensePlate, countryCode);
                mVehicleLicenseView.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the hidden view's space, so surrounding views
                // do not move when the choice switches.
                mVehicleReferenceView.setVisibility(View.INVISIBLE);
            } else {
                mVehicleLicenseView.setVisibility(View.INVISIBLE);

                if (!TextUtils.isEmpty(reference)) {
                    mVehicleReferenceView.setTitle(reference);
                    mVehicleReferenceView.setVisibility(View.VISIBLE);
                } else {
                    // With neither a complete plate nor a reference, both vehicle views are
                    // hidden.
                    mVehicleReferenceView.setVisibility(View.INVISIBLE);
                }
            }

            mReferenceView.setText(mFreight.getReference());
            mWasteCodeView.setText(mFreight.getWasteCode());
            mProductValueView.setText(mFreight.getProductName());
            mOriginView.setText(mFreight.getOriginName());
            mDestinationView.setText(mFreight.getDestinationName());
        }
    }

    /**
     * Returns the freight currently shown, including one restored from saved state.
     */
    public Freight getFreight() {
        return mFreight;
    }
}
