package com.lanribex.grip.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanribex.grip.DateTimeUtils;
import com.lanribex.grip.R;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.models.WorkPeriod;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This is an adapter class for filling a ListView with event items.
 *
 */
public class EventAdapter extends BaseAdapter
{

    private List<WorkPeriod>  mWorkPeriods;
    private LayoutInflater    mInflater;
    private long              mWorkDuration;
    private long              mBreakDuration;
    private long              mLoadDuration;
    private long              mUnloadDuration;
    private WeakReference<EventAdapterListener> mEventAdapterListenerWeakReference;


    /**
     * Class constructor.
     *
     * @param context the context which this adapter is part of.
     */
    public EventAdapter(Context context)
    {
        super();
        mWorkPeriods = new LinkedList<>();
        mInflater = LayoutInflater.from(context);
        mEventAdapterListenerWeakReference = new WeakReference<>(null);
    }



    /**
     * Fill this adapter with work periods.
     *
     * @param workPeriods work periods.
     */
    public void setWorkPeriods(List<WorkPeriod> workPeriods)
    {
        // The list is kept, not copied, and the totals are recomputed only here. Changing the list
        // afterwards without calling this again leaves the details row stale. The list must not be
        // null.
        mWorkPeriods = workPeriods;

        long totalDuration = 0;
        mWorkDuration = 0;
        mBreakDuration = 0;
        mLoadDuration = 0;
        mUnloadDuration = 0;

        for (WorkPeriod workPeriod : mWorkPeriods)
        {
            // Period durations are summed whole, while events are only tallied by type; types
            // other than rest, loading and unloading are not counted.
            totalDuration += workPeriod.getDurationMillis();

            // Tally event durations
            for (Event event : workPeriod.getEvents())
            {
                switch (event.getType())
                {
                    case rest:
                        mBreakDuration += event.getDurationMillis();
                        break;
                    case loading:
                        mLoadDuration += event.getDurationMillis();
                        break;
                    case unloading:
                        mUnloadDuration += event.getDurationMillis();
                        break;
                    default:
                        break;
                }
            }
        }

        // Only rest time is subtracted, so loading and unloading count as work. For example, an 8
        // h period with 30 min rest and 1 h loading gives 7 h 30 work, 30 min break and 1 h load.
        mWorkDuration = totalDuration - mBreakDuration;

        notifyDataSetChanged();
    }



    /**
     * Set the listenerWeakReference for interaction with this adapter.
     *
     * @param listener listener to set.
     */
    public void setListener(EventAdapterListener listener)
    {
        // Only a weak reference is kept; once a listener with no other strong reference is
        // collected, note clicks are ignored.
        mEventAdapterListenerWeakReference = new WeakReference<>(listener);
    }



    @Override
    public int getCount()
    {
        int count = 0;
        // Duration + start/stop time + events
        for (WorkPeriod workPeriod : mWorkPeriods)
        {
            count++;   // Start of period
            if (workPeriod.getEndDate() != null)
            {
                count++; // End of period (optional for last entry)
            }
            count += workPeriod.getEvents().size();
        }
        // There is one details row plus, per period, a start row, one row per event, and an end
        // row when the end date is set. For example, a period with 3 events and an end date
        // followed by one with 2 events and no end gives 1 + 5 + 3 = 9 rows. getItem, getItemId
        // and both positionContains methods walk the same order and must stay in step with this
        // count.
        return count + 1;   // Add the work period details row
    }



