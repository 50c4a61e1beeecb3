/*
 * Shows the stored details of one finished trip: its fields, the list of weighings and the notes,
 * with actions to open weighing details, a weighing link and a web view of the waybill. onCreate
 * takes the trip from the launching intent or from saved state and fills the static fields.
 * onResume then starts a one-shot load in a tagged task fragment. Its callback stores the weighing
 * and note lists and rebuilds both containers. Those lists, the trip and the loadData flag go into
 * saved state, so a recreated screen rebuilds from the bundle instead of loading again. A
 * broadcast closes the screen.
 */
package com.lanribex.grip.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentManager;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.OptionsItemAdapter;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.grip.domain.TripResult;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.layout.widget.WaybillRegularTextView;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.taskfragments.LoadTripResultTaskFragment;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.HeaderButton;
import com.lanribex.lib.layout.view.HeaderView;
import com.lanribex.lib.layout.view.SectionHeader;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.TBLibrary;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity hosting the trip detail screen; it also serves as the callback target of the load task
 * fragment, which reports the weighings and notes of the trip back through the
 * LoadDataTaskCallbacks methods.
 */
public class ActivityTripResultDetails extends SlideMenuBaseActivity implements LoadTripResultTaskFragment.LoadDataTaskCallbacks {
	/**
	 * Tag under which the load task fragment is added and looked up, so that at most one load
	 * fragment is attached at a time.
	 */
	private static final String TAG_LOAD_TRIPRESULT_TASK_FRAGMENT = "load_tripresult_task_fragment";

	/**
	 * Reference to the running load fragment, or null; it is refreshed from the fragment manager
	 * on restore and on each start request.
	 */
	private LoadTripResultTaskFragment loadTripResultTaskFragment;
	private ProgressDialog progressDialog;
	/**
	 * Holds the most recently shown dialog so onDestroy can dismiss it; each new dialog shown by
	 * this screen overwrites it.
	 */
	private AlertDialog alertDialog;
	/**
	 * True on a fresh start so the first onResume triggers the load; it is then cleared and saved,
	 * so a recreated screen does not reload.
	 */
	private boolean loadData;
	/**
	 * Receiver registered in setupReceiver that finishes this screen on the slide menu finish
	 * broadcast.
	 */
	private BroadcastReceiver finishFromSlidemenuReceiver;

	private SectionHeader shWeighings;
	private SectionHeader shNotes;

	private WaybillRegularTextView tvDateValue;
    private WaybillRegularTextView tvStatusValue;
	private WaybillRegularTextView tvOriginValue;
	private WaybillRegularTextView tvOriginAddress;
	private WaybillRegularTextView tvOriginPostalCity;
	private WaybillRegularTextView tvDestinationValue;
	private WaybillRegularTextView tvDestinationAddress;
	private WaybillRegularTextView tvDestinationPostalCity;
	private WaybillRegularTextView tvLicenseValue;
	private WaybillRegularTextView tvRepetitiveValue;
	private WaybillRegularTextView tvTripCountValue;
	/**
	 * Row holding the trip count; it is shown only for repetitive trips, see
	 * updateTripCountViewVisibility.
	 */
	private LinearLayout tripCountView;
	private WaybillRegularTextView tvProductValue;
	private WaybillRegularTextView tvWasteCodeValue;
    private WaybillRegularTextView tvProcessMethodValue;
	private WaybillRegularTextView tvEuralCodeValue;
	private WaybillRegularTextView tvAmountValue;
    private WaybillRegularTextView tvNoWeighings;
    private WaybillRegularTextView tvNoNotes;
    private LinearLayout weighingsContainer;
    private LinearLayout notesContainer;
    private WaybillRegularTextView tvReferenceValue;
    private WaybillRegularTextView tvReferenceNumberValue;
    private WaybillRegularTextView tvSerialValue;
    private WaybillRegularTextView tvKeyValue;
    private WaybillRegularTextView tvGoodsItemDesignationValue;
    private WaybillRegularTextView tvEstimatedAmountValue;
    /**
     * Tappable area that opens the waybill web view; its height is set to the row height on first
     * layout.
     */
    private FrameLayout btShowBGB;

