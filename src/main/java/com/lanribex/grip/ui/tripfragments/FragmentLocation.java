/*
 * Shows a searchable list of stored locations and, depending on mode, turns a tap into an origin
 * or destination choice, a load or unload start, or nothing. The host first supplies the list and
 * a reference position through setLocations, which builds a LocationAdapter, sorts the list by
 * distance from that position and applies the current search text. Later positions arrive through
 * sortLocations(Location). Search input feeds the adapter's filter, and a DataSetObserver keeps
 * the empty-list label in step with the adapter's count. The mode, the list and the search text
 * are written to the saved-state bundle and read back on recreation.
 */
package com.lanribex.grip.ui.tripfragments;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.LocationAdapter;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.lib.layout.viewgroup.BoundedLinearLayout;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FragmentLocation extends Fragment {

    /**
     * Implemented by the hosting Context and held weakly. Every call through it is skipped when no
     * host is attached.
     */
    public interface FragmentLocationEventListener {
        void setHeader(String title, int color);
        void setHeaderButtonsEnabled(boolean plusEnabled, boolean backEnabled);
        void showAlertDialog(AlertDialog.Builder adBuilder);
        void fragmentFinished(Fragment fragmentLocation);
        void updateOrigin(TBLocation location);
        void updateDestination(TBLocation location);
        void fragmentLocationStartsAddLocationFragment(int mode);
        void fragmentLocationStartsLoading();
        void fragmentLocationStartsUnloading();
    }

    /**
     * Mode values. The two planned-pick modes show only the back button and ignore taps on list
     * rows.
     */
    public static int LOAD = 0;
    public static int UNLOAD = 1;
    public static int PICK_ORIGIN = 2;
    public static int PICK_DESTINATION = 3;
    public static int PICK_PLANNED_ORIGIN = 4;
    public static int PICK_PLANNED_DESTINATION = 5;

    /**
     * The header and button layout use the value present when the view is created, while row taps
     * and the new-location button read it at tap time. A saved value replaces it in onCreateView.
     */
    public int mode;
    private WeakReference<FragmentLocationEventListener> mListenerReference = new WeakReference<FragmentLocationEventListener>(null);
    private LargeButton btBack;
    private SearchView searchView;
    private ListView lvLocations;
    private RegularTextView tvNoLocations;
    /**
     * The same list object that was passed to setLocations, so sorting reorders the caller's list
     * too.
     */
    private ArrayList<TBLocation> mLocations;
    private LocationAdapter locationAdapter;
    /**
     * Stops sortLocationsOnGpsPosition from starting while a sort is already in progress.
     */
    private boolean isSorting;
    /**
     * Reference position for distance sorting. While it is null, the list keeps its given order.
     */
    private Location sortLocation;

    public FragmentLocation() {
        mode = LOAD;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_location, null);
        if (savedInstanceState != null) {
            // Restored before initLayout so the header and button layout match the saved mode.
            mode = savedInstanceState.getInt("mode", mode);
        }
        initLayout(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // filterList does nothing while no adapter exists, so the filter is applied again once
            // setupLocationsList has built one. A null saved list leaves the view without an
            // adapter.
            searchView.setText(savedInstanceState.getString("searchFilter"));
            mLocations = savedInstanceState.getParcelableArrayList("allLocations");
            setupLocationsList();
            filterList(searchView.getText());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // searchView is read here, so saving relies on the view having been created.
        outState.putInt("mode", mode);
        outState.putParcelableArrayList("allLocations", mLocations);
        outState.putString("searchFilter", searchView.getText());
        outState.putParcelable("sortLocation", sortLocation);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentLocationEventListener) {
            mListenerReference = new WeakReference<FragmentLocationEventListener>((FragmentLocationEventListener) context);
        }
    }

    private void initLayout(View view) {

        FragmentLocationEventListener listener = mListenerReference.get();
        // No header is set when there is no listener or for a mode value outside the six
        // constants.
        if (mode == LOAD && listener != null) {
            listener.setHeader(getResources().getString(R.string.load_nav_bar_title), getResources().getColor(R.color.app_color));
        } else if (mode == UNLOAD && listener != null) {
            listener.setHeader(getResources().getString(R.string.unload_nav_bar_title), getResources().getColor(R.color.app_color));
        } else if (mode == PICK_ORIGIN || mode == PICK_PLANNED_ORIGIN) {
            if (listener != null) {
                listener.setHeader(getResources().getString(R.string.choose_origin), getResources().getColor(R.color.app_color));
            }
        } else if (mode == PICK_DESTINATION || mode == PICK_PLANNED_DESTINATION) {
            if (listener != null) {
                listener.setHeader(getResources().getString(R.string.choose_destination), getResources().getColor(R.color.app_color));
            }
        }

        if (listener != null) {
            // Planned picks disable the header plus button, matching the hidden new-location
            // button below. Back stays enabled in every mode.
            if (mode == PICK_PLANNED_ORIGIN || mode == PICK_PLANNED_DESTINATION){
                listener.setHeaderButtonsEnabled(false, true);
            } else {
                listener.setHeaderButtonsEnabled(true, true);
            }
        }

        searchView = view.findViewById(R.id.location_searchview);
        searchView.setSearchInputChangedListener(new SearchView.SearchInputChangedListener() {
            @Override
            public void onSearchInputChanged(CharSequence text) {
                filterList(text);
            }
        });

        lvLocations = view.findViewById(R.id.location_lvlocations);
        lvLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TBLocation location = (TBLocation)parent.getItemAtPosition(position);

                // Origin and destination picks go to the host, and planned picks do nothing on
                // tap. LOAD and UNLOAD store the location, set it as the partial mutation location
                // and then tell the host to start. Any other mode value only sets the partial
                // mutation id.
                if (mode == PICK_ORIGIN) {
                    FragmentLocation.FragmentLocationEventListener listener = mListenerReference.get();
                    if (listener != null) {
                        listener.updateOrigin(location);
                    }
                } else if (mode == PICK_DESTINATION) {
                    FragmentLocation.FragmentLocationEventListener listener = mListenerReference.get();
                    if (listener != null) {
                        listener.updateDestination(location);
                    }
                } else if (mode != PICK_PLANNED_ORIGIN && mode != PICK_PLANNED_DESTINATION) {
                    if (mode == LOAD) {
                        PreferencesHelper.getInstance().addLoadLocation(location);
                    } else if (mode == UNLOAD) {
                        PreferencesHelper.getInstance().addUnloadLocation(location);
                    }

                    // Set after the location is stored and before the host is told to start
                    // loading or unloading.
                    PreferencesHelper.getInstance().setPartialMutationLocationId(location.getLocationId());

                    if (mode == LOAD) {
                        startLoad();
                    } else if (mode == UNLOAD) {
                        startUnload();
                    }
                }
            }
        });

        tvNoLocations = view.findViewById(R.id.location_tvnolocations);
        tvNoLocations.setVisibility(View.GONE);
        tvNoLocations.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tvNoLocations.setText(getResources().getString(R.string.nolocationsavailable));

        //Initialise back button
        btBack = view.findViewById(R.id.location_btback);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null){
                    getActivity().onBackPressed();
                }
            }
        });

        LargeButton btNew = view.findViewById(R.id.location_btnewlocation);
        btNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentLocation.FragmentLocationEventListener listener = mListenerReference.get();
                if (listener != null) {
                    // The host receives the current mode with the request.
                    listener.fragmentLocationStartsAddLocationFragment(mode);
                }
            }
        });

        // In the planned-pick modes the new-location button and its separator are hidden, and the
        // back button's container is centred.
        if (mode == PICK_PLANNED_ORIGIN || mode == PICK_PLANNED_DESTINATION) {
            LinearLayout llButtonSeparator = view.findViewById(R.id.location_buttonseparator);
            FrameLayout newLocationContainer = view.findViewById(R.id.location_btnewlocationcontainer);
            BoundedLinearLayout backContainer = view.findViewById(R.id.location_btbackcontainer);
            newLocationContainer.setVisibility(View.GONE);
            llButtonSeparator.setVisibility(View.GONE);

            // The cast assumes the back container sits in a FrameLayout; any other layout params
            // type throws ClassCastException.
            FrameLayout.LayoutParams backParams = (FrameLayout.LayoutParams)backContainer.getLayoutParams();
            backParams.gravity = Gravity.CENTER;
            backContainer.setLayoutParams(backParams);
        }
    }

    public boolean allowsBack() {
        return btBack != null && btBack.isEnabled();
    }

    private void startLoad() {
        FragmentLocation.FragmentLocationEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.fragmentLocationStartsLoading();
        }
    }

    private void startUnload() {
        FragmentLocation.FragmentLocationEventListener listener = mListenerReference.get();
        if (listener != null) {
            listener.fragmentLocationStartsUnloading();
        }
    }

    private void filterList(CharSequence text) {
        if (locationAdapter != null) {
            locationAdapter.getFilter().filter(text);
        }
    }

    private void setupLocationsList() {
        // Each call builds a fresh adapter with its own observer and replaces the one on the list
        // view. Without a list it does nothing.
        if (mLocations != null) {
            locationAdapter = new LocationAdapter(getContext(), R.layout.row_location, mLocations);
            locationAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // Runs whenever the adapter reports a change, keeping the label in step with
                    // its count.
                    updateNoLocationsLabel();
                }
            });
            lvLocations.setAdapter(locationAdapter);
            // Also called directly, because registering an observer does not report the initial
            // state.
            updateNoLocationsLabel();
            sortLocations();
        }
    }

    /**
     * Does nothing before an adapter exists. Otherwise it shows the label only when the adapter
     * reports zero rows.
     */
    public void updateNoLocationsLabel() {
        if (locationAdapter != null) {
            if (locationAdapter.getCount() == 0) {
                tvNoLocations.setVisibility(View.VISIBLE);
            } else {
                tvNoLocations.setVisibility(View.GONE);
            }
        }
    }

    private void sortLocations() {
        sortLocationsOnGpsPosition();
    }

    /**
     * Orders locations by distance in metres from currentLocation, nearest first. A location
     * without GPS coordinates counts as 1,000,000,000 m away, beyond any distance on Earth, so it
     * sorts after every located one. For example, A at 500 m and B with no coordinates compare as
     * 500 against 1e9, which puts A first. Two entries without coordinates compare equal, and
     * because Collections.sort is stable they keep their relative order.
     */
    public class LocationGpsComparator implements Comparator<TBLocation> {

        private Location currentLocation;

        public LocationGpsComparator(Location currentLocation) {
            this.currentLocation = currentLocation;
        }

        @Override
        public int compare(TBLocation location1, TBLocation location2) {
            float distance1 = 1000000000;
            float distance2 = 1000000000;

            if (location1.hasGpsCoordinates()) {
                distance1 = currentLocation.distanceTo(location1.getLocation());
            }
            if (location2.hasGpsCoordinates()) {
                distance2 = currentLocation.distanceTo(location2.getLocation());
            }

            return Float.compare(distance1, distance2);
        }
    }

    private void sortLocationsOnGpsPosition() {
        // Skips when the list, adapter or search view is missing, or when a sort is already
        // running. Without a sortLocation it only sets and clears the flag.
        if (mLocations != null && locationAdapter != null && searchView != null && !isSorting) {
            isSorting = true;
            if (sortLocation != null) {
                Collections.sort(mLocations, new LocationGpsComparator(sortLocation));
                // Hands the reordered list back to the adapter together with the current search
                // text, so the filter is applied to the new order.
                locationAdapter.replaceDataAndFilter(mLocations, searchView.getText());
            }
            isSorting = false;
        }
    }

    /**
     * Replaces the reference position and the list, then rebuilds the adapter, which also sorts.
     * With a non-null list the view must already exist, because setupLocationsList uses
     * lvLocations.
     */
    public void setLocations(ArrayList<TBLocation> allLocationsList, Location updatedSortLocation) {
        sortLocation = updatedSortLocation;
        mLocations = allLocationsList;
        setupLocationsList();
    }

    /**
     * Updates the reference position and sorts the existing list again. It has no effect until
     * setLocations has supplied a list and an adapter exists.
     */
    public void sortLocations(Location updatedSortLocation) {
        sortLocation = updatedSortLocation;
        sortLocations();
    }
}
