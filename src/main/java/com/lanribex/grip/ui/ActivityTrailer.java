/*
 * Lists the trailers fetched by a retained loading fragment, lets the user filter them through a
 * search box, and stores the tapped trailer's details in PreferencesHelper as the active trailer.
 * onCreate either restores state or reads the launch mode, initLayout wires the views, and
 * onResume starts the load once. The fragment then calls back onPreExecute, onPostExecute or
 * onCancelled, which show or dismiss the progress dialog, keep the list's scroll position and
 * build the adapter. A header area mirrors the stored trailer and can reset it after confirmation,
 * and in picker mode the screen closes after the "selected" dialog is dismissed.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.TrailerAdapter;
import com.lanribex.grip.domain.Trailer;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.taskfragments.LoadTrailersTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.dialog.FinishDialog;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.ReferenceView;
import com.lanribex.lib.layout.view.SearchView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.lib.standardization.view.LicenseView;

import java.util.ArrayList;

public class ActivityTrailer extends SlideMenuBaseActivity implements
        LoadTrailersTaskFragment.LoadDataTaskCallbacks {

    /**
     * Tag used both to add the loading fragment and to look it up again, so a recreated activity
     * finds a load still running instead of starting a second one.
     */
    private static final String TAG_LOAD_DATA_TASK_FRAGMENT = "load_trailers_task_fragment";

    /**
     * Taken from the launching intent's "mode" extra; in MODE_PICKER the activity finishes once
     * the selection dialog is dismissed.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PICKER = 1;

    private HeaderView headerView;
    private ListView lvTrailers;
    private LargeButton btBack;
    private FrameLayout licenseLayout;
    private RegularTextView tvNoTrailers;
    private SearchView searchView;
    private LicenseView licenseView;
    private ReferenceView referenceView;
    private FinishDialog finishDialog;
    private AlertDialog alertDialog;
    /**
     * Scroll position of the list, captured before a load replaces the adapter and reapplied
     * afterwards; also carried through the saved bundle.
     */
    private Parcelable listState;

    private TrailerAdapter trailerAdapter;
    private LoadTrailersTaskFragment loadTrailersTaskFragment;

    /**
     * True only on a fresh start; onResume starts the load and clears it, so later resumes and
     * recreations don't reload the list.
     */
    private boolean loadData;
    private BroadcastReceiver finishFromSlidemenuReceiver;

    /**
     * Last loaded list, null until the first load completes; saved whole in the bundle so
     * recreation can rebuild the adapter without reloading.
     */
    private ArrayList<Trailer> trailers;
    private int mode;
    private boolean trailerSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trailer);

        // Recreation path: every key read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            loadData = savedInstanceState.getBoolean("loadData");
            listState = savedInstanceState.getParcelable("listState");
            mode = savedInstanceState.getInt("mode", MODE_DEFAULT);
            trailerSelected = savedInstanceState.getBoolean("trailerSelected", false);
        } else {
            // Fresh start: a load is pending, there is no scroll position yet, and the mode comes
            // from the intent.
            loadData = true;
            listState = null;
            mode = getIntent().getIntExtra("mode", MODE_DEFAULT);
            trailerSelected = false;
        }

        initLayout();
        setupReceiver();
    }

    /**
     * Runs after onCreate, so initLayout has already created the views. It rebuilds the adapter
     * from the saved list, reapplies the saved search text and scroll position, and re-shows the
     * progress dialog if the loading fragment still exists, because dialogs do not survive
     * recreation.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {

            String searchFilter = savedInstanceState.getString("searchFilter");
            searchView.setText(searchFilter);

            trailers = savedInstanceState
                    .getParcelableArrayList("trailers");
            trailerAdapter = new TrailerAdapter(this, R.layout.row_trailer, trailers);
            lvTrailers.setAdapter(trailerAdapter);

            // Filtering is applied explicitly here because filterList does nothing while the
            // adapter is null, which may still be the case when setText above notifies the
            // listener.
            filterList(searchView.getText().toString());

            if (listState != null) {
                lvTrailers.onRestoreInstanceState(listState);
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            loadTrailersTaskFragment = (LoadTrailersTaskFragment) fragmentManager
                    .findFragmentByTag(TAG_LOAD_DATA_TASK_FRAGMENT);
            if (loadTrailersTaskFragment != null) {
                showProgressDialog(
                        getResources().getString(R.string.loadingmaterialtitle),
                        getResources().getString(R.string.loadingmaterial),
                        false);
            }

            // If the selection had completed, this repeats the dismissal handling so that picker
            // mode still closes.
            if(trailerSelected) {
                onTrailerSelectedDialogDismissed();
            }

        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Tells the shared preferences that returning to this screen should not hide the slide
        // menu on finish.
        PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(false);

        // Clearing the flag right after starting makes the load happen at most once per fresh
        // creation.
        if (loadData) {
            startLoadTrailersTask();
            loadData = false;
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    public void toggle() {

        super.toggle();

        // Drops focus from the search box whenever the slide menu opens or closes.
        searchView.clearFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("loadData", loadData);
        outState.putString("searchFilter", searchView.getText().toString());
        outState.putParcelableArrayList("trailers",
                trailers);
        outState.putParcelable("listState", listState);
        outState.putInt("mode", mode);
        outState.putBoolean("trailerSelected", trailerSelected);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so each
        // open dialog is dismissed first.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        if (finishDialog != null && finishDialog.isShowing()) {
            finishDialog.dismiss();
            finishDialog = null;
        }

        dismissProgressDialog();
        super.onDestroy();
    }

    private void initLayout() {
        headerView = (HeaderView) findViewById(R.id.trailer_header);
        headerView.setTitle(getResources().getString(R.string.select_trailer_nav_bar_title));
        headerView.enableLeftHeaderButton(true);
        headerView.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu), getResources().getDrawable(R.drawable.icon_menu));
        headerView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton headerButton) {
                toggle();
            }
        });

        searchView = (SearchView) findViewById(R.id.trailer_searchview);
        searchView
                .setSearchInputChangedListener(new SearchView.SearchInputChangedListener() {

                    @Override
                    public void onSearchInputChanged(CharSequence s) {

                        filterList(s);
                    }
                });

        lvTrailers = (ListView) findViewById(R.id.trailer_lvtrailers);
        // getItemAtPosition reads through the adapter, so the position maps to the item shown even
        // while a filter is active. The trailer's fields are written to preferences, the header is
        // refreshed, and the slide menu is told by broadcast to show the new trailer before the
        // confirmation appears.
        lvTrailers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Trailer selectedTrailer = (Trailer) parent.getItemAtPosition(position);
                PreferencesHelper.getInstance().setTrailerId(selectedTrailer.getVehicleID());
                PreferencesHelper.getInstance().setTrailerLicense(selectedTrailer.getLicense());
                PreferencesHelper.getInstance().setTrailerVolume(selectedTrailer.getVolume());
                PreferencesHelper.getInstance().setTrailerTonnage(selectedTrailer.getTonnage());
                // The trailer's tarra value is stored as its weight.
                PreferencesHelper.getInstance().setTrailerWeight(selectedTrailer.getTarra());
                PreferencesHelper.getInstance().setTrailerReference(selectedTrailer.getReference());
                PreferencesHelper.getInstance().setTrailerCountryCode(selectedTrailer.getCountryCode());

                updateLicenseView();

                sendBroadcast(new Intent().setAction("com.lanribex.grip.updateslidemenu"));

                showTrailerSelectedDialog();

            }
        });

        tvNoTrailers = (RegularTextView) findViewById(R.id.trailer_tvnotrailers);
        // Stays hidden until an adapter exists and reports zero items; see updateNoTrailersLabel.
        tvNoTrailers.setVisibility(View.GONE);
        tvNoTrailers.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tvNoTrailers.setText(getResources().getString(R.string.notrailersavailable));

        btBack = (LargeButton) findViewById(R.id.trailer_btback);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        licenseLayout = (FrameLayout) findViewById(R.id.trailer_licenselayout);
        // Tapping the active trailer asks whether to deactivate it. "Yes" resets the stored
        // trailer, hides this area and updates the menu, while "No" only closes the dialog. The
        // dialog is kept in a field so that onDestroy can dismiss it.
        licenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vew) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTrailer.this);
                builder.setTitle(getResources().getString(R.string.deactivatetrailertitle));
                builder.setPositiveButton(getResources().getString(R.string.yes_alert_btn_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferencesHelper.getInstance().resetTrailer();
                                updateLicenseView();
                                sendBroadcast(new Intent().setAction("com.lanribex.grip.updateslidemenu"));
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.no_alert_btn_title), null);
                builder.setMessage(getResources().getString(R.string.trailer_deactivatetrailermessage));
                ActivityTrailer.this.alertDialog = builder.show();
            }
        });
        licenseView = (LicenseView) findViewById(R.id.trailer_licenseview);
        licenseView.setRoundedCorners(true);

        referenceView = (ReferenceView) findViewById(R.id.trailer_referenceview);
        referenceView.setVisibility(View.GONE);
        referenceView.setIcon(getResources().getDrawable(R.drawable.ic_trailer_grey));

        updateLicenseView();
    }

    /**
     * A trailer counts as active when its stored id is above zero. With id 0 the whole area is
     * hidden; with id 12 and an empty license the reference text is shown; with a non-empty
     * license the plate is drawn with the stored country code.
     */
    private void updateLicenseView() {
        if (PreferencesHelper.getInstance().getTrailerId() > 0) {
            licenseLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(PreferencesHelper.getInstance().getTrailerLicense())) {
                referenceView.setVisibility(View.VISIBLE);
                licenseView.setVisibility(View.GONE);
                referenceView.setTitle(PreferencesHelper.getInstance().getTrailerReference());
            } else {
                referenceView.setVisibility(View.GONE);
                licenseView.setVisibility(View.VISIBLE);
                licenseView.setLicense(PreferencesHelper.getInstance().getTrailerLicense(), PreferencesHelper.getInstance().getTrailerCountryCode());
            }
        } else {
            licenseLayout.setVisibility(View.GONE);
        }
    }

    private void filterList(CharSequence query) {

        // The adapter is null until a load finishes or state is restored. Android's Filter runs
        // the filtering asynchronously and publishes the result to the adapter afterwards.
        if (trailerAdapter != null) {
            trailerAdapter.getFilter().filter(query);
        }
    }

    /**
     * The dialog closes on its own after 2500 ms. Its listener clears the field first, so
     * onDestroy will not dismiss a dialog that is already gone, and then applies the picker-mode
     * close.
     */
    private void showTrailerSelectedDialog() {
        finishDialog = new FinishDialog(this);
        finishDialog.setText(getResources().getString(R.string.trailerselected));
        finishDialog.setTextColor(getResources().getColor(R.color.textcolor));
        finishDialog.setImage(getResources().getDrawable(R.drawable.icon_complete_small));
        finishDialog.setTimerTime(2500);
        finishDialog.addFinishDialogListener(new FinishDialog.FinishDialogListener() {
            @Override
            public void onDialogDismissed() {
                ActivityTrailer.this.finishDialog = null;
                onTrailerSelectedDialogDismissed();
            }
        });
        finishDialog.show();
    }

    private void onTrailerSelectedDialogDismissed() {
        if(mode == MODE_PICKER) {
            finish();
        }
    }

    /**
     * Any broadcast with this action closes the screen, so the slide menu can finish it from
     * outside.
     */
    private void setupReceiver() {
        IntentFilter filter = new IntentFilter("com.lanribex.grip.finishfromslidemenu");
        finishFromSlidemenuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ActivityTrailer.this.finish();
            }
        };
        this.registerReceiver(finishFromSlidemenuReceiver, filter);
    }

    @Override
    protected void onDataSyncFinished() {
        startLoadTrailersTask();
        updateLicenseView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWaybillCheckError(com.lanribex.grip.models.Error error) {
        // The active trip is removed before the base class handles the waybill error.
        Trip.removeActiveTrip(getApplicationContext());
        super.onWaybillCheckError(error);
    }

    // -- TASK FRAGMENT METHODS

    private void startLoadTrailersTask() {
        // Nothing starts while the activity is finishing. An existing fragment under the tag is
        // reused, so repeated calls start only one load. commitAllowingStateLoss lets the call
        // succeed even after state has been saved, for example when it comes from a sync callback.
        if (isFinishing() == false) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            loadTrailersTaskFragment = (LoadTrailersTaskFragment) fragmentManager
                    .findFragmentByTag(TAG_LOAD_DATA_TASK_FRAGMENT);
            if (loadTrailersTaskFragment == null) {
                loadTrailersTaskFragment = LoadTrailersTaskFragment.newInstance();
                fragmentManager.beginTransaction()
                        .add(loadTrailersTaskFragment,
                                TAG_LOAD_DATA_TASK_FRAGMENT).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPreExecuteLoadDataTask() {
        showProgressDialog(
                getResources().getString(R.string.loadingmaterialtitle),
                getResources().getString(R.string.loadingmaterial), false);

        // The scroll position is captured before the new list replaces the adapter, so it can be
        // reapplied in onPostExecuteLoadDataTask.
        listState = lvTrailers.onSaveInstanceState();
    }

    @Override
    public void onCancelledLoadDataTask() {
        dismissProgressDialog();
        // The fragment has to be removed; otherwise the next startLoadTrailersTask would find it
        // by tag and start no new load.
        removeFragmentWithTag(TAG_LOAD_DATA_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteLoadDataTask(ArrayList<Trailer> trailerArrayList) {
        this.trailers = trailerArrayList;
        dismissProgressDialog();
        // Removing the fragment also means a later recreation will not show the progress dialog
        // again.
        removeFragmentWithTag(TAG_LOAD_DATA_TASK_FRAGMENT);
        setupTrailerList();

        // Puts the list back at the position saved in onPreExecuteLoadDataTask.
        lvTrailers.onRestoreInstanceState(listState);
    }

    private void setupTrailerList() {
        // A null result leaves any previous adapter and label untouched.
        if(this.trailers != null) {
            trailerAdapter = new TrailerAdapter(this, R.layout.row_trailer, trailers);
            // The observer keeps the empty label in step with filtering; for example, a query that
            // matches nothing brings the count to 0 and shows the label.
            trailerAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();

                    updateNoTrailersLabel();
                }
            });
            lvTrailers.setAdapter(trailerAdapter);

            // Called directly as well, because an empty result triggers no change notification
            // when the adapter is first set.
            updateNoTrailersLabel();
        }
    }

    /**
     * Does nothing until an adapter exists, so the label stays hidden while the first load is
     * running.
     */
    public void updateNoTrailersLabel(){
        if(trailerAdapter != null) {
            if(trailerAdapter.getCount() == 0) {
                tvNoTrailers.setVisibility(View.VISIBLE);
            } else {
                tvNoTrailers.setVisibility(View.GONE);
            }
        }
    }

}