    /**
     * Return the object at the given position.
     *
     * @param position position of the desired object.
     * @return the object at the given position or {@code null} if the position is
     * out of bounds.
     */
    @Override
    public Object getItem(int position)
    {
        // Positions map in this order: 0 is the details row (null), then per period its start
        // date, its events and its end date. With the example above, 1 is the first start, 2 to 4
        // its events, 5 its end, 6 the second start, and 7 and 8 its events. Negative or
        // past-the-end positions return null.
        int index = position;

        if (index > 0)
        {
            index--;    // Skip the work period details row
            for (WorkPeriod workPeriod : mWorkPeriods)
            {
                if (index == 0)
                {
                    return workPeriod.getStartDate();
                }
                index--;

                if (index < workPeriod.getEvents().size())
                {
                    return workPeriod.getEvents().get(index);
                }
                index -= workPeriod.getEvents().size();


                if (workPeriod.getEndDate() != null)
                {
                    if (index == 0)
                    {
                        return workPeriod.getEndDate();
                    }
                    index--;
                }
            }
        }
        return null;
    }


    /**
     * Returns true if the given position contains information about
     * the ending date of a work period.
     * @param position position to check.
     * @return true or false.
     */
    private boolean positionContainsEndDate(int position)
    {
        // This walks rows in the same order as getItem and is true only for a period's end-date
        // row.
        if (position > 0)
        {
            int index = position;
            index--;    // Skip the work period details row
            for (WorkPeriod workPeriod : mWorkPeriods)
            {
                if (index == 0)
                {
                    return false;
                }
                index--;

                if (index < workPeriod.getEvents().size())
                {
                    return false;
                }
                index -= workPeriod.getEvents().size();

                if (workPeriod.getEndDate() != null)
                {
                    if (index == 0)
                    {
                        return true;
                    }
                    index--;
                }
            }
        }
        return false;
    }


    /**
     * Returns true if the given position contains information about
     * the starting date of a work period.
     * @param position position to check.
     * @return true or false.
     */
    private boolean positionContainsStartDate(int position)
    {
        // This is true only for a period's start row; the details row and out-of-range positions
        // give false.
        if (position > 0)
        {
            int index = position;
            index--;    // Skip the work period details row
            for (WorkPeriod workPeriod : mWorkPeriods)
            {
                if (index == 0)
                {
                    return true;
                }
                index--;

                if (index < workPeriod.getEvents().size())
                {
                    return false;
                }
                index -= workPeriod.getEvents().size();

                if (workPeriod.getEndDate() != null)
                {
                    if (index == 0)
                    {
                        return false;
                    }
                    index--;
                }
            }
        }
        return false;
    }


    @Override
    public long getItemId(int position)
    {
        int index = position;

        if (index > 0)
        {
            index--;    // Skip the work period details row
            for (WorkPeriod workPeriod : mWorkPeriods)
            {
                if (index == 0)
                {
                    // Start and end rows both return the period id, so they share an id; event
                    // rows return the event id and the details row returns 0.
                    return workPeriod.getPeriodId();
                }
                index--;

                if (index < workPeriod.getEvents().size())
                {
                    return workPeriod.getEvents().get(index).getEventId();
                }
                index -= workPeriod.getEvents().size();


                if (workPeriod.getEndDate() != null)
                {
                    if (index == 0)
                    {
                        return workPeriod.getPeriodId();
                    }
                    index--;
                }
            }
        }
        return 0;
    }



    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = null;

