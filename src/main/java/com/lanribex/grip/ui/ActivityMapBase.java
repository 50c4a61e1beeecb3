/*
 * Shows a route's origin and destination as markers on an OpenStreetMap view, together with the
 * device's own position, and frames all of them in one zoom. Callers build the launch intent with
 * createIntent, which packs each location into its own bundle; onCreate unpacks them, preferring
 * saved state over the intent, and then builds the header, the map and the markers. Once the
 * location service connects, the own-position overlay is added a single time and the map zooms to
 * fit. The map is only made visible while the external storage write permission is granted;
 * otherwise a text takes its place. When a waybill check reports that the current waybill has
 * ended, the screen closes with a canceled result.
 */
package com.lanribex.grip.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.layout.view.LocationInfoWindow;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.TBLibrary;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Also serves as an osmdroid location provider that answers from the location service's last known
 * fix.
 */
public class ActivityMapBase extends SlideMenuBaseActivity implements IMyLocationProvider {

    /**
     * Keys for the fields of one location bundle; origin and destination each get their own bundle
     * under the two keys below, both in the intent and in saved state.
     */
    private static final String BUNDLE_KEY_LOCATION_NAME = "name";
    private static final String BUNDLE_KEY_LOCATION_ADDRESS = "address";
    private static final String BUNDLE_KEY_LOCATION_POSTAL = "postal";
    private static final String BUNDLE_KEY_LOCATION_CITY = "city";
    private static final String BUNDLE_KEY_LOCATION_LATITUDE = "lat";
    private static final String BUNDLE_KEY_LOCATION_LONGITUDE = "lng";
    private static final String BUNDLE_KEY_ORIGIN = "origin";
    private static final String BUNDLE_KEY_DESTINATION = "destination";

    /**
     * Request code that ties onRequestPermissionsResult back to the storage permission request.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL = 23;

    private AlertDialog alertDialog;

    private HeaderView headerView;
    private LargeButton btBack;
    private LinearLayout mapContainer;
    private RegularTextView mTvNoPermissions;

    private MapView mapView;
    private IMapController mapController;

    private MyLocationNewOverlay myLocationNewOverlay;
    private Marker mOriginMarker;
    private Marker mDestinationMarker;

    private String originName;
    private String originAddress;
    private String originPostalCode;
    private String originCity;
    private double originLatitude;
    private double originLongitude;

    private String destinationName;
    private String destinationAddress;
    private String destinationPostalCode;
    private String destinationCity;
    private double destinationLatitude;
    private double destinationLongitude;

    /**
     * Set once the own-position overlay has been added, so that a later service connection does
     * not add a second one.
     */
    private boolean mapPositionInitialized;

    /**
     * Whether each side came in through saved state or the intent; a side can be set and still
     * have no coordinates.
     */
    private boolean originSet;
    private boolean destinationSet;