	/**
	 * Trip shown on screen, taken from the "tripresult" intent extra on a fresh start or from
	 * saved state; it may be null, and each filling method checks for that.
	 */
	private TripResult tripResult;
	/**
	 * Filled by onPostExecuteLoadDataTask or restored from saved state; null until then, and
	 * setupWeighingList treats null as nothing to show yet.
	 */
	private ArrayList<Weighing> weighings;
	private ArrayList<Note> notes;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initLayout looks up its views, and initLayout must run
		// before setTripResultData writes into them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tripresultdetails);

		// A saved bundle means recreation: reuse the stored flag, trip and lists instead of
		// loading again.
		if (savedInstanceState != null) {
			loadData = savedInstanceState.getBoolean("loadData");
			tripResult = savedInstanceState.getParcelable("tripResult");
			notes = savedInstanceState.getParcelableArrayList("notes");
			weighings = savedInstanceState.getParcelableArrayList("weighings");
		} else {
			// Fresh start: request a load on the first onResume.
			loadData = true;
			tripResult = getIntent().getParcelableExtra("tripresult");
		}

		initLayout();

		setTripResultData();
		// Also called inside setTripResultData, but that call is skipped when tripResult is null;
		// this call makes sure the trip count row is hidden in that case.
		updateTripCountViewVisibility();

		setupReceiver();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate with the same bundle, so the restored lists are already in the
		// fields and only the views need rebuilding.
		super.onRestoreInstanceState(savedInstanceState);

		setTripResultData();
		setupNoteList();
		setupWeighingList();

