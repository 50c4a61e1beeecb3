/*
 * Shows a freight's details in an osmdroid info window on a map. The constructor inflates the
 * freightinfowindow layout and makes the whole window close when a touch is released on it. onOpen
 * looks up each field by id, skips any view that is missing, and fills it from the Freight. The
 * vehicle is shown as a license plate, as a reference with a truck icon, or not at all. The finish
 * button reports the freight to the FreightInfoWindowListener set through setListener.
 */
package com.lanribex.grip.layout.view;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.lanribex.grip.R;
import com.lanribex.grip.models.Freight;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class FreightInfoWindow extends InfoWindow {

    public interface FreightInfoWindowListener {
        void onFinishFreightPressed(FreightInfoWindow infoWindow, Freight freight);
    }

    /**
     * The freight shown; if null, onOpen leaves the inflated views unfilled.
     */
    Freight mFreight;
    /**
     * Read at click time, so a listener set after the window opens still receives presses.
     */
    FreightInfoWindowListener mListener;

    public FreightInfoWindow(MapView mapView, Freight freight ) {
        super(R.layout.freightinfowindow, mapView);

        mFreight = freight;

        // close the info window when it is tapped
        this.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Closing happens on release rather than on press; returning true marks every
                // touch as consumed by the window view.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    FreightInfoWindow.this.close();
                }
                return true;
            }
        });
    }

    @Override
    public void onOpen(Object item) {

        // Each view lookup below is null-checked, so a layout lacking a field simply skips it.
        if( mFreight != null ) {

            BoldTextView reference = (BoldTextView) getView().findViewById(R.id.freightinfo_tvreference);

            LicenseView licenseView = (LicenseView) getView().findViewById(R.id.freightinfo_lvvehiclevalue);
            ReferenceView vehicleView = (ReferenceView) getView().findViewById(R.id.freightinfo_rvvehiclevalue);

            RegularTextView wasteCodeValue = (RegularTextView) getView().findViewById(R.id.freightinfo_tvwastecodevalue);
            RegularTextView productValue = (RegularTextView) getView().findViewById(R.id.freightinfo_tvproductvalue);
            RegularTextView originValue = (RegularTextView) getView().findViewById(R.id.freightinfo_tvoriginvalue);
            RegularTextView destinationValue = (RegularTextView) getView().findViewById(R.id.freightinfo_tvdestinationvalue);

            LargeButton finishButton = (LargeButton) getView().findViewById(R.id.freightinfo_btnFinish);


            // setting the view

            if (reference != null) {
                reference.setText( mFreight.getReference());
            }

            if (licenseView != null && vehicleView != null) {

                licenseView.setRoundedCorners(true);

                String vehicleLicensePlate = mFreight.getVehicleLicensePlate();
                String licenseCountryCode = mFreight.getVehicleCountryCode();
                String vehicleReference =  mFreight.getVehicleReference();

                // The plate view is used only when both plate and country code are non-empty; a
                // plate with an empty country code falls through to the reference view.
                if(!TextUtils.isEmpty(vehicleLicensePlate) && !TextUtils.isEmpty(licenseCountryCode)) {

                    licenseView.setLicense(vehicleLicensePlate, licenseCountryCode);
                    licenseView.setVisibility(View.VISIBLE);

                    // hide
                    vehicleView.setVisibility(View.INVISIBLE);

                } else {

                    // hide
                    licenseView.setVisibility(View.INVISIBLE);


                    // With neither a usable plate nor a reference, both vehicle views stay
                    // invisible.
                    if(!TextUtils.isEmpty(vehicleReference)) {

                        vehicleView.setTitle(vehicleReference);
                        // The truck icon is set on each open together with the title.
                        vehicleView.setIcon(getView().getContext().getResources().getDrawable(R.drawable.ic_truck_grey));
                        vehicleView.setVisibility(View.VISIBLE);

                    } else {

                        // hide
                        vehicleView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            if ( wasteCodeValue != null ) {
                wasteCodeValue.setText(mFreight.getWasteCode());
            }

            if ( productValue != null ) {
                productValue.setText(mFreight.getProductName());
            }

            if (originValue != null) {
                originValue.setText(mFreight.getOriginName());
            }

            if ( destinationValue != null ) {
                destinationValue.setText(mFreight.getDestinationName());
            }

            if ( finishButton != null ) {
                // A new click listener replaces any earlier one each time the window opens.
                finishButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onFinishFreightPressed(FreightInfoWindow.this, mFreight);
                        }
                    }
                });
            }
        }

        // Runs after filling the views, and also when there is no freight.
        closeAllInfoWindowsOn(mMapView);
    }

    @Override
    public void onClose() {

    }

    public void setListener(FreightInfoWindowListener listener) {

        // Can be called before or after opening, since the click handler reads mListener when
        // pressed.
        mListener = listener;
    }
}
