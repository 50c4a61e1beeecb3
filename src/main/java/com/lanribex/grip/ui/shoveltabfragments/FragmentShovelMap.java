/*
 * Hosts an osmdroid MapView that shows freight markers and, when the host activity offers a
 * location service, the device's position. onViewCreated restores the freight list and builds the
 * map in code inside mMapContainer. onStart shows either the map or a no-permission message, based
 * on WRITE_EXTERNAL_STORAGE. onResume adds the location overlay and rebuilds the markers, and
 * onPause removes the overlay again. The host pushes data in through setFreights and
 * freightFinished, and both close open info windows and rebuild every marker from mFreights. The
 * marker info windows call back into this fragment, which forwards finish requests to
 * ActivityShovelTabs. mMapView only exists after onViewCreated, so the public methods depend on
 * the view having been created.
 */
package com.lanribex.grip.ui.shoveltabfragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.R;
import com.lanribex.grip.layout.view.FreightInfoWindow;
import com.lanribex.grip.models.Freight;
import com.lanribex.grip.ui.ActivityShovelTabs;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.TBLibrary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Fragment that shows the map.
 */
public class FragmentShovelMap extends Fragment implements FreightInfoWindow.FreightInfoWindowListener {

    /**
     * Empty container in the layout; the MapView is added to it in code by initOpenStreetMap.
     */
    private LinearLayout mMapContainer;
    private MapView mMapView;
    private MyLocationNewOverlay mMyLocationOverlay;
    private IMapController mMapController;
    private RegularTextView mNoPermissionsTextView;

