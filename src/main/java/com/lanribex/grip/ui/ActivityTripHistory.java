/*
 * Shows finished trips grouped by calendar day, one day at a time, with a button that picks among
 * the days that have trips. On start it adds a task fragment under a fixed tag, unless one already
 * exists, and that fragment reports back through the three LoadDataTask callbacks. The results go
 * to tripHistoryLoaded, which sorts the trips into an ascending list of days plus a map from each
 * day to its trips. It then calls updateLayout, which shows the selected day's trips or a "no
 * history" message. The selected day is saved as milliseconds across recreation, and a broadcast
 * from the slide menu finishes the screen.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.OptionsItemAdapter;
import com.lanribex.grip.adapters.TripResultAdapter;
import com.lanribex.grip.domain.DatePickerItem;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.grip.domain.TripResult;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.taskfragments.LoadTripHistoryTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.library.TBLibrary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The LoadDataTaskCallbacks methods are how the task fragment moves this screen between its
 * loading, cancelled and loaded states.
 */
public class ActivityTripHistory extends SlideMenuBaseActivity implements LoadTripHistoryTaskFragment.LoadDataTaskCallbacks {
	private TripResultAdapter triphistoryAdapter;
	private AlertDialog mDayPickerDialog;
	private BroadcastReceiver finishFromSlidemenuReceiver;
	private ViewGroup mVgContent;
	private TextView mTvLoadTripHistory;
	private TextView mTvSelectedDate;
	private ProgressBar mSpinnerLoadTripHistory;
	/**
	 * Distinct days in ascending order, each held as the finish-date calendar of the first trip
	 * seen on that day; null until the first load completes.
	 */
	private LinkedList<GregorianCalendar> mTripResultDays;
	private GregorianCalendar mSelectedDate;
	/**
	 * Keyed by the very calendar objects held in mTripResultDays, so a lookup only succeeds with
	 * one of those objects or an equal instant, not with any time on the same day.
	 */
	private Map<GregorianCalendar, List<TripResult>> mTripResults;
	
	private FrameLayout mDateButton;
	private ImageView mDateChevron;
	
