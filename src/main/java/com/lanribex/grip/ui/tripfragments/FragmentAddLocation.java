/*
 * Collects a new address from five text inputs and hands it to the hosting activity as a
 * TBLocation, then records the stored result in PreferencesHelper. onCreateView inflates the
 * layout and initLayout wires the views. onViewCreated then resets or restores the coordinates,
 * country code and pending location, and onViewStateRestored puts back the typed text. Coordinates
 * arrive separately through setLocation and address text through updateAddressData, and both are
 * read only when Add is pressed. The host receives the location through addLocation and must later
 * call locationAdded, which needs the locationToAdd created by that press or restored from saved
 * state.
 */
package com.lanribex.grip.ui.tripfragments;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.ui.ActivityLocation;
import com.lanribex.lib.layout.view.InputView;
import com.lanribex.lib.layout.widget.CheckBox;
import com.lanribex.lib.layout.widget.LargeButton;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class FragmentAddLocation extends Fragment {

    /**
     * Implemented by the hosting Context. onAttach picks it up only when the context implements
     * it, and every call through it is skipped while the weak reference is empty.
     */
    public interface FragmentAddLocationEventListener {
        void addLocation(TBLocation locationToAdd, boolean singleUse);
        void showAlertDialog(AlertDialog.Builder adBuilder);
        void fragmentFinished(Fragment fragmentAddLocation);
        void setHeader(String title, int color);
    }

    /**
     * Public so it can be assigned from outside. locationAdded compares it with the
     * ActivityLocation constants, and the constructor starts it at FragmentLocation.LOAD.
     */
    public int mode;
    /**
     * Starts as an empty reference so get() returns null before onAttach. A weak reference does
     * not keep the host from being garbage collected.
     */
    private WeakReference<FragmentAddLocationEventListener> mListenerReference = new WeakReference<FragmentAddLocationEventListener>(null);
    private LargeButton btBack;
    private LargeButton btAdd;
    private TBLocation locationToAdd;
    private InputView ivName;
    private InputView ivStreet;
    private InputView ivHouseNumber;
    private InputView ivPostalcode;
    private InputView ivCity;
    private LinearLayout singleUseLayout;
    private CheckBox cbSave;
    /**
     * Latitude and longitude of the new location. -1000 lies outside every valid coordinate range
     * and is the value used until setLocation supplies a position.
     */
    private double latitude;
    private double longitude;
    /**
     * Set only by updateAddressData, and starts as an empty string on a fresh view.
     */
    private String countryCode;

    public FragmentAddLocation() {
        mode = FragmentLocation.LOAD;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_addlocation, null);
        initLayout(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after initLayout, so this restores only fields and not views. The typed text is
        // restored later, in onViewStateRestored.
        if (savedInstanceState != null) {
            countryCode = savedInstanceState.getString("countryCode");
            latitude = savedInstanceState.getDouble("latitude", -1000);
            longitude = savedInstanceState.getDouble("longitude", -1000);
            locationToAdd = savedInstanceState.getParcelable("locationToAdd");
        } else {
            countryCode = "";
            latitude = -1000;
            longitude = -1000;
            locationToAdd = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the input views, so this relies on onCreateView having assigned them.
        outState.putDouble("latitude", latitude);
        outState.putDouble("longitude", longitude);
        outState.putString("countryCode", countryCode);
        outState.putParcelable("locationToAdd", locationToAdd);
        outState.putString("name", ivName.getText());
        outState.putString("street", ivStreet.getText());
        outState.putString("housenr", ivHouseNumber.getText());
        outState.putString("postalcode", ivPostalcode.getText());
        outState.putString("city", ivCity.getText());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Called after onViewCreated, so the saved text is written back over whatever the views
        // held. A missing key gives an empty field.
        if (savedInstanceState != null){
            ivName.setText(savedInstanceState.getString("name", ""));
            ivStreet.setText(savedInstanceState.getString("street", ""));
            ivHouseNumber.setText(savedInstanceState.getString("housenr", ""));
            ivPostalcode.setText(savedInstanceState.getString("postalcode", ""));
            ivCity.setText(savedInstanceState.getString("city", ""));
        }
    }

    private void initLayout(View view) {
        // onAttach runs before onCreateView, so the listener is already available here if the host
        // implements the interface.
        FragmentAddLocation.FragmentAddLocationEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.setHeader(getResources().getString(R.string.add_location_nav_bar_title), getResources().getColor(R.color.app_color));
        }

        btBack = view.findViewById(R.id.addlocation_btback);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null){
                    getActivity().onBackPressed();
                }
            }
        });

        btAdd = view.findViewById(R.id.addlocation_btaddlocation);
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adBuilder = new AlertDialog.Builder(getContext());
                adBuilder.setTitle(getResources().getString(R.string.invalidinput));
                adBuilder.setNeutralButton(getResources().getString(R.string.ok), null);

                // Only the name is required; street, house number, postal code and city may all be
                // empty. The builder carries the title and OK button set above, and the host shows
                // it.
                if (ivName.getText().equals("")) {
                    adBuilder.setMessage(getResources().getString(R.string.entervalidname));
                    FragmentAddLocation.FragmentAddLocationEventListener listener = mListenerReference.get();
                    if (listener != null) {
                        listener.showAlertDialog(adBuilder);
                    }
                } else {
                    addLocation();
                }
            }
        });

        ivName = view.findViewById(R.id.addlocation_ivname);
        ivName.setHint(getResources().getString(R.string.enter_name_hint_label));

        ivStreet = view.findViewById(R.id.addlocation_ivstreet);
        ivStreet.setHint(getResources().getString(R.string.enter_street_hint_label));

        ivHouseNumber = view.findViewById(R.id.addlocation_ivhousenumber);
        ivHouseNumber.setHint(getResources().getString(R.string.enter_housenumber_hint_label));

        ivPostalcode = view.findViewById(R.id.addlocation_ivpostal);
        ivPostalcode.setHint(getResources().getString(R.string.enter_postal_code_hint_label));
        ivPostalcode.enableCapsTextInput();

        ivCity = view.findViewById(R.id.addlocation_ivcity);
        ivCity.setHint(getResources().getString(R.string.enter_city_hint_label));

        singleUseLayout = view.findViewById(R.id.addlocation_singleuseview);

        cbSave = view.findViewById(R.id.addlocation_cbsingleuse);
        // The box always starts unchecked, so when the row is hidden below, addLocation reports
        // singleUse as true. The row is shown and tappable only when the trip is a template of its
        // own relation and its waybill does not force new locations to single use.
        cbSave.setChecked(false);
        if (Trip.getActiveTrip(getContext()).getWaybill().isSettingNewLocationSingleUse()) {
            cbSave.setEnabled(false);
            singleUseLayout.setVisibility(View.GONE);
        } else if (Trip.getActiveTrip(getContext()).isTemplateOfOwnRelation()) {
            cbSave.setEnabled(true);
            // Tapping anywhere on the row toggles the box.
            singleUseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cbSave.setChecked(!cbSave.isChecked());
                }
            });
        } else {
            cbSave.setEnabled(false);
            singleUseLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentAddLocationEventListener) {
            mListenerReference = new WeakReference<FragmentAddLocation.FragmentAddLocationEventListener>((FragmentAddLocation.FragmentAddLocationEventListener) context);
        }
    }

    public boolean allowsBack() {
        // False until initLayout has run, because btBack is still null before then.
        return btBack != null && btBack.isEnabled();
    }

    private void addLocation() {
        String name = ivName.getText();
        String streetname = ivStreet.getText();
        String housenumber = ivHouseNumber.getText();
        // The postal code is upper-cased with the device default locale, and usFipsCode is always
        // empty here.
        String postalcode = ivPostalcode.getText().toUpperCase(Locale.getDefault());
        String city = ivCity.getText();
        String usFipsCode = "";

        // A checked box means keep the location, so singleUse is its inverse. For example, an
        // unchecked or hidden box gives singleUse true.
        boolean singleUse = !cbSave.isChecked();

        // Kept in a field so locationAdded can later attach the id and persist this same object.
        locationToAdd = new TBLocation(name, streetname, housenumber, postalcode, city, usFipsCode, countryCode,
                latitude, longitude, "", false, "", 0);

        FragmentAddLocation.FragmentAddLocationEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.addLocation(locationToAdd, singleUse);
        }

    }

    /**
     * location must be non-null. The values are read only when Add is pressed.
     */
    public void setLocation(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * Each field is overwritten only by a non-empty value, so passing an empty street keeps what
     * the user typed. countryCode is replaced unconditionally, even by an empty string. A null
     * argument throws NullPointerException at its equals call.
     */
    public void updateAddressData(String name, String streetname, String housenumber, String postalcode, String city, String countryCode) {
        if (!name.equals("")) {
            ivName.setText(name);
        }
        if (!streetname.equals("")) {
            ivStreet.setText(streetname);
        }
        if (!housenumber.equals("")) {
            ivHouseNumber.setText(housenumber);
        }
        if (!postalcode.equals("")){
            ivPostalcode.setText(postalcode);
        }
        if (!city.equals("")){
            ivCity.setText(city);
        }
        this.countryCode = countryCode;
    }

    /**
     * Needs locationToAdd from a prior addLocation or from saved state, otherwise it throws
     * NullPointerException. The pick modes store the location as the waybill origin or
     * destination. Every other mode records its id as the partial mutation location, and LOAD or
     * UNLOAD also passes it to addLoadLocation or addUnloadLocation.
     */
    public void locationAdded(int locationId) {
        locationToAdd.setLocationId(locationId);
        if (mode == ActivityLocation.PICK_ORIGIN) {
            PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(locationToAdd);
        } else if (mode == ActivityLocation.PICK_DESTINATION) {
            PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(locationToAdd);
        } else {
            PreferencesHelper.getInstance().setPartialMutationLocationId(locationToAdd.getLocationId());

            if (mode == ActivityLocation.LOAD) {
                PreferencesHelper.getInstance().addLoadLocation(locationToAdd);
            } else if (mode == ActivityLocation.UNLOAD) {
                PreferencesHelper.getInstance().addUnloadLocation(locationToAdd);
            }

        }
    }
}