    /**
     * Each side is packed only when it is non-null, and a missing side is later read as not set.
     * The bundle layout matches onSaveInstanceState, so onCreate parses both sources the same way.
     * The intent targets ActivityMap rather than this class.
     */
    public static final Intent createIntent(Context context, TBLocation origin, TBLocation destination) {
        Intent intent = new Intent(context, ActivityMap.class);
        if (origin != null) {
            Bundle originBundle = new Bundle();
            originBundle.putString(BUNDLE_KEY_LOCATION_NAME, origin.getName());
            originBundle.putString(BUNDLE_KEY_LOCATION_ADDRESS, origin.getAddress());
            originBundle.putString(BUNDLE_KEY_LOCATION_POSTAL, origin.getPostalCode());
            originBundle.putString(BUNDLE_KEY_LOCATION_CITY, origin.getCity());
            originBundle.putDouble(BUNDLE_KEY_LOCATION_LATITUDE, origin.getLatitude());
            originBundle.putDouble(BUNDLE_KEY_LOCATION_LONGITUDE, origin.getLongitude());
            intent.putExtra(BUNDLE_KEY_ORIGIN, originBundle);
        }
        if (destination != null) {
            Bundle destBundle = new Bundle();
            destBundle.putString(BUNDLE_KEY_LOCATION_NAME, destination.getName());
            destBundle.putString(BUNDLE_KEY_LOCATION_ADDRESS, destination.getAddress());
            destBundle.putString(BUNDLE_KEY_LOCATION_POSTAL, destination.getPostalCode());
            destBundle.putString(BUNDLE_KEY_LOCATION_CITY, destination.getCity());
            destBundle.putDouble(BUNDLE_KEY_LOCATION_LATITUDE, destination.getLatitude());
            destBundle.putDouble(BUNDLE_KEY_LOCATION_LONGITUDE, destination.getLongitude());
            intent.putExtra(BUNDLE_KEY_DESTINATION, destBundle);
        }
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        Bundle originBundle = null;
        Bundle destBundle = null;

        // Saved state wins over the launch intent, and each side falls back to the intent on its
        // own, so a side missing from saved state can still come from the intent.
        if (savedInstanceState != null) {
            originBundle = savedInstanceState.getBundle(BUNDLE_KEY_ORIGIN);
            destBundle = savedInstanceState.getBundle(BUNDLE_KEY_DESTINATION);
        }

        if (originBundle == null) {
            originBundle = getIntent().getBundleExtra(BUNDLE_KEY_ORIGIN);
        }
        if (destBundle == null) {
            destBundle = getIntent().getBundleExtra(BUNDLE_KEY_DESTINATION);
        }

        if (originBundle != null) {
            originName = originBundle.getString(BUNDLE_KEY_LOCATION_NAME);
            originAddress = originBundle.getString(BUNDLE_KEY_LOCATION_ADDRESS);
            originCity = originBundle.getString(BUNDLE_KEY_LOCATION_CITY);
            originPostalCode = originBundle.getString(BUNDLE_KEY_LOCATION_POSTAL);
            // Bundle.getDouble returns 0.0 when a key is absent, so a bundle without coordinates
            // yields 0,0 rather than the -1000 no-coordinates value.
            originLatitude = originBundle.getDouble(BUNDLE_KEY_LOCATION_LATITUDE);
            originLongitude = originBundle.getDouble(BUNDLE_KEY_LOCATION_LONGITUDE);
            originSet = true;
        } else {
            originSet = false;
        }

        if (destBundle != null) {
            destinationName = destBundle.getString(BUNDLE_KEY_LOCATION_NAME);
            destinationAddress = destBundle.getString(BUNDLE_KEY_LOCATION_ADDRESS);
            destinationCity = destBundle.getString(BUNDLE_KEY_LOCATION_CITY);
            destinationPostalCode = destBundle.getString(BUNDLE_KEY_LOCATION_POSTAL);
            destinationLatitude = destBundle.getDouble(BUNDLE_KEY_LOCATION_LATITUDE);
            destinationLongitude = destBundle.getDouble(BUNDLE_KEY_LOCATION_LONGITUDE);
            destinationSet = true;
        } else {
            destinationSet = false;
        }

        // Order matters: the layout must exist before the map is added to its container, and the
        // map must exist before markers are placed on it or the permission check toggles its
        // visibility.
        initLayout();
        initOpenStreetMap();

        setLocationMarker();

        // When the permission is already granted, this also runs the first zoom, using whatever
        // location is known at this point.
        checkWriteExternalPermissions();

        // keep swipes on the map from opening the sliding menu
        getSlidingMenu().setTouchModeAbove(2);
    }