    private ArrayList<Freight> mFreights;
    /**
     * Tracks just the markers this fragment added, so they can be removed from the overlay list
     * without touching the location overlay.
     */
    private Set<Marker> mFreightsMarkers = new HashSet<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shovel_map, null);

        initLayout(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the freights from the saved state, if there is one
        if (savedInstanceState != null) {
            // With no saved state the list starts empty, and markers appear once the host calls
            // setFreights.
            mFreights = savedInstanceState.getParcelableArrayList("allFreights");
        } else {
            mFreights = new ArrayList<>();
        }

        // Must come after initLayout, because the new MapView is added to mMapContainer.
        initOpenStreetMap();
    }

    private void initLayout(View view) {
        mMapContainer = view.findViewById(R.id.shovel_map_mapcontainer);
        mNoPermissionsTextView = view.findViewById(R.id.shovel_map_tvnopermissions);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only checks the permission on each start; it never requests it, so the message stays
        // until the permission is granted elsewhere.
        checkWriteExternalPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();

        enableMyLocationOverlay();
        // The overlay is added before the markers, and both go into the map's overlay list.
        updateFreightMarkers();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removing the overlay also stops its location provider, so no updates arrive while the
        // fragment is paused.
        disableMyLocationOverlay();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("allFreights", mFreights);
    }

    private void initOpenStreetMap() {
        mMapView = new MapView(getContext());
        if (TBLibrary.getApiLevel() >= 11) {
            // Drawing is switched to a software layer whenever TBLibrary reports API level 11 or
            // higher.
            mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mMapView.setLayoutParams(lp);

        mMapContainer.addView(mMapView);

        mMapView.setUseDataConnection(true);
        mMapView.setMultiTouchControls(true);
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.setClickable(true);
        mMapView.setMinZoomLevel(10.0);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        // osmdroid loads its configuration from the app's private SharedPreferences, using the
        // file named by R.string.preferences_name.
        Configuration.getInstance().load(getContext(), getContext().getSharedPreferences(getResources().getString(R.string.preferences_name), Context.MODE_PRIVATE));

        mMapController = mMapView.getController();
        // The starting zoom of 15 sits above the minimum of 10 set earlier.
        mMapController.setZoom(15.0);
    }

    public void enableMyLocationOverlay() {
        FragmentActivity _fragActivity = getActivity();
        if (_fragActivity != null && _fragActivity instanceof ActivityShovelTabs) {
            final ActivityShovelTabs _activity = (ActivityShovelTabs) _fragActivity;
            // The overlay is only built when the host returns a location service; otherwise
            // control falls through to the fixed-center fallback below.
            if (_activity.shareLocationService() != null) {
                mMyLocationOverlay = new MyLocationNewOverlay(_activity.shareLocationService(), mMapView);
                final Bitmap _personIcon = BitmapFactory.decodeResource(getResources(), R.drawable.location_indicator_grey);
                final Bitmap _personArrowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.location_indicator_grey);
                mMyLocationOverlay.setDirectionArrow(_personIcon, _personArrowIcon);
                final float density = getContext().getResources().getDisplayMetrics().density;
                // The hotspot is half of 26 dp converted to pixels on each axis; at density 2.0
                // that gives 26.0 px, i.e. 26 × 2.0 × 0.5.
                mMyLocationOverlay.setPersonHotspot(26.0f * density * 0.5f, 26.0f * density * 0.5f);
                mMapView.getOverlays().add(mMyLocationOverlay);
                mMyLocationOverlay.enableMyLocation();
                mMyLocationOverlay.enableFollowLocation();

                mMapView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // When user wants to look around, disable auto-follow
                        if (mMyLocationOverlay != null && mMyLocationOverlay.isFollowLocationEnabled() && mMyLocationOverlay.getLastFix() != null) {
                            mMyLocationOverlay.disableFollowLocation();
                            mMapView.setOnTouchListener(null);
                        }
                        // Returning false leaves the touch to the map, so panning still works on
                        // that touch.
                        return false;
                    }
                });

                // Returning here skips the fallback centering.
                return;
            }
        }

        // Without a location service, center the map on Eindhoven
        final GeoPoint eindhoven = new GeoPoint(51.441642, 5.4697225);
        // A height of 0 means the map has not been laid out yet, so centering waits for the first
        // layout pass.
        if (mMapView.getHeight() > 0) {
            mMapController.setCenter(eindhoven);
        } else {
            mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mMapController.setCenter(eindhoven);

                    // The listener removes itself so later layouts do not re-center the map; the
                    // removal method differs below and above API 16.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
    }

    public void disableMyLocationOverlay() {
        if (mMyLocationOverlay != null) {
            mMapView.getOverlays().remove(mMyLocationOverlay);
            mMyLocationOverlay.getMyLocationProvider().stopLocationProvider();
            mMyLocationOverlay = null;
        }

        // Cleared even when no overlay existed, so no auto-follow touch handler outlives the
        // pause.
        mMapView.setOnTouchListener(null);
    }

    private void checkWriteExternalPermissions() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            writeExternalPermissionGranted();
        } else {
            writeExternalPermissionDenied();
        }
    }

    public void writeExternalPermissionGranted() {
        mMapView.setVisibility(View.VISIBLE);
        mNoPermissionsTextView.setVisibility(View.GONE);
    }

    public void writeExternalPermissionDenied() {
        mMapView.setVisibility(View.GONE);
        mNoPermissionsTextView.setVisibility(View.VISIBLE);
    }

    public void setFreights(ArrayList<Freight> freights) {
        mFreights = freights;
        // Open info windows belong to markers that are about to be replaced, so they are closed
        // first.
        FreightInfoWindow.closeAllInfoWindowsOn(mMapView);
        updateFreightMarkers();
    }

    public void moveToLocation(double latitude, double longitude) {
        // Pans smoothly to the point at the current zoom; this goes through the same controller as
        // mMapController.
        mMapView.getController().animateTo(new GeoPoint(latitude, longitude));
    }

    private void updateFreightMarkers() {
        // Delete all markers first
        if (mFreightsMarkers.size() > 0) {
            // Only this fragment's markers are removed; the location overlay stays in place.
            mMapView.getOverlays().removeAll(mFreightsMarkers);
            mFreightsMarkers.clear();
        }

        // Create markers again
        if (mFreights != null) {
            for (Freight freight : mFreights) {
                // Freights with either coordinate equal to -1000 are skipped; for example,
                // latitude 51.4 with longitude -1000 gets no marker.
                if (freight.getLatitude() != -1000f && freight.getLongitude() != -1000f) {
                    // Only draw freights with a location
                    Marker marker = new Marker(mMapView);
                    marker.setIcon(getResources().getDrawable(R.drawable.ic_marker_truck_light));
                    marker.setPosition(new GeoPoint(freight.getLatitude(), freight.getLongitude()));
                    FreightInfoWindow infoWindow = new FreightInfoWindow(mMapView, freight);
                    // The window reports finish presses back through onFinishFreightPressed.
                    infoWindow.setListener(this);
                    marker.setInfoWindow(infoWindow);
                    // Opening a marker's info window does not pan the map.
                    marker.setPanToView(false);

                    mFreightsMarkers.add(marker);
                }
            }

            if (mFreightsMarkers.size() > 0) {
                mMapView.getOverlays().addAll(mFreightsMarkers);
            }
        }

        // Forces a redraw, so the removals show even when no new markers were added.
        mMapView.invalidate();
    }

    // <editor-fold desc="Implementations of FreightInfoWindow.FreightInfoWindowListener">
    @Override
    public void onFinishFreightPressed(FreightInfoWindow infoWindow, Freight freight) {
        FragmentActivity _fragActivity = getActivity();
        if (_fragActivity != null && _fragActivity instanceof ActivityShovelTabs) {
            final ActivityShovelTabs _activity = (ActivityShovelTabs) _fragActivity;
            // Forwards only when the host is an ActivityShovelTabs; otherwise the press is
            // ignored.
            _activity.finishFreightPressed(freight);
        }
    }
    // </editor-fold>

    public void freightFinished(Freight freight) {
        // The freight is dropped from the list and all markers are rebuilt, which removes its
        // marker.
        mFreights.remove(freight);
        FreightInfoWindow.closeAllInfoWindowsOn(mMapView);
        updateFreightMarkers();
    }
}
