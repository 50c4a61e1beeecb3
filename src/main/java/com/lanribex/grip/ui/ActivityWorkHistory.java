/*
 * Shows the user's work history one day at a time. On every start it adds a headless
 * LoadWorkPeriodsTaskFragment; its callbacks group the returned periods by start day into a sorted
 * day list and a day-to-periods map, then choose which day to show. updateLayout then displays
 * that day and starts a LoadEventsTaskFragment, whose result fills the EventAdapter. The date
 * button opens a dialog listing the loaded days, and picking a different day runs updateLayout
 * again. Editing a note round-trips through ActivityEventNote and passes the changed event to
 * EventService.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.EventAdapter;
import com.lanribex.grip.adapters.OptionsItemAdapter;
import com.lanribex.grip.domain.DatePickerItem;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.WorkPeriod;
import com.lanribex.grip.service.EventService;
import com.lanribex.grip.taskfragments.LoadEventsTaskFragment;
import com.lanribex.grip.taskfragments.LoadWorkPeriodsTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.library.TBLibrary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ActivityWorkHistory extends SlideMenuBaseActivity implements LoadWorkPeriodsTaskFragment.LoadWorkPeriodsTaskCallbacks, LoadEventsTaskFragment.LoadEventsTaskCallbacks,
                                                                          EventAdapter.EventAdapterListener {

    /**
     * Distinguishes the note editor's result from other results in onActivityResult.
     */
    private final static int REQUEST_CODE_EDIT_NOTE = 73;

    /**
     * The tags let findFragmentByTag locate a task fragment that is already registered, so an
     * existing one is reused or replaced rather than duplicated.
     */
    private final static String TAG_LOAD_WORKPERIODS_TASK_FRAGMENT = "load_workperiods_task_fragment";
    private final static String TAG_LOAD_EVENTS_TASK_FRAGMENT = "load_events_task_fragment";

    private FrameLayout mDateButton;
    private ImageView mDateChevron;
    private ListView mLvWorkHistory;
    private ViewGroup mVgContent;
    private TextView mTvLoadPeriods;
    private TextView mTvSelectedDate;

    private ProgressBar mSpinnerLoadPeriods;
    private EventAdapter mEventAdapter;
    private AlertDialog mWorkDayPickerDialog;
    /**
     * Registered in onCreate via setupReceiver and unregistered in onDestroy, so the two calls
     * stay paired over the activity's life.
     */
    private BroadcastReceiver finishFromSlidemenuReceiver;

    private LoadWorkPeriodsTaskFragment mLoadWorkPeriodsTaskFragment;
    private LoadEventsTaskFragment mLoadEventsTaskFragment;

    /**
     * Used directly as a key into mWorkPeriods. GregorianCalendar.equals compares the exact
     * instant and calendar settings, so workPeriodsLoaded and the picker replace this field with
     * the very instance stored in mWorkPeriodDays; a calendar for the same day at another time
     * would find no list.
     */
    private GregorianCalendar mSelectedDate;
    /**
     * One entry per day, sorted ascending; each entry is the start date of the first period seen
     * for that day.
     */
    private LinkedList<GregorianCalendar> mWorkPeriodDays;
    /**
     * Keyed by the same calendar instances held in mWorkPeriodDays.
     */
    private Map<GregorianCalendar, List<WorkPeriod>> mWorkPeriods;
    /**
     * Event whose note is being edited, held across startActivityForResult; the null check in
     * onActivityResult covers the case where it was never set.
     */
    private Event mAddNoteEvent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_workhistory);

        initLayout();
        setupReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, but loadWorkPeriods adds nothing while a fragment with the tag is
        // still registered.
        loadWorkPeriods();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the instant is saved; after a restore, workPeriodsLoaded matches it to a loaded day
        // by year and day of year.
        if (mSelectedDate != null) {
            outState.putLong("selected_date",
                             mSelectedDate.getTimeInMillis());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A value of 0 means nothing was saved, so only positive values restore a selection.
        long selectedDate = savedInstanceState.getLong("selected_date", 0);

        if (selectedDate > 0) {
            mSelectedDate = new GregorianCalendar();
            mSelectedDate.setTimeInMillis(selectedDate);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(finishFromSlidemenuReceiver);

        // Dismissing here keeps the picker's window from outliving the activity.
        if (mWorkDayPickerDialog != null) {
            mWorkDayPickerDialog.dismiss();
            mWorkDayPickerDialog = null;
        }
    }

    private void initLayout() {

        HeaderView headerView = (HeaderView) findViewById(R.id.workhistory_header);
        headerView.setTitle(getResources().getString(R.string.work_history_title));
        headerView.enableLeftHeaderButton(true);

        //noinspection deprecation
        headerView.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu),
                                                getResources().getDrawable(R.drawable.icon_menu));
        headerView.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton headerButton) {
                toggle();
            }
        });

        mDateButton = (FrameLayout) findViewById(R.id.workhistory_btdate);
        mDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWorkDayPicker();
            }
        });

        // Pressed is added before enabled because StateListDrawable uses the first state that
        // matches, and a pressed button is also enabled. Pressed shows the app colour; any other
        // enabled state shows the background colour.
        StateListDrawable selectableItemBackground = new StateListDrawable();

        // All eight corner radii are zero and there is no inset, so the shape draws a plain
        // rectangle.
        float[] outerR = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
        RoundRectShape shape = new RoundRectShape(outerR, null, null);
        ShapeDrawable shapeDrawablePressed = new ShapeDrawable(shape);
        ShapeDrawable shapeDrawableFocused = new ShapeDrawable(shape);

        shapeDrawablePressed.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        //noinspection deprecation
        shapeDrawablePressed.getPaint().setColor(getResources().getColor(R.color.app_color));
        shapeDrawableFocused.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        //noinspection deprecation
        shapeDrawableFocused.getPaint().setColor(getResources()
                                                     .getColor(R.color.background));

        selectableItemBackground.addState(new int[]{android.R.attr.state_pressed},
                                          shapeDrawablePressed);
        selectableItemBackground.addState(new int[]{android.R.attr.state_enabled},
                                          shapeDrawableFocused);


        // View.setBackground exists only from API 16, so older levels use the deprecated setter.
        if (TBLibrary.getApiLevel() < 16)
            //noinspection deprecation
            mDateButton.setBackgroundDrawable(selectableItemBackground);
        else
            mDateButton.setBackground(selectableItemBackground);


        mDateChevron = (ImageView) findViewById(R.id.workhistory_ivchevron);

        mLvWorkHistory = (ListView) findViewById(R.id.workhistory_lvworkhistory);

        mVgContent = (ViewGroup) findViewById(R.id.workhistory_contentlayout);

        mTvLoadPeriods = (TextView) findViewById(R.id.workhistory_tvloadperiods);

        mTvSelectedDate = (TextView) findViewById(R.id.workhistory_tvdate);

        mSpinnerLoadPeriods = (ProgressBar) findViewById(R.id.workhistory_spinnerloadperiods);

        mEventAdapter = new EventAdapter(this);
        // Routes the adapter's edit-note presses to onEditNotePressed.
        mEventAdapter.setListener(this);

        mLvWorkHistory.setAdapter(mEventAdapter);

        LargeButton buttonBack = (LargeButton) findViewById(R.id.workhistory_btback);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void setupReceiver() {

        IntentFilter finishFromSlidemenuIF = new IntentFilter(
                "com.lanribex.grip.finishfromslidemenu");

        // Any broadcast with the slide-menu finish action closes this screen.
        finishFromSlidemenuReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        registerReceiver(finishFromSlidemenuReceiver, finishFromSlidemenuIF);
    }

    private void showWorkDayPicker() {

        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
                                                                 Locale.getDefault());

        ArrayList<OptionsItem> optionsList = new ArrayList<OptionsItem>();

        // Rows are built in the order of mWorkPeriodDays, so a row's position is also its index in
        // that list.
        for (GregorianCalendar workPeriodDate : mWorkPeriodDays)
            optionsList.add(new DatePickerItem(null,
                                               dateFormat.format(workPeriodDate.getTime()),
                                               workPeriodDate));

        final OptionsItemAdapter adapter = new OptionsItemAdapter(this, R.layout.row_optionsitem,
                                                                  optionsList);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.select_workday_title);

        dialogBuilder.setAdapter(adapter, new SingleDialogOnClickListener() {

            @Override
            public void onSingleClick(DialogInterface dialog, int position) {
                // Valid only because the rows mirror mWorkPeriodDays index for index.
                GregorianCalendar date = mWorkPeriodDays.get(position);

                // Choosing the day already shown does nothing, so its events are not loaded again.
                if (isSameDate(mSelectedDate, date)) {
                    return;
                }

                // The item's date is the same instance used as the key in mWorkPeriods, so the
                // lookup in updateLayout finds its list.
                mSelectedDate = ((DatePickerItem) adapter.getItem(position)).getDate();
                updateLayout();
            }
        });

        dialogBuilder.setNeutralButton(getResources().getString(R.string.cancel), null);

        // Kept so onDestroy can dismiss the dialog if it is still open.
        mWorkDayPickerDialog = dialogBuilder.show();
    }

    private void updateLayout() {

        // No days loaded means mSelectedDate is null, so this branch must run before anything
        // formats or looks up the selected date.
        if (mWorkPeriodDays == null || mWorkPeriodDays.size() == 0) {
            mVgContent.setVisibility(View.GONE);

            mTvLoadPeriods.setText(R.string.no_workperiods_available_message);
            mTvLoadPeriods.setVisibility(View.VISIBLE);
        } else {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
                                                                     Locale.getDefault());

            mTvSelectedDate.setText(dateFormat.format(mSelectedDate.getTime()));

            // Starts an events load for only the selected day's periods; the adapter is filled
            // later by onPostExecuteLoadEventsTask.
            loadEvents(mWorkPeriods.get(mSelectedDate));

            mVgContent.setVisibility(View.VISIBLE);
            mTvLoadPeriods.setText("");
            mTvLoadPeriods.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEditNotePressed(Event event) {
        mAddNoteEvent = event;
        Intent intent = new Intent(this, ActivityEventNote.class);
        // The current note goes to the editor under the same key that the result is read back
        // from.
        intent.putExtra(ActivityEventNote.INTENT_KEY_NOTE, event.getNote());
        startActivityForResult(intent, REQUEST_CODE_EDIT_NOTE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_EDIT_NOTE:
                if (resultCode == RESULT_OK) {
                    final String note = data.getStringExtra(ActivityEventNote.INTENT_KEY_NOTE);

                    // The result is ignored when the editor returned no note or no event was
                    // recorded before launching it.
                    if (note != null && mAddNoteEvent != null) {
                        mAddNoteEvent.setNote(note);
                        // The changed event is passed to EventService, and the list is redrawn so
                        // its row shows the new note.
                        EventService.handleEvent(this, mAddNoteEvent);
                        mEventAdapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Compares only year and day of year, ignoring time; two calendars at 08:00 and 17:30 on the
     * same day give true.
     */
    private static boolean isSameDate(GregorianCalendar first, GregorianCalendar second) {
        return (first.get(GregorianCalendar.YEAR) == second.get(GregorianCalendar.YEAR) && first.get(GregorianCalendar.DAY_OF_YEAR) == second.get(
                GregorianCalendar.DAY_OF_YEAR));
    }

    /**
     * True only for a strictly earlier day; the same day gives false. Year is checked first, so
     * day 300 of one year is before day 5 of the next year.
     */
    private static boolean isBeforeDate(GregorianCalendar first, GregorianCalendar second) {
        if (first.get(GregorianCalendar.YEAR) < second.get(GregorianCalendar.YEAR)) {
            return true;
        } else if (first.get(GregorianCalendar.YEAR) == second.get(GregorianCalendar.YEAR) && first.get(GregorianCalendar.DAY_OF_YEAR) < second.get(
                GregorianCalendar.DAY_OF_YEAR)) {
            return true;
        }

        return false;
    }

    /**
     * Rebuilds both collections by insertion: each period's start date is placed before the first
     * later day, or added to the list of a matching day, or appended at the end.
     */
    private void workPeriodsLoaded(List<WorkPeriod> workPeriods) {

        // Fresh collections each time, so days from an earlier load never remain.
        mWorkPeriodDays = new LinkedList<GregorianCalendar>();
        mWorkPeriods = new HashMap<GregorianCalendar, List<WorkPeriod>>();

        if (workPeriods != null && workPeriods.size() > 0) {
            // Tracks whether the previously selected day exists in the new data.
            boolean foundCarry = false;

            // Group the work periods per day, keeping the days sorted ascending
            for (WorkPeriod workPeriod : workPeriods) {

                GregorianCalendar workPeriodDate = workPeriod.getStartDate();

                boolean found = false;
                int insertIndex = 0;

                // The scan stops at the first stored day that is later than or equal to the
                // period's day, which keeps the list sorted.
                for (; insertIndex < mWorkPeriodDays.size(); insertIndex++) {
                    GregorianCalendar mWorkDayDate = mWorkPeriodDays.get(insertIndex);

                    if (isBeforeDate(workPeriodDate, mWorkDayDate)) {
                        mWorkPeriodDays.add(insertIndex, workPeriodDate);

                        List<WorkPeriod> workPeriodsDay = new LinkedList<WorkPeriod>();
                        workPeriodsDay.add(workPeriod);
                        mWorkPeriods.put(workPeriodDate, workPeriodsDay);

                        found = true;

                        // Swaps the saved selection for the stored instance so later map lookups
                        // match.
                        if (mSelectedDate != null && isSameDate(mSelectedDate, workPeriodDate)) {
                            mSelectedDate = workPeriodDate;
                            foundCarry = true;
                        }

                        break;
                    } else if (isSameDate(workPeriodDate, mWorkDayDate)) {
                        List<WorkPeriod> workPeriodsDay = mWorkPeriods.get(mWorkDayDate);
                        workPeriodsDay.add(workPeriod);

                        found = true;

                        break;
                    }
                }

                // No stored day was later or equal, so this day is the latest so far and goes at
                // the end.
                if (!found) {

                    mWorkPeriodDays.add(workPeriodDate);

                    List<WorkPeriod> workPeriodsDay = new LinkedList<WorkPeriod>();
                    workPeriodsDay.add(workPeriod);
                    mWorkPeriods.put(workPeriodDate, workPeriodsDay);

                    if (mSelectedDate != null && isSameDate(mSelectedDate, workPeriodDate)) {
                        mSelectedDate = workPeriodDate;
                        foundCarry = true;
                    }
                }
            }

            // If the old selection has no periods, or there was none, the latest day is shown.
            if (!foundCarry) {
                mSelectedDate = mWorkPeriodDays.getLast();
            }
        } else {
            // No periods: the selection is cleared and updateLayout shows the empty message.
            mSelectedDate = null;
        }

        updateLayout();
    }

    private void loadWorkPeriods() {

        // No task fragment is added once the activity is finishing.
        if (isFinishing())
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        mLoadWorkPeriodsTaskFragment = (LoadWorkPeriodsTaskFragment) fragmentManager.findFragmentByTag(
                TAG_LOAD_WORKPERIODS_TASK_FRAGMENT);

        // A fragment still registered under the tag is left alone, so a second load is not
        // started.
        if (mLoadWorkPeriodsTaskFragment == null) {
            mLoadWorkPeriodsTaskFragment = LoadWorkPeriodsTaskFragment.newInstance();
            // commitAllowingStateLoss lets the transaction go through even after the state has
            // been saved, where commit() would throw.
            fragmentManager.beginTransaction().add(mLoadWorkPeriodsTaskFragment,
                                                   TAG_LOAD_WORKPERIODS_TASK_FRAGMENT).commitAllowingStateLoss();
        }
    }

    @Override
    public void onPreExecuteLoadWorkPeriodsTask() {

        // Hides the content and shows the spinner and loading text while periods load.
        mVgContent.setVisibility(View.GONE);

        mSpinnerLoadPeriods.setVisibility(View.VISIBLE);
        mTvLoadPeriods.setText(R.string.loading_workperiods_message);
        mTvLoadPeriods.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancelledLoadWorkPeriodsTask() {

        // Removing the fragment frees the tag, so the next onStart's loadWorkPeriods adds a new
        // one and loads again.
        removeFragmentWithTag(TAG_LOAD_WORKPERIODS_TASK_FRAGMENT);

        mSpinnerLoadPeriods.setVisibility(View.GONE);
        mTvLoadPeriods.setText("");
        mTvLoadPeriods.setVisibility(View.GONE);

        // A cancelled load is handled like an empty result, so the no-periods message appears.
        workPeriodsLoaded(null);
    }

    @Override
    public void onPostExecuteLoadWorkPeriodsTask(List<WorkPeriod> workPeriods) {

        removeFragmentWithTag(TAG_LOAD_WORKPERIODS_TASK_FRAGMENT);

        mSpinnerLoadPeriods.setVisibility(View.GONE);
        mTvLoadPeriods.setText("");
        mTvLoadPeriods.setVisibility(View.GONE);

        workPeriodsLoaded(workPeriods);
    }

    private void loadEvents(List<WorkPeriod> workPeriods) {

        if (isFinishing())
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The last loaded day's fragment may still be present when a new day is picked.
        mLoadEventsTaskFragment = (LoadEventsTaskFragment) fragmentManager.findFragmentByTag(
                TAG_LOAD_EVENTS_TASK_FRAGMENT);

        // An earlier events task fragment that is still attached is removed, so the load for the
        // given periods always starts.
        if (mLoadEventsTaskFragment != null) {
            fragmentManager.beginTransaction().remove(mLoadEventsTaskFragment).commitAllowingStateLoss();
        }
        mLoadEventsTaskFragment = LoadEventsTaskFragment.newInstance(workPeriods);
        fragmentManager.beginTransaction().add(mLoadEventsTaskFragment,
                                               TAG_LOAD_EVENTS_TASK_FRAGMENT).commitAllowingStateLoss();
    }

    @Override
    public void onPreExecuteLoadEventsTask() {

        // Clears the list while loading, so the previous day's events are not shown under the new
        // date.
        mEventAdapter.setWorkPeriods(new ArrayList<WorkPeriod>());
    }

    @Override
    public void onCancelledLoadEventsTask() {

        // Frees the tag; the list stays empty after the clear in onPreExecuteLoadEventsTask.
        removeFragmentWithTag(TAG_LOAD_EVENTS_TASK_FRAGMENT);
    }

    @Override
    public void onPostExecuteLoadEventsTask(List<WorkPeriod> workPeriods) {

        removeFragmentWithTag(TAG_LOAD_EVENTS_TASK_FRAGMENT);

        // Fills the list with the selected day's loaded periods.
        mEventAdapter.setWorkPeriods(workPeriods);
    }
}