		// Picks up a load fragment that survived recreation, so its reference is current while the
		// load is still running.
		loadTripResultTaskFragment = (LoadTripResultTaskFragment)getSupportFragmentManager().findFragmentByTag(TAG_LOAD_TRIPRESULT_TASK_FRAGMENT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets this shared preference flag every time the screen comes to the front.
		PreferencesHelper.getInstance().setShouldHideSlidemenuOnFinish(false);
		
		// One-shot load: the flag is cleared right after the start, so later resumes do not add
		// another load.
		if (loadData) {
			startLoadDataTask();
			loadData = false;
		}
		
		// Keeps the soft keyboard hidden and pans instead of resizing if it does appear.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// State is written before calling super; onCreate reads the same keys back when the screen
		// is recreated.
		outState.putBoolean("loadData", loadData);
		outState.putParcelable("tripResult", tripResult);
		outState.putParcelableArrayList("weighings", weighings);
		outState.putParcelableArrayList("notes", notes);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the last tracked dialog before the window goes away, so it is not left
		// attached to a destroyed activity.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		
		super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 500 is the note screen started from the header button; a RESULT_OK from it
        // reloads the weighings and notes so a new note appears in the list.
        if (requestCode == 500) {
            if (resultCode == RESULT_OK) {
                startLoadDataTask();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up every view once, wires the header and button actions, and schedules a one-time
     * height adjustment after the first layout pass.
     */
    private void initLayout() {
        //header
        HeaderView htv = (HeaderView)findViewById(R.id.tripresultdetails_header);
        htv.setTitle(getResources().getString(R.string.trip_history_title));

        //right toolbar button
        htv.enableRightHeaderButton(true);
        htv.setRightHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_note), getResources().getDrawable(R.drawable.icon_note));
        htv.setOnRightHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton headerButton) {
                // Opens the note screen with note mode 2 and the trip's waybill serial, for a
                // result under request code 500, which onActivityResult checks.
                Intent intent = new Intent(ActivityTripResultDetails.this, ActivityNote.class);

                intent.putExtra("notemode", 2);
                intent.putExtra("weighbillSerial", tripResult.getWaybillSerial());
                startActivityForResult(intent, 500);
            }
        });

        //left toolbar button
        htv.enableLeftHeaderButton(true);
        htv.setLeftHeaderButtonDrawables(getResources().getDrawable(R.drawable.icon_menu), getResources().getDrawable(R.drawable.icon_menu));
        htv.setOnLeftHeaderButtonClickListener(new HeaderView.HeaderButtonClickListener() {
            @Override
            public void onHeaderButtonClicked(HeaderButton headerButton) {
                // Opens or closes the slide menu provided by the base activity.
                toggle();
            }
        });

        shWeighings = (SectionHeader)findViewById(R.id.tripresultdetails_shweighings);
        shNotes = (SectionHeader)findViewById(R.id.tripresultdetails_shnotes);

        //buttons
        ((LargeButton)findViewById(R.id.tripresultdetails_btback)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Behaves the same as the system back action.
                onBackPressed();
            }
        });

        //tripresult data
        tvDateValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvdatename);
        tvStatusValue= (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvstatusname);
        tvOriginValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvoriginname);
        tvOriginAddress = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvoriginaddress);
        tvOriginPostalCity = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvoriginpostalcity);
        tvDestinationValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvdestinationname);
        tvDestinationAddress = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvdestinationaddress);
        tvDestinationPostalCity = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvdestinationpostalcity);
        tvLicenseValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvlicensename);
        tvRepetitiveValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvrepetitivevalue);
        tvTripCountValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvtripcountvalue);
        tripCountView = (LinearLayout)findViewById(R.id.tripresultdetails_tripcountview);
        tvProductValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvproductname);
        tvWasteCodeValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvwastecodename);
        tvProcessMethodValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvprocessmethodvalue);
        tvEuralCodeValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tveuralcodevalue);
        tvAmountValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvamountname);

        tvNoWeighings = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvnoweighings);
        tvNoNotes = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvnonotes);
        weighingsContainer = (LinearLayout)findViewById(R.id.tripresultdetails_lvweighingscontainer);
        notesContainer = (LinearLayout)findViewById(R.id.tripresultdetails_lvnotescontainer);

        tvReferenceValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvreferencename);
        tvReferenceNumberValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvreferencenumbervalue);
        tvSerialValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvserialname);
        tvKeyValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvkeyname);
        tvGoodsItemDesignationValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvgoodsitemdesignationvalue);
        // Allows the goods designation to wrap onto several lines instead of being cut to one.
        tvGoodsItemDesignationValue.setSingleLine(false);
        tvEstimatedAmountValue = (WaybillRegularTextView)findViewById(R.id.tripresultdetails_tvestimatedamountvalue);

        btShowBGB = (FrameLayout)findViewById(R.id.tripresultdetails_btshowbgb);
        btShowBGB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBegeleidingsbriefOnWeb(tripResult.getWaybillSerial());
            }
        });

        // Row height is applied after the first layout pass, once the views are attached.
        btShowBGB.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //button resulting height
                ViewGroup.LayoutParams lp = btShowBGB.getLayoutParams();
                lp.height = LayoutUtils.getRowHeight(ActivityTripResultDetails.this);
                btShowBGB.setLayoutParams(lp);

                lp = tvNoNotes.getLayoutParams();
                lp.height = LayoutUtils.getRowHeight(ActivityTripResultDetails.this);
                tvNoNotes.setLayoutParams(lp);

                lp = tvNoWeighings.getLayoutParams();
                lp.height = LayoutUtils.getRowHeight(ActivityTripResultDetails.this);
                tvNoWeighings.setLayoutParams(lp);

                //cleanup
                if (Build.VERSION.SDK_INT >= 16) {
                    // The listener removes itself after one run; setLayoutParams triggers another
                    // layout, which would otherwise call it again each time.
                    btShowBGB.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    btShowBGB.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Copies each trip field into its view; it does nothing when tripResult is null, and it may be
     * called again on restore because every branch sets both the shown and the hidden state.
     */
    private void setTripResultData() {
        if (tripResult != null) {
            // Status 1 shows the finished label, 2 the aborted label, and any other value the
            // unknown label.
            if (tripResult.getStatus() == 1) {
                tvStatusValue.setText(getResources().getString(R.string.trip_status_finished_label));
            } else if (tripResult.getStatus() == 2) {
                tvStatusValue.setText(getResources().getString(R.string.trip_status_aborted_label));
            } else {
                tvStatusValue.setText(getResources().getString(R.string.unknown));
            }

            tvDateValue.setText(DateTimeUtils.getDisplayDateTimeString(this, tripResult.getFinishDate()));
            tvOriginValue.setText(tripResult.getOriginName());
            tvOriginAddress.setText(tripResult.getOriginAddress());
            // Postal code and city are joined with one space, e.g. "1234 AB" and "Town" give "1234
            // AB Town".
            tvOriginPostalCity.setText(tripResult.getOriginPostal() + " " + tripResult.getOriginCity());
            
            // For origin types 3 and 4 only the name is shown, at a fixed row height, and the
            // address and postal lines are hidden; any other type lets the name wrap its content.
            if (tripResult.getOriginType() == 3 || tripResult.getOriginType() == 4) {
            	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tvOriginValue.getLayoutParams();
            	lp.height = LayoutUtils.getRowHeight(this);
            	tvOriginValue.setLayoutParams(lp);
            	
            	tvOriginAddress.setVisibility(View.GONE);
            	tvOriginPostalCity.setVisibility(View.GONE);
            } else {
            	// The height is reset to wrap content so a value set by an earlier call in the
            	// other branch does not remain.
            	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tvOriginValue.getLayoutParams();
            	lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            	tvOriginValue.setLayoutParams(lp);
            }
            
            tvDestinationValue.setText(tripResult.getDestinationName());
            tvDestinationAddress.setText(tripResult.getDestinationAddress());
            tvDestinationPostalCity.setText(tripResult.getDestinationPostal() + " " + tripResult.getDestinationCity());
            
            // Same rule as the origin: destination types 3 and 4 show only the name at row height.
            if (tripResult.getDestinationType() == 3 || tripResult.getDestinationType() == 4) {
            	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tvDestinationValue.getLayoutParams();
            	lp.height = LayoutUtils.getRowHeight(this);
            	tvDestinationValue.setLayoutParams(lp);
            	
            	tvDestinationAddress.setVisibility(View.GONE);
            	tvDestinationPostalCity.setVisibility(View.GONE);
            } else {
            	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tvDestinationValue.getLayoutParams();
            	lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            	tvDestinationValue.setLayoutParams(lp);
            }

            tvLicenseValue.setText(tripResult.getLicense());
            // Shows the yes or no label text for the repetitive flag.
            tvRepetitiveValue.setText(tripResult.isRepetitive() ? getResources().getString(R.string.yes_alert_btn_title) : getResources().getString(R.string.no_alert_btn_title));
            tvTripCountValue.setText(String.valueOf(tripResult.getTripCount()));
            // The visibility of the trip count row follows the repetitive flag just set above.
            updateTripCountViewVisibility();

            tvProductValue.setText(tripResult.getProduct());
            tvWasteCodeValue.setText(tripResult.getWastecode());
            tvProcessMethodValue.setText(tripResult.getProcessMethod());
            tvEuralCodeValue.setText(tripResult.getEuralCode());
            tvAmountValue.setText(tripResult.getAmountDescription());

            tvGoodsItemDesignationValue.setText(tripResult.getGoodsItemDesignation());
            tvReferenceValue.setText(tripResult.getReference());
            tvReferenceNumberValue.setText(tripResult.getReferenceNumber());
            tvSerialValue.setText(tripResult.getWaybillSerial());
            tvKeyValue.setText(tripResult.getKey());

            // Zero or positive amounts are formatted with the trip's unit type, followed by the
            // unit name; a negative amount, for example -1, shows only a hyphen.
            if (tripResult.getEstimatedAmount().compareTo(BigDecimal.ZERO) >= 0) {
                tvEstimatedAmountValue.setText(String.format("%s %s",
                        Utilities.formatAmount(tripResult.getEstimatedAmount(), tripResult.getUnitType()),
                        UnitTypes.stringForUnitType(this, tripResult.getUnitType())));
            } else {
                tvEstimatedAmountValue.setText(getResources().getString(R.string.hyphen_character));
            }
        }
    }

	/**
	 * Shows the trip count row only when a trip is present and marked repetitive; otherwise,
	 * including a null trip, the row is removed from the layout.
	 */
	private void updateTripCountViewVisibility(){
		// N.B. tripCount only visible if is Repetitive List
        if (tripResult != null && tripResult.isRepetitive()) {
            tripCountView.setVisibility(View.VISIBLE);
        } else {
	        tripCountView.setVisibility(View.GONE);
	    }
	}

	/**
	 * Rebuilds the weighing rows from scratch; old rows are removed first, so repeated calls after
	 * a reload or restore do not duplicate them.
	 */
	private void setupWeighingList() {
		weighingsContainer.removeAllViews();
		// Needs both the list and the trip, since each row formats its weight with the trip's unit
		// type; with either null the container stays empty and the header is unchanged.
		if (weighings != null && tripResult != null) {
			// The header gets the count appended, e.g. three weighings add " (3)" to the weighings
			// title.
			shWeighings.setTitle(getResources().getString(R.string.weighings) + " (" + weighings.size() + ")");

			if (weighings.size() > 0) {
				tvNoWeighings.setVisibility(View.GONE);

				LayoutInflater inflater = LayoutInflater.from(ActivityTripResultDetails.this);
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < weighings.size(); i++) {
					final Weighing weighing = weighings.get(i);

					FrameLayout weighingRow = (FrameLayout) inflater.inflate(R.layout.row_weighing, null, false);
					FrameLayout primaryLayout = (FrameLayout) weighingRow.findViewById(R.id.weighingrow_mainlayout);

					// Rows alternate backgrounds: index 0 uses style 1, index 1 style 2, index 2
					// style 1 again.
					if (i%2 ==0) {
						setRowBackgroundColor(primaryLayout, 1);
					} else {
						setRowBackgroundColor(primaryLayout, 2);
					}
					
					WaybillRegularTextView tvWeighingValue = (WaybillRegularTextView) weighingRow.findViewById(R.id.weighingrow_tvweight);
					WaybillRegularTextView tvStartdate = (WaybillRegularTextView) weighingRow.findViewById(R.id.weighingrow_tvtimestamp);
					tvStartdate.setText(DateTimeUtils.getDisplayDateTimeString(ActivityTripResultDetails.this, weighing.getTimestamp()));
					tvWeighingValue.setText(weighing.getWeightDisplayString(ActivityTripResultDetails.this, tripResult.getUnitType()));
					
					weighingRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping a row opens the options dialog for that weighing with the
							// trip's unit type.
							showWeighingOptions(weighing, tripResult.getUnitType());
						}
					});

					// Each row is at least one standard row height tall.
					weighingRow.setMinimumHeight(LayoutUtils.getRowHeight(this));
					LinearLayout seperator = (LinearLayout) weighingRow.findViewById(R.id.weighingrow_separator);
					seperator.setBackgroundColor(getResources().getColor(R.color.bgbbackgroundcolor));
					weighingsContainer.addView(weighingRow);
				}

				// The placeholder is already hidden in this branch, so this text is not visible.
				tvNoWeighings.setSingleLine(false);
				tvNoWeighings.setText(sb.toString());
			} else {
				// An empty list shows the "no weighings" placeholder in place of rows.
				tvNoWeighings.setVisibility(View.VISIBLE);
				tvNoWeighings.setText(getResources().getString(R.string.no_weighings_label));
			}
		}
	}

    /**
     * Rebuilds the note rows; unlike the weighings, the notes do not depend on the trip being
     * present.
     */
    private void setupNoteList() {
        notesContainer.removeAllViews();
        if (notes != null) {
            // The header gets the note count appended in the same form as the weighings.
            shNotes.setTitle(getResources().getString(R.string.notes) + " (" + notes.size() + ")");

            if (notes.size() > 0) {
                tvNoNotes.setVisibility(View.GONE);

                LayoutInflater inflater = LayoutInflater.from(ActivityTripResultDetails.this);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < notes.size(); i++) {
                    final Note note = notes.get(i);

                    FrameLayout noteRow = (FrameLayout) inflater.inflate(R.layout.row_note, null, false);
                    FrameLayout primaryLayout = (FrameLayout) noteRow.findViewById(R.id.noterow_mainlayout);

                    if (i%2 ==0) {
                        setRowBackgroundColor(primaryLayout, 1);
                    } else {
                        setRowBackgroundColor(primaryLayout, 2);
                    }

                    WaybillRegularTextView tvNoteText = (WaybillRegularTextView) noteRow.findViewById(R.id.noterow_tvnotetext);
                    // Sizes are set in code for each row: 18 for the note text and 16 for its
                    // timestamp.
                    tvNoteText.setTextSize(18.0f);

                    WaybillRegularTextView tvTimestamp = (WaybillRegularTextView) noteRow.findViewById(R.id.noterow_tvtimestamp);
                    tvTimestamp.setTextSize(16.0f);

                    tvNoteText.setText(note.getNoteText());
                    tvTimestamp.setText(DateTimeUtils.getDisplayDateTimeString(ActivityTripResultDetails.this, note.getTimestamp()));

                    // Tapping a note opens a dialog with the full text, which the row may not show
                    // in full.
                    noteRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ActivityTripResultDetails.this);

                            builder.setTitle(getResources().getString(R.string.note));
                            builder.setMessage(note.getNoteText());
                            builder.setNeutralButton(getResources().getString(R.string.ok), null);

                            alertDialog = builder.show();
                        }
                    });

                    noteRow.setMinimumHeight(LayoutUtils.getRowHeight(this));
                    LinearLayout seperator = (LinearLayout) noteRow.findViewById(R.id.noterow_separator);
                    seperator.setBackgroundColor(getResources().getColor(R.color.bgbbackgroundcolor));
                    notesContainer.addView(noteRow);
                }

                tvNoNotes.setSingleLine(false);
                tvNoNotes.setText(sb.toString());
            } else {
                // An empty list shows the "no notes" placeholder.
                tvNoNotes.setVisibility(View.VISIBLE);
                tvNoNotes.setText(getResources().getString(R.string.no_notes_label));
            }
        }
    }

    /**
     * Registers a receiver for the slide menu finish action; any broadcast with that action closes
     * this screen.
     */
    private void setupReceiver() {
		IntentFilter finishFromSlidemenuFilter = new IntentFilter("com.lanribex.grip.finishfromslidemenu");
		finishFromSlidemenuReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ActivityTripResultDetails.this.finish();
			}
		};
		registerReceiver(finishFromSlidemenuReceiver, finishFromSlidemenuFilter);
	}

	@SuppressWarnings("deprecation")
	public void setRowBackgroundColor(FrameLayout layout, int pos) {
		StateListDrawable d = new StateListDrawable();

		// All eight corner radii are zero, so the shapes are plain rectangles.
		float radii[] = { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
		ShapeDrawable pressed = new ShapeDrawable(new RoundRectShape(radii, null, null));
		pressed.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		pressed.getPaint().setColor(getResources().getColor(R.color.bgbbuttoncolor));

		ShapeDrawable ready = new ShapeDrawable(new RoundRectShape(radii, null, null));
		ready.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        if (pos == 1) {
            ready.getPaint().setColor(getResources().getColor(R.color.listviewrow1background));
        } else {
            ready.getPaint().setColor(getResources().getColor(R.color.listviewrow2background));
        }

		// The pressed state is added first because a state list uses the first entry that matches;
		// a pressed, enabled row therefore shows the pressed color.
		d.addState(new int[] {android.R.attr.state_pressed}, pressed);
		d.addState(new int[] {android.R.attr.state_enabled}, ready);

		// Below API 16 only setBackgroundDrawable exists; newer levels use setBackground.
		if (TBLibrary.getApiLevel() < 16) {
			layout.setBackgroundDrawable(d);
		} else {
			layout.setBackground(d);
		}
	}

    /**
     * Shows a list dialog for one weighing: entry 0 always shows the details, and entry 1 opens
     * the weighing link, but it is added only when the URL is non-empty.
     */
    private void showWeighingOptions(final Weighing weighing, final UnitTypes.UnitType unitType) {
        ArrayList<OptionsItem> optionsItems = new ArrayList<OptionsItem>();
        optionsItems.add(new OptionsItem(null, getResources().getString(R.string.showweighingdetails)));

        if (!TextUtils.isEmpty(weighing.getUrl())) {
            optionsItems.add(new OptionsItem(null, getResources().getString(R.string.openweighingurl)));
        }

        OptionsItemAdapter optionsItemAdapter = new OptionsItemAdapter(this, R.layout.row_optionsitem, optionsItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.weighing));
        builder.setAdapter(optionsItemAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The item index matches the order of the options list above, so case 1 is reached
                // only when a URL is present.
                switch (item) {
                    case 0:
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTripResultDetails.this);
                        builder.setTitle(getResources().getString(R.string.weighing));
                        builder.setCancelable(true);
                        builder.setNeutralButton(getResources().getString(R.string.ok), null);

                        ScrollView scrollView = (ScrollView)getLayoutInflater().inflate(R.layout.weighingdetailsview, null);
                        ((RegularTextView)scrollView.findViewById(R.id.weighingdetails_tvserialname)).setText(weighing.getWeighingSerial());
                        ((RegularTextView)scrollView.findViewById(R.id.weighingdetails_tvdatename)).setText(DateTimeUtils.getDisplayDateTimeString(ActivityTripResultDetails.this, weighing.getTimestamp()));

                        RegularTextView tvType = ((RegularTextView)scrollView.findViewById(R.id.weighingdetails_tvtypename));

                        // German number format groups thousands with a dot and uses a comma for
                        // decimals, e.g. 12345.5 shows as "12.345,5"; weights 1 and 2 are always
                        // labelled in kilograms.
                        DecimalFormat number_format = (DecimalFormat)NumberFormat.getNumberInstance(Locale.GERMAN);
                        LinearLayout weighingDetails1Layout = (LinearLayout)scrollView.findViewById(R.id.weighingdetails_weight1layout);
                        BoldTextView bbTvWeight1Text = (BoldTextView)scrollView.findViewById(R.id.weighingdetails_tvweight1text);
                        RegularTextView tvWeight1Value = ((RegularTextView)scrollView.findViewById(R.id.weighingdetails_tvweight1name));
                        tvWeight1Value.setText(number_format.format(weighing.getWeight1()) + " " + getResources().getString(R.string.kg));

                        LinearLayout weighingDetails2Layout = (LinearLayout)scrollView.findViewById(R.id.weighingdetails_weight2layout);
                        BoldTextView bbTvWeight2Text = (BoldTextView)scrollView.findViewById(R.id.weighingdetails_tvweight2text);
                        RegularTextView tvWeight2Value = ((RegularTextView)scrollView.findViewById(R.id.weighingdetails_tvweight2name));
                        tvWeight2Value.setText(number_format.format(weighing.getWeight2()) + " " + getResources().getString(R.string.kg));

                        BoldTextView bbTvNetWeightText = (BoldTextView)scrollView.findViewById(R.id.weighingdetails_tvnettoweighttext);
                        RegularTextView tvNetWeightValue = ((RegularTextView)scrollView.findViewById(R.id.weighingdetails_tvnettoweightname));
                        // The net value uses the weighing's own display string with the trip's
                        // unit type, not the kilogram format above.
                        tvNetWeightValue.setText(weighing.getWeightDisplayString(ActivityTripResultDetails.this, unitType));

                        // The type sets the labels: combo, tarra and plain weighings label bruto
                        // and tarra, second weighings label first and second, and mutation, manual
                        // and unknown types hide both weight rows.
                        switch (weighing.getType()) {
                            case ComboWeighing:
                                tvType.setText(getResources().getString(R.string.comboweighing));
                                bbTvWeight1Text.setText(getResources().getString(R.string.bruto_label));
                                bbTvWeight2Text.setText(getResources().getString(R.string.tarra_label));
                                break;
                            case TarraWeighing:
                                tvType.setText(getResources().getString(R.string.tarraweighing));
                                bbTvWeight1Text.setText(getResources().getString(R.string.bruto_label));
                                bbTvWeight2Text.setText(getResources().getString(R.string.tarra_label));
                                break;
                            case SecondWeighing:
                                tvType.setText(getResources().getString(R.string.firstsecondweighing));
                                bbTvWeight1Text.setText(getResources().getString(R.string.firstweighing));
                                bbTvWeight2Text.setText(getResources().getString(R.string.secondweighing));
                                break;
                            case Mutation:
                                tvType.setText(getResources().getString(R.string.mutation_label));
                                weighingDetails1Layout.setVisibility(View.GONE);
                                weighingDetails2Layout.setVisibility(View.GONE);
                                // For a mutation the remaining net line is relabelled as an
                                // amount.
                                bbTvNetWeightText.setText(getResources().getString(R.string.amount));
                                break;
                            case Weighing:
                                tvType.setText(getResources().getString(R.string.weighing));
                                bbTvWeight1Text.setText(getResources().getString(R.string.bruto_label));
                                bbTvWeight2Text.setText(getResources().getString(R.string.tarra_label));
                                break;
                            case ManualWeighing:
                                tvType.setText(getResources().getString(R.string.manual_weight));
                                weighingDetails1Layout.setVisibility(View.GONE);
                                weighingDetails2Layout.setVisibility(View.GONE);
                                break;
                            default:
                                tvType.setText(getResources().getString(R.string.unknown));
                                weighingDetails1Layout.setVisibility(View.GONE);
                                weighingDetails2Layout.setVisibility(View.GONE);
                                break;
                        }

                        builder.setView(scrollView);
                        alertDialog = builder.show();
                        break;
                    case 1:
                        String fullWeighingUrl;
                        // A link without an http or https prefix is treated as relative and
                        // prefixed with the WN_BASE_URL resource, e.g. "w/12" becomes that base
                        // followed by "w/12".
                        if (!weighing.getUrl().startsWith("http://") && !weighing.getUrl().startsWith("https://")) {
                            fullWeighingUrl = getResources().getString(R.string.WN_BASE_URL) + weighing.getUrl();
                        } else {
                            fullWeighingUrl = weighing.getUrl();
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullWeighingUrl));
                        PackageManager packageManager = getPackageManager();
                        // Checks for an app that can view the link before starting it, since
                        // starting an intent with no handler throws ActivityNotFoundException;
                        // without one a warning dialog is shown.
                        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

                        boolean isIntentSafe = list.size() > 0;
                        if (isIntentSafe) {
                            startActivity(intent);
                        } else {
                            android.app.AlertDialog.Builder warningBuilder = new android.app.AlertDialog.Builder(ActivityTripResultDetails.this);

                            warningBuilder.setTitle(getResources().getString(R.string.warning));
                            warningBuilder.setMessage(getResources().getString(R.string.cannotopenweighingurl));
                            warningBuilder.setNeutralButton(getResources().getString(R.string.ok), null);

                            alertDialog = warningBuilder.show();
                        }
                        break;
                }
            }
        });
        // The neutral button only closes the options dialog.
        builder.setNeutralButton(getResources().getString(R.string.cancel), null);

        alertDialog = builder.show();
    }

    /**
     * Opens the waybill page for the given serial in a viewer app, or shows a warning when none
     * can handle it.
     */
    private void showBegeleidingsbriefOnWeb(String waybillSerial) {
        // The URL is the AM_BASE_URL resource, the public view path, the serial and a layout=false
        // query, e.g. serial "X1" gives base + "/begeleidingsbrieven/publicView/X1?layout=false".
        String url = getResources().getString(R.string.AM_BASE_URL) + "/begeleidingsbrieven/publicView/" + waybillSerial + "?layout=false";

        Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intentWeb, 0);

        boolean isIntentSafe = list.size() > 0;
        if (isIntentSafe) {
            startActivity(intentWeb);
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ActivityTripResultDetails.this);

            builder.setTitle(getResources().getString(R.string.warning));
            builder.setMessage(getResources().getString(R.string.cannotopenbgburl));
            builder.setNeutralButton(getResources().getString(R.string.ok), null);

            alertDialog = builder.show();
        }
    }

	// Task starters and callbacks

	private void startLoadDataTask() {
		// Nothing is started for a finishing screen, and nothing is added if a load fragment with
		// the tag is already attached, so overlapping requests give one load.
		if (!isFinishing()) {
			FragmentManager fm = getSupportFragmentManager();
			loadTripResultTaskFragment = (LoadTripResultTaskFragment)fm.findFragmentByTag(TAG_LOAD_TRIPRESULT_TASK_FRAGMENT);

			if (loadTripResultTaskFragment == null) {
				// Without a trip there is nothing to load, and the lists stay empty.
				if (tripResult != null) {
					loadTripResultTaskFragment = LoadTripResultTaskFragment.newInstance(tripResult);
					// Commit allowing state loss, because a call from onActivityResult can arrive
					// before the state is restored and a plain commit could throw there.
					fm.beginTransaction().add(loadTripResultTaskFragment, TAG_LOAD_TRIPRESULT_TASK_FRAGMENT).commitAllowingStateLoss();
				}
			}
		}
	}

	@Override
	public void onPreExecuteLoadDataTask() {
	}

	@Override
	public void onCancelledLoadDataTask() {
		removeFragmentWithTag(TAG_LOAD_TRIPRESULT_TASK_FRAGMENT);
	}

	@Override
	public void onPostExecuteLoadDataTask(ArrayList<Weighing> weighings, ArrayList<Note> notes) {
		// The finished fragment is removed first so the next start request creates a fresh load.
		removeFragmentWithTag(TAG_LOAD_TRIPRESULT_TASK_FRAGMENT);

		// The lists are kept in fields so onSaveInstanceState can store them and a recreated
		// screen skips the load.
		this.weighings = weighings;
		this.notes = notes;

		setupWeighingList();
		setupNoteList();
	}

	@Override
	protected void onDataSyncFinished() {
		super.onDataSyncFinished();

		updateTripCountViewVisibility();
	}
}
