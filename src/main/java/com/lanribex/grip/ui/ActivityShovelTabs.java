/*
 * Hosts a two-tab screen (freight list and map) for one template, whose waste code, serial and
 * reference come from the launching intent. Freights are loaded by a headless download task
 * fragment; its callbacks store the list in mFreights and push it to both tab fragments through
 * weak references. A confirm dialog fragment leads to a second headless task fragment that
 * finishes one freight. While the activity is resumed, two Timers run: one refreshes freight
 * locations every minute and one repeats the download every fifteen minutes without a progress
 * dialog.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.dialogfragments.FinishFreightDialogFragment;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Freight;
import com.lanribex.grip.service.LocationService;
import com.lanribex.grip.taskfragments.DownloadFreightsTaskFragment;
import com.lanribex.grip.taskfragments.FinishFreightTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuTabsBaseActivity;
import com.lanribex.grip.ui.shoveltabfragments.FragmentShovelFreights;
import com.lanribex.grip.ui.shoveltabfragments.FragmentShovelMap;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityShovelTabs extends SlideMenuTabsBaseActivity implements DownloadFreightsTaskFragment.LoadDataTaskCallbacks,
    FinishFreightTaskFragment.LoadDataTaskCallbacks {

    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult handles only this
     * code itself and passes every other code to super.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL = 23;

    /**
     * Fragment tags are looked up before anything is added, so at most one download task, one
     * finish task and one finish dialog exist at a time, and each can be found again after the
     * activity is recreated.
     */
    private static final String TAG_DOWNLOAD_FREIGHTS_TASK_FRAGMENT = "download_freights_task_fragment";
    private static final String TAG_FINISH_FREIGHT_TASK_FRAGMENT = "finish_freight_task_fragment";
    private static final String TAG_FINISH_FREIGHT_DIALOG_FRAGMENT = "finish_freight_dialog_fragment";

    /**
     * 60000 ms is one minute, used as both the first delay and the period of the location timer.
     */
    private static final int LOCATION_TIMER_PERIOD = 60000;

    /**
     * 900000 ms is fifteen minutes, used as both the first delay and the period of the periodic
     * freight download.
     */
    private static final int FREIGHT_TIMER_PERIOD = 900000;

    /**
     * Intent extra keys read in onCreate; the serial is passed to both the download task and the
     * location refresh.
     */
    public static final String INTENT_KEY_TEMPLATE_WASTECODE = "key_template_wastecode";
    public static final String INTENT_KEY_TEMPLATE_SERIAL = "key_template_serial";
    public static final String INTENT_KEY_TEMPLATE_REFERENCE = "key_template_reference";

    /**
     * Set from findFragmentByTag in onResume and in the start methods, so each field points at the
     * task instance currently held by the fragment manager.
     */
    private DownloadFreightsTaskFragment mDownloadFreightsTaskFragment;
    private FinishFreightTaskFragment mFinishFreightTaskFragment;

    /**
     * Latest downloaded freight list, shared by the callbacks, the location timer and instance
     * state under "allFreights". The location timer hands this same list to
     * Freight.updateFreightListLocations from the Timer thread.
     */
    private ArrayList<Freight> mFreights;

    /**
     * True on a fresh start; onResume consumes it to run the initial download. It is kept in the
     * saved bundle so a recreated activity does not download again.
     */
    private boolean mFirstLoad;

    /**
     * Both references start empty and are replaced from onCreate or the adapter's instantiateItem;
     * every use checks get() for null because the fragment may not exist or may have been
     * collected.
     */
    private WeakReference<FragmentShovelFreights> mFragmentFreightsReference = new WeakReference<>(null);
    private WeakReference<FragmentShovelMap> mFragmentMapReference = new WeakReference<>(null);

    /**
     * Holds the most recent warning alert (GPS settings, download error or finish error) so
     * onDestroy can dismiss it.
     */
    public AlertDialog alertDialog;

    private String mWasteCode;
    private String mTemplateSerial;
    private String mReference;

    /**
     * Null whenever the timer is stopped; start and stop methods keep at most one live Timer per
     * field.
     */
    private Timer mLocationsTimer;

    private Timer mFreightsTimer;

    /**
     * Success dialog shown after a freight is finished; kept so onDestroy can dismiss it.
     */
    private FinishDialog mFinishDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Extras are read before super.onCreate so they are already set for anything the base
        // class runs during its own onCreate.
        mWasteCode = getIntent().getStringExtra(INTENT_KEY_TEMPLATE_WASTECODE);
        mTemplateSerial = getIntent().getStringExtra(INTENT_KEY_TEMPLATE_SERIAL);
        mReference = getIntent().getStringExtra(INTENT_KEY_TEMPLATE_REFERENCE);

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Defaults to true if the saved bundle lacks the key, which triggers a download on the
            // next resume.
            mFirstLoad = savedInstanceState.getBoolean("firstLoad", true);
        } else {
            mFirstLoad = true;
        }

        ShovelFragmentPagerAdapter shovelFragmentPagerAdapter = new ShovelFragmentPagerAdapter();

        // Only when initTabs returns false are the references seeded straight from the adapter;
        // getItem creates and caches each fragment, so these are the same instances the adapter
        // later hands out for positions 0 and 1.
        if (!initTabs(shovelFragmentPagerAdapter)) {
            mFragmentFreightsReference = new WeakReference<>((FragmentShovelFreights)shovelFragmentPagerAdapter.getItem(0));
            mFragmentMapReference = new WeakReference<>((FragmentShovelMap)shovelFragmentPagerAdapter.getItem(1));
        }

        // Paging by swipe is turned off, so the visible tab changes only by selecting it.
        setSwipingEnabled(false);
    }

    @Override
    protected void initHeader() {
        super.initHeader();

        mHeaderView.enableRightHeaderButton(true);
        mHeaderView.setRightHeaderButtonDrawables(ContextCompat.getDrawable(this, R.drawable.ic_refresh_white),
            ContextCompat.getDrawable(this, R.drawable.icon_refresh_grey));

        HeaderView.HeaderButtonClickListener rightHeaderButtonClickListener = new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton headerButton) {
                startDownloadFreightsTask(true);
            }
        };
        mHeaderView.setOnRightHeaderButtonClickListener(rightHeaderButtonClickListener);

        mHeaderView.setTitle(mReference + " - " + mWasteCode);
    }

    @Override
    protected void onStart() {
        super.onStart();

        bindLocationService();

        // if there is a finish freight dialog fragment opened from an older instance of the activity
        FinishFreightDialogFragment finishFreightDialogFragment = (FinishFreightDialogFragment) getSupportFragmentManager()
            .findFragmentByTag(TAG_FINISH_FREIGHT_DIALOG_FRAGMENT);
        if (finishFreightDialogFragment != null) {

            Freight freight = finishFreightDialogFragment.getFreight();

            getSupportFragmentManager().popBackStack("finishfreightdialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);

            // recreate the finish dialog fragment
            if (freight != null) {
                final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                FinishFreightDialogFragment newFinishFreightDialogFragment = FinishFreightDialogFragment.newInstance(freight);
                fragmentTransaction.add(android.R.id.content, newFinishFreightDialogFragment, TAG_FINISH_FREIGHT_DIALOG_FRAGMENT);
                fragmentTransaction.addToBackStack("finishfreightdialog");
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    protected void onLocationServiceConnected(LocationService locationService) {
        checkGpsSettings(locationService);

        FragmentShovelFreights fragmentShovelFreights = mFragmentFreightsReference.get();
        if (fragmentShovelFreights != null) {
            fragmentShovelFreights.filterAndSortFreights();
        }

        FragmentShovelMap fragmentShovelMap = mFragmentMapReference.get();
        if (fragmentShovelMap != null) {
            fragmentShovelMap.enableMyLocationOverlay();
        }

        checkWriteExternalPermissions();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mFreights = savedInstanceState.getParcelableArrayList("allFreights");

        FragmentShovelFreights fragmentShovelFreights = mFragmentFreightsReference.get();
        if (fragmentShovelFreights != null && fragmentShovelFreights.getActivity() != null) {
            fragmentShovelFreights.setFreights(mFreights);
        }

        FragmentShovelMap fragmentShovelMap = mFragmentMapReference.get();
        if (fragmentShovelMap != null && fragmentShovelMap.getActivity() != null) {
            fragmentShovelMap.setFreights(mFreights);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("allFreights", mFreights);
        outState.putBoolean("firstLoad", mFirstLoad);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final FragmentManager fragmentManager = getSupportFragmentManager();

        mDownloadFreightsTaskFragment = (DownloadFreightsTaskFragment)fragmentManager.findFragmentByTag(TAG_DOWNLOAD_FREIGHTS_TASK_FRAGMENT);
        if (mDownloadFreightsTaskFragment != null) {
            showProgressDialog(null, getString(R.string.shovel_freights_download_dialog_message), false);
        }
        mFinishFreightTaskFragment = (FinishFreightTaskFragment)fragmentManager.findFragmentByTag(TAG_FINISH_FREIGHT_TASK_FRAGMENT);
        if (mFinishFreightTaskFragment != null) {
            showProgressDialog(null, getString(R.string.shovel_freight_finish_dialog_message), false);
        }

        // The flag is cleared before the download starts so a later resume will not download
        // again. In this branch the timers are not started here; the successful download callback
        // starts them, and the error callback does not.
        if (mFirstLoad) {
            mFirstLoad = false;
            startDownloadFreightsTask(true);
        } else {
            startLocationTimer();
            startFreightTimer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopLocationTimer();
        stopFreightTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
        if (mFinishDialog != null) {
            if (mFinishDialog.isShowing()) {
                mFinishDialog.dismiss();
                mFinishDialog = null;
            }
        }
        dismissProgressDialog();
    }

    /**
     * Selects the map tab first, then centres the map at the given coordinates through the current
     * weak reference.
     */
    public void openMapFragment(double latitude, double longitude) {
        openFragment(1);
        // the instance of the map fragment may be changed because the fragment comes from the viewpager adapter
        mFragmentMapReference.get().moveToLocation(latitude, longitude);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1100 the activity sends the two broadcast actions one after the other;
        // super.onActivityResult runs for every request code.
        if (requestCode == 1100) {
            Intent intent = new Intent().setAction("com.lanribex.grip.finishactivity");
            sendBroadcast(intent);
            intent = new Intent().setAction("com.lanribex.grip.finishhomeactivity");
            sendBroadcast(intent);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only opens the confirm dialog; the finish task starts later, from finishFreightConfirmed.
     */
    public void finishFreightPressed(Freight freight) {
        showFinishFreightDialog(freight);
    }

    public void finishFreightConfirmed(Freight freight) {
        // The dialog fragment is taken off (its back-stack entry popped, as its Cancel does) before
        // the finish task starts. If the dialog is already gone, the task still starts.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FinishFreightDialogFragment finishFreightDialogFragment = (FinishFreightDialogFragment) fragmentManager
            .findFragmentByTag(TAG_FINISH_FREIGHT_DIALOG_FRAGMENT);
        if (finishFreightDialogFragment != null) {
            fragmentManager.popBackStack("finishfreightdialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        startFinishFreightTask(freight);
    }

    /**
     * Does nothing if a finish dialog fragment is already present, so repeated presses add only
     * one. The dialog enters from the right and leaves to the right, both on open and on back.
     */
    private void showFinishFreightDialog(Freight freight) {

        if (getSupportFragmentManager().findFragmentByTag(TAG_FINISH_FREIGHT_DIALOG_FRAGMENT) == null) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = FinishFreightDialogFragment.newInstance(freight);

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            int enter = R.anim.enter_from_right;
            int exit = R.anim.leave_to_right;
            int popEnter = R.anim.enter_from_right;
            int popExit = R.anim.leave_to_right;
            fragmentTransaction.setCustomAnimations(enter, exit, popEnter, popExit);

            fragmentTransaction.add(android.R.id.content, fragment, TAG_FINISH_FREIGHT_DIALOG_FRAGMENT);
            fragmentTransaction.addToBackStack("finishfreightdialog");
            fragmentTransaction.commit();
        }

    }

    /**
     * Public accessor that returns the base class's bound LocationService.
     */
    public LocationService shareLocationService() {
        return getLocationService();
    }

    /**
     * Does nothing once the activity is finishing. If a download task already exists, the call is
     * ignored, including its showProgressDialog value. commitAllowingStateLoss lets a timer or
     * header tap start the task even after instance state has been saved, without throwing.
     */
    public void startDownloadFreightsTask(boolean showProgressDialog) {

        if (!isFinishing()) {

            final FragmentManager fragmentManager = getSupportFragmentManager();

            mDownloadFreightsTaskFragment = (DownloadFreightsTaskFragment)fragmentManager.findFragmentByTag(TAG_DOWNLOAD_FREIGHTS_TASK_FRAGMENT);
            if (mDownloadFreightsTaskFragment == null) {

                mDownloadFreightsTaskFragment = DownloadFreightsTaskFragment.newInstance(showProgressDialog, mTemplateSerial);
                fragmentManager.beginTransaction()
                        .add(mDownloadFreightsTaskFragment, TAG_DOWNLOAD_FREIGHTS_TASK_FRAGMENT)
                        .commitAllowingStateLoss();
            }
        }

    }

    @Override
    public void onPreExecuteDownloadFreightsTask(boolean showProgressDialog) {
        if (showProgressDialog) {
            showProgressDialog(null, getString(R.string.shovel_freights_download_dialog_message), false);
        }
    }

    @Override
    public void onCancelledDownloadFreightsTask(boolean showProgressDialog) {
        removeFragmentWithTag(TAG_DOWNLOAD_FREIGHTS_TASK_FRAGMENT);
        if (showProgressDialog || getSupportFragmentManager().findFragmentByTag(TAG_FINISH_FREIGHT_TASK_FRAGMENT) == null) {
            dismissProgressDialog();
        }
    }

    @Override
    public void onPostExecuteDownloadFreightsTask(boolean showProgressDialog, ArrayList<Freight> freightArrayList) {
        removeFragmentWithTag(TAG_DOWNLOAD_FREIGHTS_TASK_FRAGMENT);
        if (showProgressDialog || getSupportFragmentManager().findFragmentByTag(TAG_FINISH_FREIGHT_TASK_FRAGMENT) == null) {
            dismissProgressDialog();
        }

        mFreights = freightArrayList;

        startLocationTimer();
        startFreightTimer();

        FragmentShovelFreights fragmentShovelFreights = mFragmentFreightsReference.get();
        if (fragmentShovelFreights != null) {
            fragmentShovelFreights.setFreights(mFreights);
        }
        FragmentShovelMap fragmentShovelMap = mFragmentMapReference.get();
        if (fragmentShovelMap != null) {
            fragmentShovelMap.setFreights(mFreights);
        }
    }

    @Override
    public void onPostExecuteDownloadFreightsTask(boolean showProgressDialog, Error error) {
        removeFragmentWithTag(TAG_DOWNLOAD_FREIGHTS_TASK_FRAGMENT);
        if (showProgressDialog || getSupportFragmentManager().findFragmentByTag(TAG_FINISH_FREIGHT_TASK_FRAGMENT) == null) {
            dismissProgressDialog();
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.warning);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(getResources().getString(R.string.downloadfreightserror) + " "
            + error.getMessage() + " (" + error.getCode() + ")");
        alertDialogBuilder.setNeutralButton(getResources().getString(R.string.ok), null);
        alertDialog = alertDialogBuilder.show();

        FragmentShovelFreights fragmentShovelFreights = mFragmentFreightsReference.get();
        if (fragmentShovelFreights != null) {
            // Only the list tab's refresh indicator is stopped here; the success path stops it
            // through setFreights, if at all.
            fragmentShovelFreights.stopRefreshIndicator();
        }
    }

    private void startFinishFreightTask(Freight freight) {

        if (!isFinishing()) {

            final FragmentManager fragmentManager = getSupportFragmentManager();

            mFinishFreightTaskFragment = (FinishFreightTaskFragment)fragmentManager.findFragmentByTag(TAG_FINISH_FREIGHT_TASK_FRAGMENT);
            if (mFinishFreightTaskFragment == null) {

                mFinishFreightTaskFragment = FinishFreightTaskFragment.newInstance(freight, getLastKnownServiceLocation());
                fragmentManager.beginTransaction()
                        .add(mFinishFreightTaskFragment, TAG_FINISH_FREIGHT_TASK_FRAGMENT)
                        .commitAllowingStateLoss();
            }
        }

    }

    @Override
    public void onPreExecuteFinishFreightTask() {
        showProgressDialog(null, getString(R.string.shovel_freight_finish_dialog_message), false);
    }

    @Override
    public void onCancelledFinishFreightTask() {
        removeFragmentWithTag(TAG_FINISH_FREIGHT_TASK_FRAGMENT);
        dismissProgressDialog();
    }

    @Override
    public void onPostExecuteFinishFreightTask(Freight freight, Error error) {
        removeFragmentWithTag(TAG_FINISH_FREIGHT_TASK_FRAGMENT);
        dismissProgressDialog();

        if (error == null) {

            mFinishDialog = new FinishDialog(this);
            mFinishDialog.setText(getResources().getString(R.string.shovel_freight_finish_dialog_completed));
            mFinishDialog.setTextColor(getResources().getColor(R.color.textcolor));
            mFinishDialog.setImage(getResources().getDrawable(R.drawable.icon_complete_small));
            mFinishDialog.setTimerTime(2500);
            mFinishDialog.show();

            FragmentShovelFreights fragmentShovelFreights = mFragmentFreightsReference.get();
            if (fragmentShovelFreights != null) {
                fragmentShovelFreights.freightFinished(freight);
            }

            FragmentShovelMap fragmentShovelMap = mFragmentMapReference.get();
            if (fragmentShovelMap != null) {
                fragmentShovelMap.freightFinished(freight);
            }

        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.warning);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage(getResources().getString(R.string.finishfreighterror) + " "
                + error.getMessage() + " (" + error.getCode() + ")");
            alertDialogBuilder.setNeutralButton(getResources().getString(R.string.ok), null);
            alertDialog = alertDialogBuilder.show();
        }
    }

    /**
     * Cancel stops future runs and purge drops cancelled tasks; the field is then nulled. The
     * method does nothing when no timer is set.
     */
    private void stopLocationTimer() {
        if (mLocationsTimer != null) {
            mLocationsTimer.cancel();
            mLocationsTimer.purge();
            mLocationsTimer = null;
        }
    }

    /**
     * Stops any running timer first, so at most one location timer exists. The task runs on the
     * Timer thread every minute after a one-minute delay, and reads mFreights and mTemplateSerial
     * there.
     */
    private void startLocationTimer() {

        stopLocationTimer();

        mLocationsTimer = new Timer();

        mLocationsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Freight.updateFreightListLocations(ActivityShovelTabs.this, mTemplateSerial, mFreights,
                    new Freight.UpdateFreightListLocationsCallbackListener() {
                        @Override
                        public void onSuccess() {
                            // The success callback may arrive off the UI thread, so the tab
                            // updates are posted with runOnUiThread.
                            ActivityShovelTabs.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    FragmentShovelFreights fragmentShovelFreights = mFragmentFreightsReference.get();
                                    if (fragmentShovelFreights != null) {
                                        fragmentShovelFreights.setFreights(mFreights);
                                    }

                                    FragmentShovelMap fragmentShovelMap = mFragmentMapReference.get();
                                    if (fragmentShovelMap != null) {
                                        fragmentShovelMap.setFreights(mFreights);
                                    }
                                }
                            });
                        }
                        @Override
                        public void onError(Error error) {
                            // A failed location refresh is only logged; the list is left as it was
                            // and the timer keeps running.
                            Log.v(ActivityShovelTabs.class.getName(), error.getMessage() + " ("
                                + error.getCode() + ")");
                        }
                    });
            }
        }, LOCATION_TIMER_PERIOD, LOCATION_TIMER_PERIOD);

    }

    /**
     * Same cancel, purge and null steps as stopLocationTimer; does nothing when no timer is set.
     */
    private void stopFreightTimer() {
        if (mFreightsTimer != null) {
            mFreightsTimer.cancel();
            mFreightsTimer.purge();
            mFreightsTimer = null;
        }
    }

    /**
     * Stops the previous timer first, then schedules a silent download every fifteen minutes after
     * a fifteen-minute delay. If a download is still running when the timer fires,
     * startDownloadFreightsTask ignores the call.
     */
    private void startFreightTimer() {

        stopFreightTimer();

        mFreightsTimer = new Timer();

        mFreightsTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread, so the start is posted to the UI thread. It passes
                // false so periodic refreshes never show a progress dialog.
                runOnUiThread(new Runnable() {
                    public void run() {
                        startDownloadFreightsTask(false);
                    }
                });
            }
        }, FREIGHT_TIMER_PERIOD, FREIGHT_TIMER_PERIOD);
    }

    private void checkGpsSettings(LocationService locationService) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.warning));
        builder.setPositiveButton(getResources().getString(R.string.enable), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);

        if (locationService.hasNetworkProvider() && !locationService.isNetworkProviderEnabled()
                && locationService.hasGpsProvider() && locationService.isGpsNecessary()
                && !locationService.isGpsProviderEnabled()) {

            builder.setMessage(getResources().getString(R.string.enablegpslocationservicemessage));
            alertDialog = builder.show();

        } else if (locationService.hasNetworkProvider() && !locationService.isNetworkProviderEnabled()) {

            builder.setMessage(getResources().getString(R.string.enablelocationservicemessage));
            alertDialog = builder.show();

        } else if (locationService.hasGpsProvider() && locationService.isGpsNecessary()
                && !locationService.isGpsProviderEnabled()) {

            builder.setMessage(getResources().getString(R.string.enablegpsmessage));
            alertDialog = builder.show();
        }

    }

    private void checkWriteExternalPermissions() {
        // The map fragment is told the current state either way. When permission is missing, the
        // system prompt is also requested, and its answer arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            FragmentShovelMap fragmentShovelMap = mFragmentMapReference.get();
            if (fragmentShovelMap != null) {
                fragmentShovelMap.writeExternalPermissionGranted();
            }
        } else {
            FragmentShovelMap fragmentShovelMap = mFragmentMapReference.get();
            if (fragmentShovelMap != null) {
                fragmentShovelMap.writeExternalPermissionDenied();
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    REQUEST_PERMISSION_WRITE_EXTERNAL);
        }
    }

    @Override
    protected void onLocationServicePermissionsDenied() {
        checkWriteExternalPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL: {
                FragmentShovelMap fragmentShovelMap = mFragmentMapReference.get();
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (fragmentShovelMap != null) {
                        fragmentShovelMap.writeExternalPermissionGranted();
                    }
                } else {
                    if (fragmentShovelMap != null) {
                        fragmentShovelMap.writeExternalPermissionDenied();
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Inner pager adapter that uses the activity's strings and support fragment manager. It caches
     * one instance of each tab fragment and keeps the activity's weak references pointing at the
     * fragments the pager really shows.
     */
    private class ShovelFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * Two titles, so getCount is 2; position 0 is the freight list and position 1 is the map.
         */
        private final String[] mTabTitles = new String[] {
            getString(R.string.freights_nav_bar_title),
            getString(R.string.map_nav_bar_title)
        };

        FragmentShovelFreights mFragmentShovelFreights;
        FragmentShovelMap mFragmentShovelMap;

        public ShovelFragmentPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return mTabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    if (mFragmentShovelFreights == null) {
                        mFragmentShovelFreights = new FragmentShovelFreights();
                    }
                    return mFragmentShovelFreights;
                case 1:
                    if (mFragmentShovelMap == null) {
                        mFragmentShovelMap = new FragmentShovelMap();
                    }
                    return mFragmentShovelMap;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof FragmentShovelFreights) {
                mFragmentFreightsReference = new WeakReference<>((FragmentShovelFreights)fragment);
            } else if (fragment instanceof  FragmentShovelMap) {
                mFragmentMapReference = new WeakReference<>((FragmentShovelMap)fragment);
            }
            return fragment;
        }
    }

}