    @Override
    protected void onLocationServiceConnected(LocationService locationService) {
        // The location service is bound again on every onStart; the flag keeps reconnects from
        // stacking overlays or resetting the user's current view.
        if (!mapPositionInitialized) {
            enableMyLocationOverlay();
            zoomToBoundingBox();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here triggers onLocationServiceConnected, which adds the own-position overlay on
        // first connection.
        bindLocationService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden and pans rather than resizes the window, so the map is
        // not squeezed.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only sides that are set are written, so a side that was never given stays unset after
        // recreation.
        if (originSet) {
            Bundle originBundle = new Bundle();
            originBundle.putString(BUNDLE_KEY_LOCATION_NAME, originName);
            originBundle.putString(BUNDLE_KEY_LOCATION_ADDRESS, originAddress);
            originBundle.putString(BUNDLE_KEY_LOCATION_POSTAL, originPostalCode);
            originBundle.putString(BUNDLE_KEY_LOCATION_CITY, originCity);
            originBundle.putDouble(BUNDLE_KEY_LOCATION_LATITUDE, originLatitude);
            originBundle.putDouble(BUNDLE_KEY_LOCATION_LONGITUDE, originLongitude);
            outState.putBundle(BUNDLE_KEY_ORIGIN, originBundle);
        }
        if (destinationSet) {
            Bundle destBundle = new Bundle();
            destBundle.putString(BUNDLE_KEY_LOCATION_NAME, destinationName);
            destBundle.putString(BUNDLE_KEY_LOCATION_ADDRESS, destinationAddress);
            destBundle.putString(BUNDLE_KEY_LOCATION_POSTAL, destinationPostalCode);
            destBundle.putString(BUNDLE_KEY_LOCATION_CITY, destinationCity);
            destBundle.putDouble(BUNDLE_KEY_LOCATION_LATITUDE, destinationLatitude);
            destBundle.putDouble(BUNDLE_KEY_LOCATION_LONGITUDE, destinationLongitude);
            outState.putBundle(BUNDLE_KEY_DESTINATION, destBundle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A showing dialog is dismissed before the activity goes away, and the field is cleared.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private void initLayout() {
        headerView = (HeaderView) findViewById(R.id.map_header);
        // With both sides set the title is generic, with one it names that side; with neither, the
        // title from the layout stays.
        if (originSet && destinationSet) {
            headerView.setTitle(getString(R.string.map_header_title));
        } else if (originSet) {
            headerView.setTitle(getResources().getString(R.string.origin_label));
        } else if (destinationSet) {
            headerView.setTitle(getResources().getString(R.string.destination_label));
        }

        headerView.enableLeftHeaderButton(true);
        headerView.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu),
                getResources().getDrawable(R.drawable.icon_menu));
        headerView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton headerButton) {
                ActivityMapBase.this.toggle();
            }
        });

