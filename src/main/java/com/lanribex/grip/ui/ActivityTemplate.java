/*
 * Shows the full details of one template picked from a list and lets the user start a trip from
 * it. onCreate reads a ListTemplate from the intent and downloads the full Template through a
 * retained task fragment; when it arrives, setTemplateText fills the labels and, where the layout
 * has a map container, draws the origin and destination on a map. The start button runs a fixed
 * chain for drivers: checkMaterial, then checkPlanningOrigin, then checkPlanningDestination, then
 * confirmTrip. The last step ends in a confirmation dialog or a direct deploy through a second
 * task fragment, while other user types are sent to the vehicle list instead. The chosen origin
 * and destination are handed between steps through PreferencesHelper rather than fields, and the
 * deploy and download results come back through the callback interfaces this class implements.
 * Task fragments are found again by tag after recreation, and the template and open dialogs are
 * restored from the saved state bundle.
 */
package com.lanribex.grip.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.MapUtils;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.Template;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.User;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.WaybillService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.taskfragments.CheckLicenseAvailabilityTaskFragment;
import com.lanribex.grip.taskfragments.DeployTemplateTaskFragment;
import com.lanribex.grip.taskfragments.DownloadTemplateDetailsTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.view.SingleOnClickListener;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;
import com.lanribex.library.TBLibrary;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class ActivityTemplate extends SlideMenuBaseActivity implements DeployTemplateTaskFragment.DeployTemplateTaskCallbacks, WaybillService.WaybillServiceListener, DownloadTemplateDetailsTaskFragment.DownloadTemplateDetailsTaskCallbacks {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code is left to the superclass.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL = 23;

    /**
     * Each tag names one task fragment in the FragmentManager, so a recreated activity can find a
     * task that is still running instead of starting a second one.
     */
    private static final String TAG_DEPLOY_TASK_FRAGMENT = "deploy_task_fragment";
    private static final String TAG_CHECK_LICENSE_AVAILABILITY_TASK_FRAGMENT = "check_license_task_fragment";
    private static final String TAG_DOWNLOAD_TEMPLATE_DETAILS_TASK_FRAGMENT = "download_template_task_fragment";

    /**
     * Summary from the "template" intent extra; it is only used as input to the detail download,
     * and a null value ends in the template-not-available dialog.
     */
    private ListTemplate mCurrentListTemplate;
    /**
     * Full template from the download; stays null until onPostExecuteDownloadTemplateDetailsTask
     * runs, so the start button and startDeployTask check it first. It is written to and read from
     * the saved state bundle.
     */
    private Template mCurrentTemplate;
    private RegularTextView mTvproductname;
    private RegularTextView mTvReferenceName;
    private RegularTextView mTvWasteCodeValue;
    private RegularTextView mTvOriginName;
    private RegularTextView mTvDestinationName;
    private RegularTextView mTvOriginAddress;
    private RegularTextView mTvDestinationAddress;
    private RegularTextView mTvOriginPostalCity;
    private RegularTextView mTvDestinationPostalCity;
    private RegularTextView mTvSerialName;
    private RegularTextView mTvKeyName;
    private RegularTextView mTvRepetitiveValue;
    private LinearLayout mLlMapContainer;
    private MapView mMapView;
    private IMapController mMapController;
    /**
     * The dialog fields are kept so onDestroy can dismiss whatever is still open, and so
     * onSaveInstanceState can record which dialogs to rebuild.
     */
    private AlertDialog mDeployConfirmationDialog;
    /**
     * Non-null exactly while the success dialog exists, because its dismiss listener clears it;
     * onSaveInstanceState uses that instead of isShowing.
     */
    private FinishDialog mDeploySucceededDialog;
    private AlertDialog mAlertDialog;
    private DeployTemplateTaskFragment mDeployTemplateTaskFragment;

    /**
     * Filled by the failed deploy callback and joined into the message of showDeployFailedDialog.
     */
    private String mDeployFailedErrorCode;
    private String mDeployFailedErrorMessage;
    private AlertDialog mDownloadFailedDialog;
    private DownloadTemplateDetailsTaskFragment mDownloadTemplateDetailsTaskFragment;
    /**
     * Filled by the failed download callback; both values are saved in instance state so the
     * failure dialog can be rebuilt with the same text after recreation.
     */
    private String mDownloadFailedErrorCode;
    private String mDownloadFailedErrorMessage;
    /**
     * Set by setupmarkers from the markers placed on the map; setupMap zooms to it enlarged by a
     * factor of 1.3.
     */
    private BoundingBox mBoundingBox;
    private CheckLicenseAvailabilityTaskFragment mCheckLicenseAvailabilityTaskFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_template);

        // The summary must be read before any download starts, because
        // startDownloadTemplateDetailsTask passes it to the task fragment.
        mCurrentListTemplate = (ListTemplate) getIntent().getParcelableExtra("template");

        initLayout();

        // Only a first creation downloads here; after recreation onRestoreInstanceState decides
        // whether a download is still needed.
        if (savedInstanceState == null) {
            startDownloadTemplateDetailsTask();
        }
    }

    /**
     * Runs only when a saved state exists. It reattaches the three task fragments by tag and shows
     * one progress dialog for the first running task found, with deploy ahead of the license check
     * and the license check ahead of the download.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();

        mDeployTemplateTaskFragment = (DeployTemplateTaskFragment) fm.findFragmentByTag(TAG_DEPLOY_TASK_FRAGMENT);
        mCheckLicenseAvailabilityTaskFragment = (CheckLicenseAvailabilityTaskFragment) fm.findFragmentByTag(TAG_CHECK_LICENSE_AVAILABILITY_TASK_FRAGMENT);
        mDownloadTemplateDetailsTaskFragment = (DownloadTemplateDetailsTaskFragment) fm.findFragmentByTag(TAG_DOWNLOAD_TEMPLATE_DETAILS_TASK_FRAGMENT);

        if (mDeployTemplateTaskFragment != null) {
            showProgressDialog(null, getResources().getString(R.string.deploy_waybill_alert_msg), false);
        } else if (mCheckLicenseAvailabilityTaskFragment != null) {
            showProgressDialog(null, getResources().getString(R.string.check_license_progress_msg), false);
        } else if (mDownloadTemplateDetailsTaskFragment != null) {
            showProgressDialog(null, getResources().getString(R.string.download_template_details_alert_msg), false);
        }

        // A saved template refills the views without going to the network; otherwise the download
        // is started again, and startDownloadTemplateDetailsTask reuses a fragment that is still
        // retained under its tag rather than adding another.
        mCurrentTemplate = savedInstanceState.getParcelable("currentTemplate");

        if (mCurrentTemplate != null) {
            setTemplateText();
        } else {
            startDownloadTemplateDetailsTask();
        }

        if (savedInstanceState.getBoolean("downloadTemplateFailedDialogShowing", false)) {
            // The code and message are restored before the dialog is built, because
            // showDownloadTemplateFailedDialog reads them from these fields.
            mDownloadFailedErrorCode = savedInstanceState.getString("mDownloadFailedErrorCode");
            mDownloadFailedErrorMessage = savedInstanceState.getString("mDownloadFailedErrorMessage");
            showDownloadTemplateFailedDialog();
        }

        if (savedInstanceState.getBoolean("deployConfirmationDialogShowing", false)) {
            // The confirmation dialog is rebuilt from scratch and reads the chosen origin and
            // destination from PreferencesHelper again, so it shows the same choices.
            showDeployConfirmation();
        }

        if (savedInstanceState.getBoolean("deploySucceededDialogShowing", false)) {
            // The rebuilt success dialog gets a new dismiss listener, which again opens the trip
            // screen and finishes this activity.
            showDeploySucceededDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, so the map hides or shows again if the permission changed while
        // the activity was stopped.
        checkWriteExternalPermissions();

        // Bound on each start; when a deploy begins, startDeployTask passes
        // getLastKnownServiceLocation to the task.
        bindLocationService();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Written on every resume rather than once, so the value is set again each time this
        // screen comes to the front.
        PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(true);

        // Keep the keyboard hidden and pan the layout when it is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onRestoreInstanceState; each dialog flag
        // is false when its field is null.
        outState.putParcelable("currentTemplate", mCurrentTemplate);
        outState.putBoolean("deployConfirmationDialogShowing", mDeployConfirmationDialog != null && mDeployConfirmationDialog.isShowing());
        outState.putBoolean("deploySucceededDialogShowing", mDeploySucceededDialog != null);
        outState.putString("mDownloadFailedErrorCode", mDownloadFailedErrorCode);
        outState.putString("mDownloadFailedErrorMessage", mDownloadFailedErrorMessage);
        outState.putBoolean("downloadTemplateFailedDialogShowing", mDownloadFailedDialog != null && mDownloadFailedDialog.isShowing());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Dialogs still attached to a destroyed activity would leak their windows, so each open
        // one is dismissed and its field cleared, together with the progress dialog.
        super.onDestroy();

        if (mDeployConfirmationDialog != null && mDeployConfirmationDialog.isShowing()) {
            mDeployConfirmationDialog.dismiss();
            mDeployConfirmationDialog = null;
        }
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mDeploySucceededDialog != null && mDeploySucceededDialog.isShowing()) {
            mDeploySucceededDialog.dismiss();
            mDeploySucceededDialog = null;
        }
        if (mDownloadFailedDialog != null && mDownloadFailedDialog.isShowing()) {
            mDownloadFailedDialog.dismiss();
            mDownloadFailedDialog = null;
        }
        dismissProgressDialog();
    }

    /**
     * Looks up every view once; setTemplateText writes into these fields and may only run after
     * this. The key label and map container are null-checked later, so the layout may leave them
     * out.
     */
    private void initLayout() {
        HeaderView h = (HeaderView) findViewById(R.id.templatedetails_header);

        h.setTitle(getResources().getString(R.string.template_nav_bar_title));

        h.enableLeftHeaderButton(true);
        h.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu), getResources().getDrawable(R.drawable.icon_menu));
        h.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {

            @Override
            public void onHeaderButtonClicked(HeaderButton button) {
                toggle();
            }
        });

        final LargeButton btStartTrip = (LargeButton) findViewById(R.id.templatedetails_btstarttrip);
        // Only the button text changes for Shovel users; the click handler below still sends every
        // non-Driver user through checkPlanningOrigin, which ends in the vehicle list.
        if (PreferencesHelper.getInstance().getUserType() == User.UserType.Shovel) {
            btStartTrip.setText(getString(R.string.select_truck_nav_bar_title));
        }
        btStartTrip.setOnClickListener(new SingleOnClickListener() {

            @Override
            public void onSingleClick(View v) {
                // The button can be pressed before the download has finished or after it failed,
                // in which case no template exists yet and the activity closes through the warning
                // dialog.
                if (mCurrentTemplate == null) {
                    showTemplateNotAvailable();
                } else if (PreferencesHelper.getInstance().getUserType() == User.UserType.Driver) {
                    checkMaterial();
                } else {
                    checkPlanningOrigin();
                }

            }
        });

        final LargeButton btBack = (LargeButton) findViewById(R.id.templatedetails_btback);
        btBack.setOnClickListener(new SingleOnClickListener() {

            @Override
            public void onSingleClick(View v) {
                onBackPressed();
            }
        });

        mTvOriginName = (RegularTextView) findViewById(R.id.templatedetails_tvoriginname);
        mTvOriginAddress = (RegularTextView) findViewById(R.id.templatedetails_tvoriginaddress);
        mTvOriginPostalCity = (RegularTextView) findViewById(R.id.templatedetails_tvoriginpostalcity);
        mTvDestinationName = (RegularTextView) findViewById(R.id.templatedetails_tvdestinationname);
        mTvDestinationAddress = (RegularTextView) findViewById(R.id.templatedetails_tvdestinationaddress);
        mTvDestinationPostalCity = (RegularTextView) findViewById(R.id.templatedetails_tvdestinationpostalcity);
        mTvproductname = (RegularTextView) findViewById(R.id.templatedetails_tvproductname);
        mTvReferenceName = (RegularTextView) findViewById(R.id.templatedetails_tvreferencename);
        mTvSerialName = (RegularTextView) findViewById(R.id.templatedetails_tvserialname);
        mTvKeyName = (RegularTextView)findViewById(R.id.templatedetails_tvkeyname);
        mTvRepetitiveValue = (RegularTextView) findViewById(R.id.templatedetails_tvrepetitivevalue);
        mTvWasteCodeValue = (RegularTextView) findViewById(R.id.templatedetails_tvwastecodename);
        mLlMapContainer = (LinearLayout) findViewById(R.id.templatedetails_mapviewcontainer);
    }

    /**
     * Origin and destination each pick their source the same way. With plannings and a current
     * planning, exactly one planned location is shown in full, and zero planned locations fall
     * back to the template's own location when it has one. Any other case, such as three planned
     * origins or no current planning, shows the "select" label and hides the address lines.
     * Without plannings, the choose flag shows the unknown-location label; otherwise the
     * template's own location is shown, so that location must then be non-null.
     */
    private void setTemplateText() {
        if (mCurrentTemplate.hasPlannings()) {
            if (mCurrentTemplate.getCurrentPlanning() != null && mCurrentTemplate.getCurrentPlanning().getOriginLocations().size() == 1) {
                TBLocation originLocation = mCurrentTemplate.getCurrentPlanning().getOriginLocations().get(0);
                mTvOriginName.setText(originLocation.getName());
                mTvOriginAddress.setText(originLocation.getAddress());
                // Postal code and city share one line, joined by a single space.
                mTvOriginPostalCity.setText(originLocation.getPostalCode() + " " + originLocation.getCity());
                mTvOriginAddress.setVisibility(View.VISIBLE);
                mTvOriginPostalCity.setVisibility(View.VISIBLE);
            } else if (mCurrentTemplate.getCurrentPlanning() != null && mCurrentTemplate.getCurrentPlanning().getOriginLocations().size() == 0 && mCurrentTemplate.getOriginLocation() != null) {
                mTvOriginName.setText(mCurrentTemplate.getOriginLocation().getName());
                mTvOriginAddress.setText(mCurrentTemplate.getOriginLocation().getAddress());
                mTvOriginAddress.setVisibility(View.VISIBLE);
                mTvOriginPostalCity.setText(mCurrentTemplate.getOriginLocation().getPostalCode() + " " + mCurrentTemplate.getOriginLocation().getCity());
                mTvOriginPostalCity.setVisibility(View.VISIBLE);
            } else {
                mTvOriginName.setText(getResources().getString(R.string.select));
                mTvOriginAddress.setVisibility(View.GONE);
                mTvOriginPostalCity.setVisibility(View.GONE);
            }
        } else {
            // With no plannings the choose flag alone decides; the user is not asked to pick a
            // location in the start chain for this case.
            if (mCurrentTemplate.getChooseOrigin()) {
                mTvOriginName.setText(getResources().getString(R.string.location_not_known_label));
                mTvOriginAddress.setVisibility(View.GONE);
                mTvOriginPostalCity.setVisibility(View.GONE);
            } else {
                mTvOriginName.setText(mCurrentTemplate.getOriginLocation().getName());
                mTvOriginAddress.setText(mCurrentTemplate.getOriginLocation().getAddress());
                mTvOriginAddress.setVisibility(View.VISIBLE);
                mTvOriginPostalCity.setText(mCurrentTemplate.getOriginLocation().getPostalCode() + " " + mCurrentTemplate.getOriginLocation().getCity());
                mTvOriginPostalCity.setVisibility(View.VISIBLE);
            }
        }

        // Same source choice as for the origin above, applied to the destination locations.
        if (mCurrentTemplate.hasPlannings()) {
            if (mCurrentTemplate.getCurrentPlanning() != null && mCurrentTemplate.getCurrentPlanning().getDestinationLocations().size() == 1) {
                TBLocation destinationLocation = mCurrentTemplate.getCurrentPlanning().getDestinationLocations().get(0);
                mTvDestinationName.setText(destinationLocation.getName());
                mTvDestinationAddress.setText(destinationLocation.getAddress());
                mTvDestinationPostalCity.setText(destinationLocation.getPostalCode() + " " + destinationLocation.getCity());
                mTvDestinationAddress.setVisibility(View.VISIBLE);
                mTvDestinationPostalCity.setVisibility(View.VISIBLE);
            } else if (mCurrentTemplate.getCurrentPlanning() != null && mCurrentTemplate.getCurrentPlanning().getDestinationLocations().size() == 0 && mCurrentTemplate.getDestinationLocation() != null) {
                mTvDestinationName.setText(mCurrentTemplate.getDestinationLocation().getName());
                mTvDestinationAddress.setText(mCurrentTemplate.getDestinationLocation().getAddress());
                mTvDestinationAddress.setVisibility(View.VISIBLE);
                mTvDestinationPostalCity.setText(mCurrentTemplate.getDestinationLocation().getPostalCode() + " " + mCurrentTemplate.getDestinationLocation().getCity());
                mTvDestinationPostalCity.setVisibility(View.VISIBLE);
            } else {
                mTvDestinationName.setText(getResources().getString(R.string.select));
                mTvDestinationAddress.setVisibility(View.GONE);
                mTvDestinationPostalCity.setVisibility(View.GONE);
            }
        } else {
            // Without plannings the destination location is dereferenced directly whenever the
            // choose flag is false.
            if (mCurrentTemplate.getChooseDestination()) {
                mTvDestinationName.setText(getResources().getString(R.string.location_not_known_label));
                mTvDestinationAddress.setVisibility(View.GONE);
                mTvDestinationPostalCity.setVisibility(View.GONE);
            } else {
                mTvDestinationName.setText(mCurrentTemplate.getDestinationLocation().getName());
                mTvDestinationAddress.setText(mCurrentTemplate.getDestinationLocation().getAddress());
                mTvDestinationAddress.setVisibility(View.VISIBLE);
                mTvDestinationPostalCity.setText(mCurrentTemplate.getDestinationLocation().getPostalCode() + " " + mCurrentTemplate.getDestinationLocation().getCity());
                mTvDestinationPostalCity.setVisibility(View.VISIBLE);
            }
        }

        // These fields are copied as returned; a null value leaves the label empty.
        mTvReferenceName.setText(mCurrentTemplate.getReference());
        mTvSerialName.setText(mCurrentTemplate.getSerial());
        mTvproductname.setText(mCurrentTemplate.getProduct());
        mTvWasteCodeValue.setText(mCurrentTemplate.getWasteCode());
        // The key label exists only in some layouts, hence the null check.
        if (mTvKeyName != null) {
            mTvKeyName.setText(mCurrentTemplate.getKey());
        }

        // The repetitive flag is shown as a localized yes or no label.
        if (mCurrentTemplate.isRepetitive()) {
            mTvRepetitiveValue.setText(getResources().getString(R.string.yes_label));
        } else {
            mTvRepetitiveValue.setText(getResources().getString(R.string.no_label));
        }

        // Only layouts with a map container build a map.
        if (mLlMapContainer != null) {
            setupMap();
        }
    }

    /**
     * Hides the map container when neither location has GPS coordinates; otherwise it builds a
     * MapView in code, adds it to the container and places the markers. For example, an origin
     * with coordinates and a null destination gives a map with one origin marker, zoomed to that
     * marker's box.
     */
    private void setupMap() {
        if (mCurrentTemplate.getOriginLocation() == null || !mCurrentTemplate.getOriginLocation().hasGpsCoordinates()) {
            if (mCurrentTemplate.getDestinationLocation() == null || !mCurrentTemplate.getDestinationLocation().hasGpsCoordinates()) {
                mLlMapContainer.setVisibility(View.GONE);
                return;
            }
        }

        mMapView = new MapView(this);

        // The map view is drawn with a software layer on API level 11 and above.
        if (TBLibrary.getApiLevel() >= 11) {
            mMapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        LinearLayout.LayoutParams llParams;
        llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        mMapView.setLayoutParams(llParams);
        mLlMapContainer.addView(mMapView);

        // Tiles may be fetched over the network; zooming is by pinch only, because the zoom
        // buttons are never shown, and the user cannot zoom out past level 6.
        mMapView.setUseDataConnection(true);
        mMapView.setMultiTouchControls(true);
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.setClickable(true);
        mMapView.setMinZoomLevel(6d);
        mMapView.setTileSource(TileSourceFactory.MAPNIK);
        mMapController = mMapView.getController();
        // Start zoom before the bounding box zoom below replaces it.
        mMapController.setZoom(15d);

        // default location
        GeoPoint startPoint = new GeoPoint(51.441642, 5.4697225);

        // A view that has just been created and not laid out reports height 0, so it is only
        // centered on the default point here. A measured view instead waits for the next layout
        // pass, zooms to the marker box once and then removes its own listener.
        if (mMapView.getHeight() == 0) {
            mMapController.setCenter(startPoint);
        } else {
            mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (mBoundingBox != null) {
                        mMapView.zoomToBoundingBox(mBoundingBox.increaseByScale(1.3f), false);
                    }

                    // removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions
                    // need the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }

        // Must run before the zoom below, because it is what sets mBoundingBox.
        setupmarkers();

        // The box is enlarged by 1.3 so the markers sit inside the visible area rather than on its
        // edge.
        mMapView.zoomToBoundingBox(mBoundingBox.increaseByScale(1.3f), false);
    }

    /**
     * Adds one marker for each of origin and destination that has GPS coordinates, so one or two
     * markers after the early return in setupMap. Each uses its own icon, has no info window and
     * does not pan the map when tapped. The markers list feeds MapUtils, which gives the box the
     * map zooms to.
     */
    private void setupmarkers() {
        ArrayList<Marker> markers = new ArrayList<Marker>();

        if (mCurrentTemplate.getOriginLocation() != null && mCurrentTemplate.getOriginLocation().hasGpsCoordinates()) {
            Marker startMarker = new Marker(mMapView);

            startMarker.setPosition(new GeoPoint(mCurrentTemplate.getOriginLocation().getLatitude(), mCurrentTemplate.getOriginLocation().getLongitude()));
            startMarker.setIcon(ContextCompat.getDrawable(this, R.drawable.marker_origin));
            startMarker.setInfoWindow(null);
            startMarker.setPanToView(false);

            mMapView.getOverlayManager().add(startMarker);

            markers.add(startMarker);
        }

        if (mCurrentTemplate.getDestinationLocation() != null && mCurrentTemplate.getDestinationLocation().hasGpsCoordinates()) {
            Marker finishMarker = new Marker(mMapView);

            finishMarker.setPosition(new GeoPoint(mCurrentTemplate.getDestinationLocation().getLatitude(), mCurrentTemplate.getDestinationLocation().getLongitude()));
            finishMarker.setIcon(ContextCompat.getDrawable(this, R.drawable.marker_destination));
            finishMarker.setInfoWindow(null);
            finishMarker.setPanToView(false);

            mMapView.getOverlayManager().add(finishMarker);

            markers.add(finishMarker);
        }

        mBoundingBox = MapUtils.createBoundingBoxForMarkers(markers);
    }

    /**
     * Last step of the start chain, reached once origin and destination are settled. Drivers see
     * the confirmation dialog only when the configuration asks for it and deploy directly
     * otherwise; other users pick a vehicle, whose result comes back under request code 1500.
     */
    private void confirmTrip() {
        if (PreferencesHelper.getInstance().getUserType() == User.UserType.Driver) {
            // For drivers only, get user confirmation that starting a trip is indeed what they want to do.
            if (ConfigurationHelper.getInstance().getConfirmTrip()) {
                showDeployConfirmation();
            } else {
                askNote();
            }
        } else {
            // For shovels, select a vehicle
            Intent vehicleListActivityIntent = new Intent(this, ActivityVehicleList.class);
            vehicleListActivityIntent.putExtra("template", mCurrentTemplate);
            startActivityForResult(vehicleListActivityIntent, 1500);
        }
    }

    /**
     * Builds the confirmation dialog from a custom layout holding the truck, the trailer and the
     * chosen locations. The positive button goes on to askNote and the deploy. The negative button
     * clears the origin and destination stored in PreferencesHelper, so a later start has to
     * resolve them again.
     */
    private void showDeployConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.confirmtriptitle));
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.start_trip_alert_btn_title), new SingleDialogOnClickListener() {

            @Override
            public void onSingleClick(DialogInterface arg0, int arg1) {
                // The dialog is dismissed before the deploy starts, so it does not stay open under
                // the progress dialog.
                mDeployConfirmationDialog.dismiss();
                askNote();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel), new SingleDialogOnClickListener() {

            @Override
            public void onSingleClick(DialogInterface arg0, int arg1) {
                // Remove these plannings again, they may have been set in this
                // activity.
                PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(null);
                PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(null);
            }
        });

        ScrollView customView = (ScrollView) getLayoutInflater().inflate(R.layout.deployconfirmview, null);

        RegularTextView tvConfirmation = (RegularTextView) customView.findViewById(R.id.deployconfirmview_tvconfirmation);
        tvConfirmation.setSingleLine(false);

        LicenseView lvTruck = (LicenseView) customView.findViewById(R.id.deployconfirmview_lvtruck);
        lvTruck.setRoundedCorners(true);

        ReferenceView referenceViewTruck = (ReferenceView) customView.findViewById(R.id.deployconfirmview_truckreferenceview);
        referenceViewTruck.setIcon(getResources().getDrawable(R.drawable.icon_truck));

        // A truck with an id above zero and a non-empty license is shown as a license plate;
        // otherwise the reference view shows the stored truck reference.
        if (PreferencesHelper.getInstance().getTruckId() > 0 && !TextUtils.isEmpty(PreferencesHelper.getInstance().getTruckLicense())) {
            lvTruck.setVisibility(View.VISIBLE);
            lvTruck.setLicense(PreferencesHelper.getInstance().getTruckLicense(), PreferencesHelper.getInstance().getTruckCountryCode());

            referenceViewTruck.setVisibility(View.GONE);
        } else {
            lvTruck.setVisibility(View.GONE);

            referenceViewTruck.setVisibility(View.VISIBLE);
            referenceViewTruck.setTitle(PreferencesHelper.getInstance().getTruckReference());
        }

        // The trailer section appears only when a trailer id above zero is stored, and inside it
        // the same choice between license plate and reference is made.
        if (PreferencesHelper.getInstance().getTrailerId() > 0) {
            LicenseView lvTrailer = (LicenseView) customView.findViewById(R.id.deployconfirmview_lvtrailer);
            lvTrailer.setRoundedCorners(true);

            ReferenceView referenceViewTrailer = (ReferenceView) customView.findViewById(R.id.deployconfirmview_trailerreferenceview);
            referenceViewTrailer.setIcon(getResources().getDrawable(R.drawable.icon_trailer));

            if (!TextUtils.isEmpty(PreferencesHelper.getInstance().getTrailerLicense())) {
                lvTrailer.setVisibility(View.VISIBLE);
                lvTrailer.setLicense(PreferencesHelper.getInstance().getTrailerLicense(), PreferencesHelper.getInstance().getTrailerCountryCode());

                referenceViewTrailer.setVisibility(View.GONE);
            } else {
                lvTrailer.setVisibility(View.GONE);

                referenceViewTrailer.setVisibility(View.VISIBLE);
                referenceViewTrailer.setTitle(PreferencesHelper.getInstance().getTrailerReference());
            }

        } else {
            LinearLayout llTrailer = (LinearLayout) customView.findViewById(R.id.deployconfirmview_trailerview);
            llTrailer.setVisibility(View.GONE);
        }

        // The origin section is shown only when the current planning had more than one origin,
        // which is the case where the user picked one in ActivityLocation. The name then comes
        // from PreferencesHelper; if none is stored, the labels keep their layout text.
        if (mCurrentTemplate.getCurrentPlanning() != null && mCurrentTemplate.getCurrentPlanning().getOriginLocations().size() > 1) {
            RegularTextView tvOriginName = (RegularTextView) customView.findViewById(R.id.deployconfirmview_tvoriginname);
            RegularTextView tvOriginAddress = (RegularTextView) customView.findViewById(R.id.deployconfirmview_tvoriginaddress);
            RegularTextView tvOriginPostalCity = (RegularTextView) customView.findViewById(R.id.deployconfirmview_tvoriginpostalcity);
            TBLocation originLocation = PreferencesHelper.getInstance().getCurrentWaybillOriginLocation();
            if (originLocation != null) {
                tvOriginName.setText(originLocation.getName());
                tvOriginAddress.setText(originLocation.getAddress());
                tvOriginPostalCity.setText(originLocation.getPostalCode() + " " + originLocation.getCity());
            }
        } else {
            LinearLayout llOrigin = (LinearLayout) customView.findViewById(R.id.deployconfirmview_originview);
            llOrigin.setVisibility(View.GONE);
        }

        // Same rule for the destination: more than one planned destination shows the picked one,
        // otherwise the section is hidden.
        if (mCurrentTemplate.getCurrentPlanning() != null && mCurrentTemplate.getCurrentPlanning().getDestinationLocations().size() > 1) {

            RegularTextView tvDestinationName = (RegularTextView) customView.findViewById(R.id.deployconfirmview_tvdestinationname);
            RegularTextView tvDestinationAddress = (RegularTextView) customView.findViewById(R.id.deployconfirmview_tvdestinationaddress);
            RegularTextView tvDestinationPostalCity = (RegularTextView) customView.findViewById(R.id.deployconfirmview_tvdestinationpostalcity);
            TBLocation destinationLocation = PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation();
            if (destinationLocation != null) {
                tvDestinationName.setText(destinationLocation.getName());
                tvDestinationAddress.setText(destinationLocation.getAddress());
                tvDestinationPostalCity.setText(destinationLocation.getPostalCode() + " " + destinationLocation.getCity());
            }
        } else {
            LinearLayout llDestination = (LinearLayout) customView.findViewById(R.id.deployconfirmview_destinationview);
            llDestination.setVisibility(View.GONE);
        }

        builder.setView(customView);
        // show() returns the dialog it created; keeping it lets the positive handler dismiss it
        // and lets onSaveInstanceState and onDestroy check it.
        mDeployConfirmationDialog = builder.show();
    }

    /**
     * Goes straight to the deploy task, without opening the note screen.
     */
    private void askNote() {
        startDeployTask();
    }

    /**
     * Opens ActivityNote in note mode 0 under request code 500; an OK result starts the deploy in
     * onActivityResult.
     */
    private void startNoteActivity() {
        Intent noteActivityIntent = new Intent(this, ActivityNote.class);
        noteActivityIntent.putExtra("notemode", 0);
        startActivityForResult(noteActivityIntent, 500);
    }

    /**
     * Drivers need a truck before starting; a truck id of zero or below shows a warning that can
     * open ActivityTruck in mode 1. That screen is started without a result, so the chain stops
     * here and the user has to press start again after choosing.
     */
    private void checkMaterial() {
        if (PreferencesHelper.getInstance().getTruckId() <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.warning));
            builder.setMessage(getResources().getString(R.string.templatedetails_notruckset));
            builder.setNegativeButton(getResources().getString(R.string.cancel), null);
            builder.setPositiveButton(getResources().getString(R.string.select_truck_alert_btn_title), new SingleDialogOnClickListener() {

                @Override
                public void onSingleClick(DialogInterface arg0, int arg1) {
                    Intent truckActivityIntent = new Intent(ActivityTemplate.this, ActivityTruck.class);
                    truckActivityIntent.putExtra("mode", 1);
                    startActivity(truckActivityIntent);
                }
            });
            mAlertDialog = builder.show();
        } else {
            checkPlanningOrigin();
        }
    }

    /**
     * Settles the origin into PreferencesHelper. With a current planning, a single planned origin
     * is taken as is and an empty list falls back to the template's origin; anything else opens
     * ActivityLocation with the planned list under request code 902. Without plannings,
     * confirmTrip follows without storing an origin.
     */
    private void checkPlanningOrigin() {
        if (mCurrentTemplate.hasPlannings() && mCurrentTemplate.getCurrentPlanning() != null) {
            if (mCurrentTemplate.getCurrentPlanning().getOriginLocations().size() == 1) {
                TBLocation originLocation = mCurrentTemplate.getCurrentPlanning().getOriginLocations().get(0);
                PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(originLocation);
                checkPlanningDestination();
            } else if (mCurrentTemplate.getCurrentPlanning().getOriginLocations().size() == 0 && mCurrentTemplate.getOriginLocation() != null) {
                PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(mCurrentTemplate.getOriginLocation());
                checkPlanningDestination();
            } else {
                Intent originIntent = new Intent(this, ActivityLocation.class);
                originIntent.putExtra("mode", ActivityLocation.PICK_PLANNED_ORIGIN);
                originIntent.putParcelableArrayListExtra("locations", mCurrentTemplate.getCurrentPlanning().getOriginLocations());
                startActivityForResult(originIntent, 902);
            }
        } else {
            confirmTrip();
        }
    }

    /**
     * Mirrors checkPlanningOrigin for the destination, with the picker under request code 903;
     * every path that settles a destination continues to confirmTrip.
     */
    private void checkPlanningDestination() {
        if (mCurrentTemplate.hasPlannings() && mCurrentTemplate.getCurrentPlanning() != null) {
            if (mCurrentTemplate.getCurrentPlanning().getDestinationLocations().size() == 1) {
                TBLocation destinationLocation = mCurrentTemplate.getCurrentPlanning().getDestinationLocations().get(0);
                PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(destinationLocation);
                confirmTrip();
            } else if (mCurrentTemplate.getCurrentPlanning().getDestinationLocations().size() == 0 && mCurrentTemplate.getDestinationLocation() != null) {
                PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(mCurrentTemplate.getDestinationLocation());
                confirmTrip();
            } else {
                Intent originIntent = new Intent(this, ActivityLocation.class);
                originIntent.putExtra("mode", ActivityLocation.PICK_PLANNED_DESTINATION);
                originIntent.putParcelableArrayListExtra("locations", mCurrentTemplate.getCurrentPlanning().getDestinationLocations());
                startActivityForResult(originIntent, 903);
            }
        } else {
            confirmTrip();
        }
    }

    /**
     * Reached after a deploy reported that another waybill is active and the follow-up waybill
     * check failed. The active trip is removed before the base class handles the error, and the
     * progress dialog left from the deploy is closed here.
     */
    @Override
    public void onWaybillCheckError(Error error) {
        Trip.removeActiveTrip(getApplicationContext());

        super.onWaybillCheckError(error);

        dismissProgressDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        // The message ends with the error code in brackets.
        builder.setMessage(getString(R.string.trip_failedloadingactivewaybill) + " (" + error.getCode() + ")");
        builder.setCancelable(false);
        builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {

            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                // Clearing the field after OK stops onDestroy from dismissing a dialog that is
                // already closed.
                mAlertDialog = null;
            }
        });
        mAlertDialog = builder.show();
    }

    /**
     * Not cancelable, so only OK closes it. The message is built as the prefix, a space, the error
     * message, then the code in brackets; for example, message "timeout" with code "E1" gives
     * "<prefix> timeout (E1)".
     */
    private void showDeployFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setCancelable(false);

        String message = getResources().getString(R.string.deployfailedmessage1) + " " + mDeployFailedErrorMessage;

        message += " (" + mDeployFailedErrorCode + ")";

        builder.setMessage(message);

        builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {

            @Override
            public void onSingleClick(DialogInterface arg0, int arg1) {
                mAlertDialog = null;
            }
        });
        mAlertDialog = builder.show();
    }

    /**
     * Without a template this screen has nothing to show, so OK finishes the activity; the text is
     * built the same way as in the deploy failure dialog.
     */
    private void showDownloadTemplateFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setCancelable(false);
        builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {

            @Override
            public void onSingleClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });
        String message = getResources().getString(R.string.downloadtemplatefailedmessage1) + " " + mDownloadFailedErrorMessage;
        message += " (" + mDownloadFailedErrorCode + ")";

        builder.setMessage(message);

        // Stored so onSaveInstanceState can record that it is showing and it can be rebuilt after
        // recreation.
        mDownloadFailedDialog = builder.show();
    }

    /**
     * Shows a FinishDialog with a timer value of 2500 and, once it is dismissed, opens
     * ActivityTrip and finishes this activity. The field is cleared first, so a later save no
     * longer asks for the dialog to be rebuilt.
     */
    private void showDeploySucceededDialog() {
        mDeploySucceededDialog = new FinishDialog(this);
        mDeploySucceededDialog.setText(getResources().getString(R.string.waybilldeployed));
        mDeploySucceededDialog.setTextColor(getResources().getColor(R.color.textcolor));
        mDeploySucceededDialog.setImage(getResources().getDrawable(R.drawable.icon_complete_small));
        mDeploySucceededDialog.setTimerTime(2500);

        mDeploySucceededDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {

            @Override
            public void onDialogDismissed() {
                mDeploySucceededDialog = null;

                // The driver has successfully deployed a template. Go to the
                // current trip overview.
                Intent tripActivityIntent = new Intent(ActivityTemplate.this, ActivityTrip.class);
                startActivity(tripActivityIntent);
                finish();
            }
        });
        mDeploySucceededDialog.show();
    }

    /**
     * Shown when the summary extra is missing, when the download is cancelled or returns no
     * template, and when a trip is started with no template; OK always finishes the activity.
     */
    private void showTemplateNotAvailable() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setCancelable(false);
        builder.setNeutralButton(getResources().getString(R.string.ok), new SingleDialogOnClickListener() {

            @Override
            public void onSingleClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });
        builder.setMessage(getResources().getString(R.string.templatenotavailable));
        mAlertDialog = builder.show();
    }

    /**
     * Routes results by request code: 500 from the note screen, 902 and 903 from the origin and
     * destination pickers, and 1500 from the vehicle list. Results other than OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 500) {
            if (resultCode == RESULT_OK) {
                startDeployTask();
            }
        } else if (requestCode == 902) {
            if (resultCode == RESULT_OK) {
                // The picker is expected to have stored its choice in PreferencesHelper; nothing
                // further happens if it did not.
                if (PreferencesHelper.getInstance().getCurrentWaybillOriginLocation() != null) {
                    checkPlanningDestination();
                }
            }
        } else if (requestCode == 903) {
            if (resultCode == RESULT_OK) {
                if (PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation() != null) {
                    // A destination picked from a planning with several origins or destinations
                    // goes through confirmTrip, so drivers can see the picked locations in the
                    // confirmation dialog. For example, one origin and three destinations gives 3
                    // > 1 and calls confirmTrip, while other cases deploy at once.
                    if (mCurrentTemplate.hasPlannings() && mCurrentTemplate.getCurrentPlanning() != null && (mCurrentTemplate.getCurrentPlanning().getOriginLocations().size() > 1 || mCurrentTemplate.getCurrentPlanning().getDestinationLocations().size() > 1)) {
                        confirmTrip();
                    } else {
                        startDeployTask();
                    }
                }
            }
        } else if (requestCode == 1500) {
            // After a vehicle has been selected, close and broadcast the goal change
            if (resultCode == RESULT_OK) {
                // The broadcast carries the SHOVEL_WASTES mode under the "mode" key, and it is
                // sent right after finish is requested.
                finish();
                sendBroadcast(new Intent().setAction("com.lanribex.grip.goalchange").putExtra("mode", ActivityTemplateList.Mode.SHOVEL_WASTES));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing while finishing. A deploy fragment still found under its tag means a deploy is
     * already running, so no second one is added. The new task gets the stored truck id, the
     * template, the last known location and the DRIVER_TEMPLATES mode. commitAllowingStateLoss
     * lets the transaction go through even when state has already been saved, where commit would
     * throw.
     */
    private void startDeployTask() {
        if (isFinishing()) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();

        // Check to see if we have retained the task fragment.
        mDeployTemplateTaskFragment = (DeployTemplateTaskFragment) fm.findFragmentByTag(TAG_DEPLOY_TASK_FRAGMENT);

        // If not retained (or first time running), we need to create and add
        // it.
        if (mDeployTemplateTaskFragment == null) {
            if (mCurrentTemplate == null) {
                showTemplateNotAvailable();
            } else {
                mDeployTemplateTaskFragment = DeployTemplateTaskFragment.newInstance(PreferencesHelper.getInstance().getTruckId(), mCurrentTemplate, getLastKnownServiceLocation(), ActivityTemplateList.Mode.DRIVER_TEMPLATES);
                fm.beginTransaction().add(mDeployTemplateTaskFragment, TAG_DEPLOY_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    /**
     * The same progress text is shown again by onRestoreInstanceState while the deploy fragment is
     * still present.
     */
    @Override
    public void onPreExecuteDeployTask() {
        showProgressDialog(null, getResources().getString(R.string.deploy_waybill_alert_msg), false);
    }

    /**
     * The fragment must be removed, because startDeployTask would otherwise find it by tag and
     * never start a new deploy.
     */
    @Override
    public void onCancelledDeployTask() {
        dismissProgressDialog();

        removeFragmentWithTag(TAG_DEPLOY_TASK_FRAGMENT);
    }

    /**
     * Stores the template's serial and planning flag in preferences, builds the active trip from
     * the returned waybill, and sets the two configuration flags before the success dialog leads
     * to the trip screen.
     */
    @Override
    public void onPostExecuteDeployTask(Waybill waybill) {
        dismissProgressDialog();

        removeFragmentWithTag(TAG_DEPLOY_TASK_FRAGMENT);

        PreferencesHelper.getInstance().setCurrentTemplateSerial(mCurrentTemplate.getSerial());
        PreferencesHelper.getInstance().setCurrentWaybillHasPlanning(mCurrentTemplate.hasPlannings());

        Trip.setActiveTrip(getApplicationContext(), Trip.createTrip(waybill, getApplicationContext()));

        ConfigurationHelper.getInstance().setUseFreetrack(false);

        ConfigurationHelper.getInstance().setCheckLicense(true);

        showDeploySucceededDialog();
    }

    /**
     * On error code "A107" the progress dialog stays open while the waybill check runs, and the
     * check's success or error callback closes it. Any other code closes it and shows the failure
     * dialog. errorCode must be non-null, since equals is called on it.
     */
    @Override
    public void onPostExecuteDeployTask(String errorCode, String errorMessage) {
        removeFragmentWithTag(TAG_DEPLOY_TASK_FRAGMENT);

        mDeployFailedErrorMessage = errorMessage;
        mDeployFailedErrorCode = errorCode;
        // The user already has another waybill; check the active one
        if (mDeployFailedErrorCode.equals("A107")) {
            WaybillService.executeWaybillCheck(getApplicationContext());
        } else {
            dismissProgressDialog();
            showDeployFailedDialog();
        }
    }

    /**
     * Lets the base class handle the result first, then closes the progress dialog kept open by
     * the A107 path.
     */
    @Override
    public void onWaybillCheckSuccess(WaybillService.CheckWaybillStatus checkWaybillStatus, Waybill activeWaybill) {
        super.onWaybillCheckSuccess(checkWaybillStatus, activeWaybill);

        dismissProgressDialog();
    }

    /**
     * Does nothing while finishing, and shows the not-available dialog when there is no summary to
     * download. A fragment still under its tag is reused, so recreation never starts a second
     * download.
     */
    private void startDownloadTemplateDetailsTask() {
        if (isFinishing()) {
            return;
        }

        if (mCurrentListTemplate == null) {
            showTemplateNotAvailable();
            return;
        }

        FragmentManager fm = getSupportFragmentManager();

        // Check to see if we have retained the task fragment.
        mDownloadTemplateDetailsTaskFragment = (DownloadTemplateDetailsTaskFragment) fm.findFragmentByTag(TAG_DOWNLOAD_TEMPLATE_DETAILS_TASK_FRAGMENT);

        // If not retained (or first time running), we need to create and add it.
        if (mDownloadTemplateDetailsTaskFragment == null) {
            mDownloadTemplateDetailsTaskFragment = DownloadTemplateDetailsTaskFragment.newInstance(mCurrentListTemplate);
            fm.beginTransaction().add(mDownloadTemplateDetailsTaskFragment, TAG_DOWNLOAD_TEMPLATE_DETAILS_TASK_FRAGMENT).commitAllowingStateLoss();
        }
    }

    @Override
    public void onPreExecuteDownloadTemplateDetailsTask() {
        showProgressDialog(null, getResources().getString(R.string.download_template_details_alert_msg), false);
    }

    @Override
    public void onCancelledDownloadTemplateDetailsTask() {
        dismissProgressDialog();

        // Removed so a later call can start a fresh download instead of finding this fragment.
        removeFragmentWithTag(TAG_DOWNLOAD_TEMPLATE_DETAILS_TASK_FRAGMENT);

        showTemplateNotAvailable();
    }

    @Override
    public void onPostExecuteDownloadTemplateDetailsTask(Template template) {
        dismissProgressDialog();

        removeFragmentWithTag(TAG_DOWNLOAD_TEMPLATE_DETAILS_TASK_FRAGMENT);

        mCurrentTemplate = template;

        // Any origin or destination stored in PreferencesHelper is cleared when a template
        // arrives, so choices made for an earlier trip start do not carry into this one.
        PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(null);
        PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(null);

        if (mCurrentTemplate != null) {
            setTemplateText();
        } else {
            showTemplateNotAvailable();
        }
    }

    /**
     * The code and message are kept in fields because the dialog reads them there and
     * onSaveInstanceState saves them.
     */
    @Override
    public void onPostExecuteDownloadTemplateDetailsTask(Error error) {
        dismissProgressDialog();

        removeFragmentWithTag(TAG_DOWNLOAD_TEMPLATE_DETAILS_TASK_FRAGMENT);

        mDownloadFailedErrorCode = error.getCode();
        mDownloadFailedErrorMessage = error.getMessage();
        showDownloadTemplateFailedDialog();
    }

    /**
     * Runs from onStart, often before the download has built a map, hence the null checks in the
     * two handlers. The map is hidden while the permission is requested, and
     * onRequestPermissionsResult shows it again if the request is granted.
     */
    private void checkWriteExternalPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            writeExternalPermissionGranted();
        } else {
            writeExternalPermissionDenied();
            // Permission was not granted yet, now request it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL);
        }
    }

    /**
     * An empty result array, as returned when the request is interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL:
                // Received permission result
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    writeExternalPermissionGranted();
                } else {
                    writeExternalPermissionDenied();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Shows the map view and its container when each exists; it is public, so callers outside this
     * class can use it too.
     */
    public void writeExternalPermissionGranted() {
        if (mMapView != null)
            mMapView.setVisibility(View.VISIBLE);
        if (mLlMapContainer != null)
            mLlMapContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the map view and its container when each exists.
     */
    public void writeExternalPermissionDenied() {
        if (mMapView != null)
            mMapView.setVisibility(View.GONE);
        if (mLlMapContainer != null)
            mLlMapContainer.setVisibility(View.GONE);
    }
}