        if (position == 0)
        {
            // Inflate a work period details view
            view = mInflater.inflate(R.layout.row_workperiod_details, parent, false);

            TextView workDurationLabel = (TextView) view.findViewById(R.id.row_workperiod_details_work_duration_label);
            TextView breakDurationLabel = (TextView) view.findViewById(R.id.row_workperiod_details_break_duration_label);
            TextView loadDurationLabel = (TextView) view.findViewById(R.id.row_workperiod_details_load_duration_label);
            TextView unloadDurationLabel = (TextView) view.findViewById(R.id.row_workperiod_details_unload_duration_label);

            // Zero totals show a dash instead of a formatted duration.
            workDurationLabel.setText(mWorkDuration > 0 ? DateTimeUtils.getStringFromDuration(mWorkDuration) : "-");
            breakDurationLabel.setText(mBreakDuration > 0 ? DateTimeUtils.getStringFromDuration(mBreakDuration) : "-");
            loadDurationLabel.setText(mLoadDuration > 0 ? DateTimeUtils.getStringFromDuration(mLoadDuration) : "-");
            unloadDurationLabel.setText(mUnloadDuration > 0 ? DateTimeUtils.getStringFromDuration(mUnloadDuration) : "-");
        }
        else
        {
            // Inflate an event view
            view = mInflater.inflate(R.layout.row_event, parent, false);

            // Both formats follow the default locale and are created anew for each row.
            DateFormat descriptionDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            DateFormat crossoverDateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
            View topIndicator = (View) view.findViewById(R.id.eventrow_indicator_top);
            View bottomIndicator = (View) view.findViewById(R.id.eventrow_indicator_bottom);
            TextView title = (TextView) view.findViewById(R.id.eventrow_titlelabel);
            TextView details = (TextView) view.findViewById(R.id.eventrow_timelabel);
            TextView description = (TextView) view.findViewById(R.id.eventrow_descriptionlabel);
            ImageView indicator = (ImageView) view.findViewById(R.id.eventrow_indicator_image);
            ImageView noteIcon = (ImageView) view.findViewById(R.id.eventrow_noteicon);
            View centerIndicator = (View) view.findViewById(R.id.eventrow_indicator_center);

            Object object = getItem(position);
            if (object instanceof GregorianCalendar)
            {
                final GregorianCalendar date = (GregorianCalendar) object;

                centerIndicator.setBackgroundResource(R.drawable.eventrow_indicator_highlight);
                // Start and end rows are both GregorianCalendar items, so only the position tells
                // which one this is.
                if (positionContainsStartDate(position))
                {
                    // Work period start date and time
                    topIndicator.setVisibility(View.INVISIBLE);
                    bottomIndicator.setVisibility(View.VISIBLE);

                    title.setText(R.string.workhistory_start_workperiod_label);

                    // Show the day as well when it differs from the first work period's starting day
                    String dateString = null;
                    // A date on the first period's start day shows only the time; any other day
                    // also shows the day and month.
                    if (mWorkPeriods.size() > 0 && !sameDay(mWorkPeriods.get(0).getStartDate(), date))
                    {
                        dateString = crossoverDateFormat.format(date.getTime());
                    }
                    else
                    {
                        dateString = descriptionDateFormat.format(date.getTime());
                    }

                    details.setText(dateString);
                    description.setText("");
                    noteIcon.setVisibility(View.GONE);
                    noteIcon.setOnClickListener(null);
                    indicator.setImageResource(R.drawable.ic_start_period);
                }
                else
                {
                    // Work period stop date and time
                    topIndicator.setVisibility(View.VISIBLE);
                    bottomIndicator.setVisibility(View.INVISIBLE);

                    title.setText(R.string.workhistory_stop_workperiod_label);

                    String dateString = null;

                    // Show the day as well when it differs from the first work period's starting day
                    if (mWorkPeriods.size() > 0 && !sameDay(mWorkPeriods.get(0).getStartDate(), date))
                    {
                        dateString = crossoverDateFormat.format(date.getTime());
                    }
                    else
                    {
                        dateString = descriptionDateFormat.format(date.getTime());
                    }
                    details.setText(dateString);
                    description.setText("");
                    noteIcon.setVisibility(View.GONE);
                    noteIcon.setOnClickListener(null);
                    indicator.setImageResource(R.drawable.ic_stop_period);
                }
            }
            else if (object instanceof Event)
            {
                final Event event = (Event) object;
                centerIndicator.setBackgroundResource(R.drawable.eventrow_indicator_background);
                topIndicator.setVisibility(View.VISIBLE);
                bottomIndicator.setVisibility(View.VISIBLE);

                switch (event.getType())
                {
                    case rest:
                        title.setText(R.string.workhistory_event_title_pause);
                        indicator.setImageResource(R.drawable.icon_rest_history);
                        break;
                    case loading:
                        title.setText(R.string.workhistory_event_title_load);
                        indicator.setImageResource(R.drawable.icon_load_history);
                        break;
                    case unloading:
                        title.setText(R.string.workhistory_event_title_unload);
                        indicator.setImageResource(R.drawable.icon_unload_history);
                        break;
                    case registerVehicle:
                        title.setText(R.string.workhistory_event_title_register_vehicle);
                        indicator.setImageResource(R.drawable.ic_truck_add_license);
                        break;
                    case unregisterVehicle:
                        title.setText(R.string.workhistory_event_title_unregister_vehicle);
                        indicator.setImageResource(R.drawable.ic_truck_remove_license);
                        break;
                    case startMoving:
                        title.setText(R.string.workhistory_event_title_start_driving);
                        indicator.setImageResource(R.drawable.ic_truck_start);
                        break;
                    case stopMoving:
                        title.setText(R.string.workhistory_event_title_stop_driving);
                        indicator.setImageResource(R.drawable.ic_truck_stop);
                        break;
                }
                description.setText(event.getDetails());

                // If this event does not have a note attached to it (it's empty),
                // show an 'add note' icon, otherwise show an 'edit note' icon.
                if (TextUtils.isEmpty(event.getNote())) {
                    noteIcon.setImageResource(R.drawable.ic_add_note_light);
                } else {
                    noteIcon.setImageResource(R.drawable.ic_add_note_dark);
                }
                noteIcon.setVisibility(View.VISIBLE);
                noteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Notify the listener when the 'add note' icon is pressed
                        EventAdapterListener listener = null;
                        // The adapter holds the listener only weakly, so the caller must keep its
                        // own reference. Reading it once into a local keeps it from being cleared
                        // between the null check and the call.
                        listener = mEventAdapterListenerWeakReference.get(); // Secure listener from GC
                        if (listener != null) {
                            listener.onEditNotePressed(event);
                        }
                    }
                });

                String startDateString = null;

                if (mWorkPeriods.size() > 0 && !sameDay(mWorkPeriods.get(0).getStartDate(), event.getStartDate()))
                {
                    startDateString = crossoverDateFormat.format(event.getStartDate().getTime());
                }
                else
                {
                    startDateString = descriptionDateFormat.format(event.getStartDate().getTime());
                }

                // The end time is always formatted as time only, even when the event ends on
                // another day; only the start uses the day-and-month format.
                if (event.getEndDate() != null)
                {
                    // display start and stop date, along with the event's duration
                    String text = details.getContext().getString(R.string.workhistory_event_start_label) + " " +
                            startDateString + " " +
                            details.getContext().getString(R.string.workperiod_event_stop_label) + " " +
                            descriptionDateFormat.format(event.getEndDate().getTime()) +
                            " (" + DateTimeUtils.getStringFromDuration(event.getDurationMillis()) + ")";
                    details.setText(text);
                }
                else
                {
                    details.setText(startDateString);
                }
            }
        }
        return view;
    }



    /**
     * Checks if the two given gregorian calendar objects represent the same day.
     *
     * @param cal1 the first calendar object to check.
     * @param cal2 the second calendar object to check.
     * @return {@code true} if the two given objects represent the same day, {@code false} otherwise.
     */
    private boolean sameDay(GregorianCalendar cal1, GregorianCalendar cal2)
    {
        // Both instants are moved into default-zone calendars, so the days compared are local days
        // whatever zone the given calendars carry. Neither argument may be null.
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.setTime(cal1.getTime());
        calendar2.setTime(cal2.getTime());

        if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
            calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR))
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Listener interface for interaction with this adapter.
     */
    public interface EventAdapterListener {

        /**
         * This callback is fired when the user presses the 'edit note' button.
         * @param event the event the note will be attached to.
         */
        void onEditNotePressed(Event event);
    }
}