        // right button zooms to current location and the waybill locations
        headerView.enableRightHeaderButton(true);
        headerView.setOnRightHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton headerButton) {
                zoomToBoundingBox();
            }
        });
        // The right button has no pressed-state drawable (null is passed for it).
        headerView.setRightHeaderButtonDrawables(getResources().getDrawable(R.drawable.ic_location_search_white), null);

        btBack = (LargeButton) findViewById(R.id.map_btback);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mapContainer = (LinearLayout) findViewById(R.id.map_mapcontainer);
        mTvNoPermissions = (RegularTextView) findViewById(R.id.map_tvnopermissions);
    }

    private void initOpenStreetMap() {
        mapView = new MapView(this);
        // Above the version check the map draws in a software layer instead of a hardware one.
        if (TBLibrary.getApiLevel() >= Build.VERSION_CODES.HONEYCOMB) {
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(layoutParams);
        // The map view is created in code and fills the container from the layout.
        mapContainer.addView(mapView);

        mapView.setUseDataConnection(true);

        mapView.setMultiTouchControls(true);
        // Zoom buttons stay hidden; zooming is done with pinch gestures enabled just above.
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mapView.setClickable(true);

        mapView.setTileSource(TileSourceFactory.MAPNIK);
        // osmdroid's configuration is loaded from the app's named shared preferences before the
        // controller is used.
        Configuration.getInstance().load(this, getSharedPreferences(getResources().getString(R.string.preferences_name), 0));

        mapController = mapView.getController();
        // Start at zoom level 15 centered on the destination, falling back to the origin; with
        // neither on the map, the center is left at osmdroid's default until a zoom to the
        // bounding box moves it.
        mapController.setZoom(15.0);

        if (destinationOnMap()) {
            mapController.setCenter(new GeoPoint(destinationLatitude, destinationLongitude));
        } else if (originOnMap()) {
            mapController.setCenter(new GeoPoint(originLatitude, originLongitude));
        }
    }

    private void enableMyLocationOverlay() {
        // The overlay takes its fixes from the bound location service, so this runs only after
        // onLocationServiceConnected.
        myLocationNewOverlay = new MyLocationNewOverlay(getLocationService(), mapView);
        myLocationNewOverlay.setDirectionArrow(
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_location),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_user_location));

        float density = getResources().getDisplayMetrics().density;
        // The hotspot is half of 26 scaled by screen density on each axis, for example 39 px at
        // density 3.0, which places the drawn position at that offset inside the arrow bitmap.
        myLocationNewOverlay.setPersonHotspot(26.0f * 0.5f * density, 26.0f * 0.5f * density);

        mapView.getOverlays().add(myLocationNewOverlay);
        // The own position is only drawn once enableMyLocation starts the overlay listening.
        myLocationNewOverlay.enableMyLocation();

        mapPositionInitialized = true;
    }

    /** A side is on the map when it is set and has coordinates: -1000 in either one marks none. */
    private boolean originOnMap() {
        return originSet && originLatitude != -1000 && originLongitude != -1000;
    }

    private boolean destinationOnMap() {
        return destinationSet && destinationLatitude != -1000 && destinationLongitude != -1000;
    }

    private void setLocationMarker() {
        // Existing markers are removed first, so calling this again replaces the markers instead
        // of adding duplicates.
        if (mDestinationMarker != null) {
            mapView.getOverlays().remove(mDestinationMarker);
            mDestinationMarker = null;
        }
        if (mOriginMarker != null) {
            mapView.getOverlays().remove(mOriginMarker);
            mOriginMarker = null;
        }

        // A side is drawn only when it is on the map, as the initial center and the zoom frame use
        // it; a location without coordinates still counts for the header title.
        if (originOnMap()) {
            mOriginMarker = new Marker(mapView);
            mOriginMarker.setIcon(getResources().getDrawable(R.drawable.marker_origin));
            mOriginMarker.setPosition(new GeoPoint(originLatitude, originLongitude));
            LocationInfoWindow infoWindow = new LocationInfoWindow(mapView, originName, originAddress, originPostalCode, originCity);
            mOriginMarker.setInfoWindow(infoWindow);
            // Tapping a marker opens its info window without moving the map.
            mOriginMarker.setPanToView(false);
            mapView.getOverlays().add(mOriginMarker);
        }

        if (destinationOnMap()) {
            mDestinationMarker = new Marker(mapView);
            mDestinationMarker.setIcon(getResources().getDrawable(R.drawable.marker_destination));
            mDestinationMarker.setPosition(new GeoPoint(destinationLatitude, destinationLongitude));
            LocationInfoWindow infoWindow = new LocationInfoWindow(mapView, destinationName, destinationAddress, destinationPostalCode, destinationCity);
            mDestinationMarker.setInfoWindow(infoWindow);
            mDestinationMarker.setPanToView(false);
            mapView.getOverlays().add(mDestinationMarker);
        }

        // Forces a redraw so the overlay changes show up right away.
        mapView.invalidate();

    }

    private void checkWriteExternalPermissions() {
        // Granted shows the map and zooms; otherwise the map is hidden behind the no-permissions
        // text, and a request is made whose answer comes back through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            writeExternalPermissionGranted();
        } else {
            writeExternalPermissionDenied();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL: {
                // An empty result array, which comes back when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    writeExternalPermissionGranted();
                } else {
                    writeExternalPermissionDenied();
                }
                return;
            }
            default: {
                // Other request codes go to the base class untouched.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    /**
     * Besides swapping the map in for the text, this zooms right away, because zooming does
     * nothing useful while the map is hidden.
     */
    public void writeExternalPermissionGranted() {
        mapView.setVisibility(View.VISIBLE);
        mTvNoPermissions.setVisibility(View.GONE);
        zoomToBoundingBox();
    }

    public void writeExternalPermissionDenied() {
        mapView.setVisibility(View.GONE);
        mTvNoPermissions.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer iMyLocationConsumer) {
        return true;
    }

    @Override
    public void stopLocationProvider() {

    }

    @Override
    public Location getLastKnownLocation() {
        return ActivityMapBase.this.getLastKnownServiceLocation();
    }

    @Override
    public void destroy() {

    }

    private void zoomToBoundingBox() {
        // The frame covers the current location together with whichever of origin and destination
        // are on the map; with none of the three there is nothing to frame.
        Location location = getLastKnownLocation();
        if (location == null && !destinationOnMap() && !originOnMap()) {
            return;
        }

        // Each of the four edges starts at the first available point and grows with Math.max and
        // Math.min as the others are added.
        double north, south, east, west;

        // Example: a fix at 52.0,4.0 with an origin at 52.1,4.3 and no destination gives north
        // 52.1, south 52.0, east 4.3, west 4.0.
        if (location != null) {
            north = location.getLatitude();
            south = location.getLatitude();
            east = location.getLongitude();
            west = location.getLongitude();

            if (originOnMap()) {
                north = Math.max(north, originLatitude);
                south = Math.min(south, originLatitude);
                east = Math.max(east, originLongitude);
                west = Math.min(west, originLongitude);
            }
            if (destinationOnMap()) {
                north = Math.max(north, destinationLatitude);
                south = Math.min(south, destinationLatitude);
                east = Math.max(east, destinationLongitude);
                west = Math.min(west, destinationLongitude);
            }
        } else {
            // Without a fix, origin is the starting point if it is on the map; otherwise the guard
            // above guarantees the destination is.
            if (originOnMap()) {
                north = south = originLatitude;
                west = east = originLongitude;
                if (destinationOnMap()) {
                    north = Math.max(originLatitude, destinationLatitude);
                    south = Math.min(originLatitude, destinationLatitude);
                    east = Math.max(originLongitude, destinationLongitude);
                    west = Math.min(originLongitude, destinationLongitude);
                }

            } else {
                north = south = destinationLatitude;
                west = east = destinationLongitude;
            }
        }

        // A box that has no height or no width is not zoomed to, which covers a single point, such
        // as only the own position or only one side, and also two points sharing a latitude or a
        // longitude; the map then keeps its current zoom and center.
        if (north != south && east != west) {
            final BoundingBox boundingBox = new BoundingBox(north, east, south, west);
            if (mapView.getHeight() > 0) {
                // The box is widened by a factor of 1.3 around its center so that markers are not
                // drawn on the very edge of the view.
                mapView.zoomToBoundingBox(boundingBox.increaseByScale(1.3f), true);
            } else {
                // wait for the map to be laid out before zooming
                ViewTreeObserver vto = mapView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mapView.zoomToBoundingBox(boundingBox.increaseByScale(1.3f), true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener removes itself after the first layout so that later
                            // layout passes do not zoom again; the version check picks the method
                            // name available on the running platform.
                            mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onWaybillCheckSuccess(WaybillService.CheckWaybillStatus status, Waybill waybill) {
        // Only these four statuses, each meaning the current waybill was aborted or finished,
        // close the map; every other status leaves it open.
        if (status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNewWaybillStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNewWaybillStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillAbortedNothingStarted ||
                status == WaybillService.CheckWaybillStatus.CurrentWaybillFinishedNothingStarted) {
            Intent i = new Intent();
            // The caller receives the status as its enum name and the waybill as a JSON string,
            // alongside RESULT_CANCELED.
            i.putExtra("status", status.name());
            i.putExtra("waybill", waybill.toJson().toString());
            setResult(RESULT_CANCELED, i);
            finish();
        }
    }
}
