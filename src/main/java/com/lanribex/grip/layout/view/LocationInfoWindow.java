package com.lanribex.grip.layout.view;

import android.view.MotionEvent;
import android.view.View;

import com.lanribex.grip.R;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.RegularTextView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * This {@link InfoWindow} is used to render the popups when the user clicks on some locations on the
 * on the map of the APP.
 *
 */
public class LocationInfoWindow extends InfoWindow {

    private String mName;
    private String mAddress;
    private String mPostalCode;
    private String mCity;


    /**
     * Default/only constructor
     * @param mapView Instance of the {@link MapView} to bind the instance of this from the call
     */
    public LocationInfoWindow(MapView mapView, String name, String address, String postalCode, String city) {
        // The layout must contain the four locationinfo_ text views, and onOpen leaves any view it
        // cannot find unset.
        super(R.layout.locationinfowindow, mapView);

        // A null name, address or city is stored as an empty string.
        if(name != null)
            mName = name;
        else
            mName = "";

        if(address != null)
            mAddress = address;
        else
            mAddress = "";

        if(postalCode != null)
            mPostalCode = postalCode;
        else
            mPostalCode = null;

        if(city != null)
            mCity = city;
        else
            mCity = "";

        /**
         * Hide this {@link InfoWindow} if the user touches anywhere on it
         */
        getView().setOnTouchListener(new View.OnTouchListener(){
            // Returning true consumes every touch on the popup, so no touch reaches the map
            // underneath. The popup closes only when the finger lifts.
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if(e.getAction() == MotionEvent.ACTION_UP)
                    close();

                return true;
            }
        });
    }

    @Override
    public void onOpen(Object item) {

        // The views are looked up again on every open, and a null lookup skips only that field.
        BoldTextView tvName = (BoldTextView) getView().findViewById(R.id.locationinfo_tvname);
        RegularTextView tvAddress = (RegularTextView) getView().findViewById(R.id.locationinfo_tvaddress);
        RegularTextView tvPostalCode = (RegularTextView) getView().findViewById(R.id.locationinfo_tvpostalcode);
        RegularTextView tvCity = (RegularTextView) getView().findViewById(R.id.locationinfo_tvcity);

        if (tvName != null)
            tvName.setText(mName);

        if (tvAddress != null)
            tvAddress.setText(mAddress);

        if (tvPostalCode != null)
            tvPostalCode.setText(mPostalCode);

        if (tvCity != null)
            tvCity.setText(mCity);

        closeAllInfoWindowsOn(mMapView);
    }

    @Override
    public void onClose() {
    }
}