	/**
	 * Lets loadTripHistory find a task fragment that is already running, so a recreated screen
	 * does not start a second load.
	 */
	private static final String TAG_LOAD_TRIPHISTORY_TASK_FRAGMENT = "load_triphistory_task_fragment";
	
	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_triphistory );
		initLayout();
		setupReceiver();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so coming back to this screen reloads the history once the previous
		// task fragment has been removed.
		loadTripHistory();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish( false );

		// Keep the virtual keyboard hidden and pan the window instead of resizing it
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
	}
	
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		
		// Nothing is stored when no day is selected; the restore side reads the missing key as 0.
		if ( this.mSelectedDate != null ) {
			outState.putLong( "selected_date", this.mSelectedDate.getTimeInMillis() );
		}
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
		
		// A value of 0 means nothing was saved; a restored date is only a time and is swapped for
		// the matching day key in tripHistoryLoaded.
		long selectedDateMillis = savedInstanceState.getLong( "selected_date", 0 );
		if ( selectedDateMillis > 0 ) {
			this.mSelectedDate = new GregorianCalendar();
			this.mSelectedDate.setTimeInMillis( selectedDateMillis );
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in setupReceiver, made in onCreate.
		unregisterReceiver( this.finishFromSlidemenuReceiver );
		
		// Dismissing an open picker here keeps its window from outliving the screen.
		if ( this.mDayPickerDialog != null ) {
			this.mDayPickerDialog.dismiss();
			this.mDayPickerDialog = null;
		}
		
		super.onDestroy();
	}
	
	private void initLayout() {
		final HeaderView header = (HeaderView)findViewById( R.id.triphistory_header );
		header.setTitle( getResources().getString( R.string.trip_history_title ) );
		header.enableLeftHeaderButton( true );
		header.setLeftHeaderButtonDrawables( ContextCompat.getDrawable(this, R.drawable.icon_menu), ContextCompat.getDrawable(this, R.drawable.icon_menu) );
		header.setOnLeftHeaderButtonClickListener( new HeaderView.HeaderButtonClickListener() {
			@Override
			public void onHeaderButtonClicked( final HeaderButton eClickedButton ) {
				toggle();
			}
		} );
		
		mDateButton = (FrameLayout)findViewById( R.id.triphistory_btdate );
		mDateButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				showDayPicker();
			}
		} );
		
		StateListDrawable bgDrawable = new StateListDrawable();
		// All eight radii are zero, so both state shapes have square corners.
		float outerRadii[] = new float[] {
				0, 0,
				0, 0,
				0, 0,
				0, 0 
		};
		RoundRectShape roundRectShape = new RoundRectShape( outerRadii, null, null );

		ShapeDrawable pressedShapeDrawable = new ShapeDrawable( roundRectShape );
		pressedShapeDrawable.getPaint().setStyle( Paint.Style.FILL_AND_STROKE );
		pressedShapeDrawable.getPaint().setColor( ContextCompat.getColor( this, R.color.app_color ) );

		ShapeDrawable defaultShapeDrawable = new ShapeDrawable( roundRectShape );
		defaultShapeDrawable.getPaint().setStyle( Paint.Style.FILL_AND_STROKE );
		defaultShapeDrawable.getPaint().setColor( ContextCompat.getColor( this, R.color.background ) );

		// StateListDrawable uses the first state that matches; pressed must come before enabled,
		// because an enabled button also matches while pressed.
		bgDrawable.addState( new int[] { android.R.attr.state_pressed }, pressedShapeDrawable );
		bgDrawable.addState( new int[] { android.R.attr.state_enabled }, defaultShapeDrawable );
		
		// setBackground only exists from API 16, so older devices use the deprecated setter.
		if ( TBLibrary.getApiLevel() < 16 ) {
			mDateButton.setBackgroundDrawable( bgDrawable );
		} else {
			mDateButton.setBackground( bgDrawable );
		}
		
		mDateChevron = (ImageView)findViewById( R.id.triphistory_ivchevron );
		
		final ListView lvTripResults = (ListView)findViewById( R.id.triphistory_lvtriphistory );
		this.mVgContent = (ViewGroup)findViewById( R.id.triphistory_contentlayout );
		this.mTvLoadTripHistory = (TextView)findViewById( R.id.triphistory_tvloadtrips );
		this.mTvSelectedDate = (TextView)findViewById( R.id.triphistory_tvdate );
		this.mSpinnerLoadTripHistory = (ProgressBar)findViewById( R.id.triphistory_spinnerloadtrips );
		lvTripResults.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( final AdapterView< ? > parent, final View view, final int position, final long id ) {
				// Row 0 never opens details; only later rows are cast to TripResult and passed to
				// the details screen as the "tripresult" extra.
				if ( position > 0 ) {
					final TripResult tripResult = (TripResult) parent.getItemAtPosition( position );

					final Intent triphistoryintent = new Intent( ActivityTripHistory.this, ActivityTripResultDetails.class );
					triphistoryintent.putExtra( "tripresult", tripResult );
					startActivity( triphistoryintent );
				}
			}
		} );
		
		this.triphistoryAdapter = new TripResultAdapter( this );
		lvTripResults.setAdapter( this.triphistoryAdapter );
		
		final LargeButton btBack = (LargeButton)findViewById( R.id.triphistory_btback );
		btBack.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( final View v ) {
				onBackPressed();
			}
		} );
	}
	
	private void setupReceiver() {
		final IntentFilter finishfroslidemenufilter = new IntentFilter( "com.lanribex.grip.finishfromslidemenu" );
		// Any broadcast with this action closes the screen, whatever its extras.
		this.finishFromSlidemenuReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive( final Context context, Intent intent ) {
				ActivityTripHistory.this.finish();
			}
		};
		registerReceiver( this.finishFromSlidemenuReceiver, finishfroslidemenufilter );
	}

	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
	}
	
	/**
	 * Compares only year and day of year, so two trips at different times on the same day count as
	 * the same date.
	 */
	private static boolean isSameDate( GregorianCalendar DateA, GregorianCalendar DateB ) {
		return ( DateA.get( Calendar.YEAR ) == DateB.get( Calendar.YEAR ) ) && ( DateA.get( Calendar.DAY_OF_YEAR ) == DateB.get( Calendar.DAY_OF_YEAR ) );
	}
	
	/**
	 * Strictly earlier by day: year 5 day 300 is before year 6 day 2 through the year test, and
	 * the same day is never before itself.
	 */
	private static boolean isBeforeDate( GregorianCalendar DateA, GregorianCalendar DateB ) {
		return ( DateA.get( Calendar.YEAR ) < DateB.get( Calendar.YEAR ) ) || ( ( DateA.get( Calendar.YEAR ) == DateB.get( Calendar.YEAR ) ) && ( DateA.get( Calendar.DAY_OF_YEAR ) < DateB.get( Calendar.DAY_OF_YEAR ) ) );
	}
	
	/**
	 * Builds the sorted days by insertion. For trips finishing on days 3, 1 and 3, the first
	 * appends [3], the second goes in front of 3 giving [1, 3], and the third skips 1 and joins
	 * day 3's list. A kept selection is swapped for the key object of its day, or falls back to
	 * the latest day.
	 */
	private void tripHistoryLoaded( List<TripResult> tripResults ) {
		boolean bFound = false;
		
		this.mTripResultDays = new LinkedList<GregorianCalendar>();
		this.mTripResults = new HashMap<GregorianCalendar, List<TripResult>>();
		if ( ( tripResults != null ) && ( tripResults.size() > 0 ) ) {
			for ( TripResult tripResult : tripResults ) {
				GregorianCalendar tripResultDate = tripResult.getFinishDate();
				
				boolean bDateExists = false;
				for ( int iDayIndex = 0; iDayIndex < mTripResultDays.size(); iDayIndex++ ) {
					GregorianCalendar day = this.mTripResultDays.get( iDayIndex );
					
					if ( isBeforeDate( tripResultDate, day ) ) {
						this.mTripResultDays.add( iDayIndex, tripResultDate );
						List<TripResult> tripResultsList = new LinkedList<TripResult>();
						tripResultsList.add( tripResult );
						this.mTripResults.put( tripResultDate, tripResultsList );
						bDateExists = true;
						
						// Only a newly inserted day is checked against the selection; a day that
						// is already present was checked when it was first inserted.
						if ( ( this.mSelectedDate != null ) && isSameDate( this.mSelectedDate, tripResultDate ) ) {
							bFound = true;
							this.mSelectedDate = tripResultDate;
						}
						break;
					} else if ( isSameDate( tripResultDate, day ) ) {
						List<TripResult> tripResultsList = this.mTripResults.get( day );
						tripResultsList.add( tripResult );
						bDateExists = true;
						break;
					}
				}
				
				if ( !bDateExists ) {
					this.mTripResultDays.add( tripResultDate );
					List<TripResult> tripResultsList = new LinkedList<TripResult>();
					tripResultsList.add( tripResult );
					this.mTripResults.put( tripResultDate, tripResultsList );
					if ( ( this.mSelectedDate != null ) && isSameDate( this.mSelectedDate, tripResultDate ) ) {
						bFound = true;
						this.mSelectedDate = tripResultDate;
					}
				}
			}
			
			if ( !bFound ) {
				// With no match, or with nothing selected, the last entry, which is the latest
				// day, becomes the selection.
				this.mSelectedDate = this.mTripResultDays.getLast();
			}
		} else {
			// Null or empty input, including a cancelled load, clears the selection so
			// updateLayout shows the empty message.
			this.mSelectedDate = null;
		}
		
		updateLayout();
	}
	
	private void loadTripHistory() {
		if ( !isFinishing() ) {
			final FragmentManager fm = getSupportFragmentManager();
			LoadTripHistoryTaskFragment loadTripHistoryTaskFragment = (LoadTripHistoryTaskFragment)fm.findFragmentByTag( TAG_LOAD_TRIPHISTORY_TASK_FRAGMENT );
			if ( loadTripHistoryTaskFragment == null ) {
				loadTripHistoryTaskFragment = LoadTripHistoryTaskFragment.newInstance();
				// commitAllowingStateLoss avoids the exception a plain commit throws after state
				// has been saved; a fragment added at that point may be lost.
				fm.beginTransaction().add( loadTripHistoryTaskFragment, TAG_LOAD_TRIPHISTORY_TASK_FRAGMENT ).commitAllowingStateLoss();
			}
		}
	}

	@Override
	public void onPreExecuteLoadDataTask() {
		// Hides the day's list and shows the spinner with a loading text until a post-execute or
		// cancel callback arrives.
		this.mVgContent.setVisibility( View.GONE );
		this.mSpinnerLoadTripHistory.setVisibility( View.VISIBLE );
		this.mTvLoadTripHistory.setText( R.string.loading_triphistory_message );
		this.mTvLoadTripHistory.setVisibility( View.VISIBLE );
	}
	
	@Override
	public void onCancelledLoadDataTask() {
		// Removing the finished task fragment lets the next loadTripHistory add a fresh one and
		// load again.
		removeFragmentWithTag( TAG_LOAD_TRIPHISTORY_TASK_FRAGMENT );
		
		this.mSpinnerLoadTripHistory.setVisibility( View.GONE );
		// Clears only the loading text here; tripHistoryLoaded then sets the final content or the
		// "no history" message.
		this.mTvLoadTripHistory.setText( "" );
		this.mTvLoadTripHistory.setVisibility( View.GONE );

		tripHistoryLoaded( null );
	}
	
	@Override
	public void onPostExecuteLoadDataTask( ArrayList<TripResult> tripResults ) {
		removeFragmentWithTag( TAG_LOAD_TRIPHISTORY_TASK_FRAGMENT );
		
		this.mSpinnerLoadTripHistory.setVisibility( View.GONE );
		this.mTvLoadTripHistory.setText( "" );
		this.mTvLoadTripHistory.setVisibility( View.GONE );

		tripHistoryLoaded( tripResults );
	}

	private void showDayPicker() {
		SimpleDateFormat sdfDayFormat = new SimpleDateFormat( "dd-MM-yyyy", Locale.getDefault() );
		
		// Items are built in the same order as mTripResultDays, so the dialog's "which" index
		// points at the same day in both.
		ArrayList<OptionsItem> pickerItems = new ArrayList<OptionsItem>();
		for ( GregorianCalendar date : this.mTripResultDays ) {
			pickerItems.add( new DatePickerItem( null, sdfDayFormat.format( date.getTime() ), date ) );
		}
		final OptionsItemAdapter adapter = new OptionsItemAdapter( this, R.layout.row_optionsitem, pickerItems );

		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.select_day_title );
		builder.setAdapter( adapter, new SingleDialogOnClickListener() {
			@Override
			public void onSingleClick( final DialogInterface dialog, final int which ) {
				GregorianCalendar clickedDate = ActivityTripHistory.this.mTripResultDays.get( which );
				// Picking the day that is already shown does nothing, which avoids refreshing the
				// list for no change.
				if ( !isSameDate( ActivityTripHistory.this.mSelectedDate, clickedDate ) ) {
					// The item's date is the same key object as in mTripResultDays, which keeps
					// the map lookup in updateLayout working.
					ActivityTripHistory.this.mSelectedDate = ( (DatePickerItem)adapter.getItem( which ) ).getDate();
					updateLayout();
				}
			}

		} );
		builder.setNeutralButton( getResources().getString( R.string.cancel ), null );

		// Kept so onDestroy can dismiss the dialog if it is still showing.
		this.mDayPickerDialog = builder.show();
	}
	
	private void updateLayout() {
		// Requires mSelectedDate to be non-null whenever days exist, which tripHistoryLoaded
		// ensures through its fallback to the last day.
		if ( ( this.mTripResultDays != null ) && ( this.mTripResultDays.size() != 0 ) ) {
			SimpleDateFormat sdfDayFormat = new SimpleDateFormat( "dd-MM-yyyy", Locale.getDefault() );
			this.mTvSelectedDate.setText( sdfDayFormat.format( this.mSelectedDate.getTime() ) );
			
			// With a single day there is nothing to choose, so the button is made unclickable and
			// the chevron is hidden while still taking up its space.
			if ( this.mTripResultDays.size() > 1 ) {
				this.mDateButton.setClickable( true );
				this.mDateChevron.setVisibility( View.VISIBLE );
			} else {
				this.mDateButton.setClickable( false );
				this.mDateChevron.setVisibility( View.INVISIBLE );
			}

			// The map lookup needs mSelectedDate to equal a key. The picker, a kept selection and
			// the fallback above all assign the key object itself.
			this.triphistoryAdapter.setTripResults( this.mTripResults.get( this.mSelectedDate ) );

			this.mVgContent.setVisibility( View.VISIBLE );
			this.mTvLoadTripHistory.setText( "" );
			this.mTvLoadTripHistory.setVisibility( View.GONE );
		} else {
			// Reached before any load has finished and after an empty or cancelled load.
			this.mVgContent.setVisibility( View.GONE );
			this.mTvLoadTripHistory.setText( R.string.notriphistoryavailable );
			this.mTvLoadTripHistory.setVisibility( View.VISIBLE );
		}
	}
}
