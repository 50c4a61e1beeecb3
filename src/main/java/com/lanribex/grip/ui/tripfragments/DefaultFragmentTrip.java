/*
 * Shows the active trip, taken from Trip.getActiveTrip, as one screen: origin and destination,
 * waybill fields, notes, weighings, estimated weights, delivery date and the row of action
 * buttons. onCreateView inflates the layout and initLayout with initButtons looks up and wires the
 * views. Each onStart calls initTrip to repaint everything and register this fragment as a Trip
 * listener, and onStop unregisters it. Most button presses are not handled here but passed to the
 * hosting activity through a weakly held FragmentTripEventListener captured in onAttach. Which
 * buttons show depends on waybill settings combined with values read from PreferencesHelper, and a
 * showing delivery-date picker is reopened after recreation through a saved flag.
 */
package com.lanribex.grip.ui.tripfragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.lanribex.grip.R;
import com.lanribex.grip.adapters.OptionsItemAdapter;
import com.lanribex.grip.domain.DatePickerItem;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.OptionsItem;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.layout.widget.WaybillBoldTextView;
import com.lanribex.grip.layout.widget.WaybillRegularTextView;
import com.lanribex.grip.models.EstimatedWeight;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.SectionHeader;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;
import com.lanribex.lib.layout.view.SingleOnClickListener;
import com.lanribex.lib.layout.widget.AdditionalButton;
import com.lanribex.lib.layout.widget.BoldTextView;
import com.lanribex.lib.layout.widget.LargeButton;
import com.lanribex.lib.layout.widget.RegularTextView;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.TBLibrary;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment to show the default Trip UI
 */
public class DefaultFragmentTrip extends Fragment implements Trip.TripListener {
	
	/**
	 * Callbacks the hosting activity implements; onAttach picks them up when the context
	 * implements this interface, and the click handlers below call them only while the weak
	 * reference still resolves.
	 */
	public interface FragmentTripEventListener {
		
		public abstract void tripMapLocationsPressed();
		
		public abstract void tripMapOriginPressed();
		
		public abstract void tripMapDestinationPressed();
		
		public abstract void tripBreakPressed();
		
		public abstract void tripAbortPressed();
		
		public abstract void tripWeighPressed();
		
		public abstract void tripLoadPressed();
		
		public abstract void tripUnloadPressed();
		
		public abstract void tripFinishRepetitivePressed();
		
		/**
		 * Receives the midnight calendar of the option picked in showDeliveryDatePicker; the
		 * fragment does not store the new date itself, so the host must update the waybill and
		 * refresh the text.
		 */
		public abstract void tripChangedDeliveryDate(GregorianCalendar deliveryDate);

		public abstract void tripEstimatedAmountPressed();

		/**
		 * Used for every dialog except the delivery-date picker: the fragment only builds the
		 * Builder and the host decides how to show it, so with no host attached the dialog is
		 * silently skipped.
		 */
		public abstract void showAlertDialog(Builder builder);
	}
	
	private WaybillRegularTextView tvOriginAddress;
	private WaybillRegularTextView tvOriginPostalCity;
	private WaybillRegularTextView tvOriginValue;
	private WaybillRegularTextView tvDestinationAddress;
	private WaybillRegularTextView tvDestinationPostalCity;
	private WaybillRegularTextView tvDestinationValue;
	private WaybillRegularTextView tvReferenceNumberValue;
	private WaybillRegularTextView tvReferenceValue;
	private WaybillRegularTextView tvProductValue;
	private WaybillRegularTextView tvLicenseValue;
	/**
	 * Starts as a reference to null so that get() returns null and each handler's null check skips
	 * the callback until onAttach replaces it; being weak, it does not keep the activity alive
	 * after it is gone.
	 */
	protected WeakReference<FragmentTripEventListener> mListenerReference = new WeakReference<FragmentTripEventListener>(null);
	private WaybillRegularTextView tvAmountValue;
	private LinearLayout weighingsContainer;
	private LinearLayout notesContainer;
	private LinearLayout rightButtonSeparator;
	private LinearLayout leftButtonSeparator;
	private LargeButton btFinishRepetitive;
	private LargeButton btLoad;
	private RegularTextView mtvNoEstimations;
	/**
	 * Hidden in initLayout and shown by updateSettingsDependentViews only when the trip asks for
	 * the trip count.
	 */
	private LinearLayout tripCountView;
	/**
	 * Shown instead of btEstimatedAmount for waybills with an overridable origin or destination,
	 * see updateEstimatedAmount.
	 */
	private LinearLayout mPartialEstimationsLayout;
	private FrameLayout btShowBGB;
	private SectionHeader shWeighings;
	private SectionHeader shNotes;
	private WaybillRegularTextView tvSerialValue;
	private WaybillRegularTextView tvKeyValue;
	private WaybillBoldTextView tvLicenseText;
	private WaybillRegularTextView tvNoWeighings;
	private WaybillRegularTextView tvNoNotes;
	private WaybillRegularTextView tvProcessMethodValue;
	private WaybillRegularTextView tvEuralcodeValue;
	private LargeButton btUnload;
	private LargeButton btWeigh;
	private SectionHeader mEstimationsSectionHeader;
	private LinearLayout mEstimationsContainer;
	private WaybillRegularTextView tvDispensationValue;
	private LargeButton btFinish;
	private LargeButton btAbort;
	private WaybillRegularTextView tvWasteCodeValue;
	private WaybillRegularTextView tvRepetitiveValue;
	private WaybillRegularTextView tvTripCountValue;
	private WaybillRegularTextView tvGoodsItemDesignationValue;
	
	private WaybillBoldTextView tvDeliveryDateText;
	private WaybillRegularTextView tvDeliveryDateValue;
	private ImageView tvDeliveryDateArrow;
	/**
	 * The one dialog this fragment shows itself; kept so onSaveInstanceState can record whether it
	 * is showing and onDestroy can dismiss it.
	 */
	private AlertDialog deliveryDatePickerDialog;
	private WaybillRegularTextView tvEstimatedAmountValue;
	private FrameLayout btEstimatedAmount;
	private ImageView ivEstimatedAmountArrow;
	private FrameLayout btDeliveryDate;
	/**
	 * May be absent from the layout, so every use of the two map buttons is null-checked.
	 */
	private AdditionalButton btMapDestination;
	private AdditionalButton btMapOrigin;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View result = inflater.inflate(R.layout.fragment_trip, container, false);
		initLayout(result);
		return result;
	}
	/**
	 * Only a flag is saved, not the picker contents; onViewCreated rebuilds the picker from the
	 * current dates when the flag is true.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("deliveryDatePickerShowing", deliveryDatePickerDialog != null && deliveryDatePickerDialog.isShowing() ? true : false);
		
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Null on the first creation, so the picker is reopened only when restoring a state saved
		// while it was showing.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("deliveryDatePickerShowing", false)) {
				showDeliveryDatePicker();
			}
		}

	}
	
	/**
	 * initTrip runs on every start, not only once, so data changed while the screen was hidden is
	 * shown again and the listener removed in onStop is added back.
	 */
	public void onStart() {
		super.onStart();
		
		initTrip();
	}
	
	public void onStop() {
		super.onStop();
		
		// Removal goes to whichever trip is active now; with no active trip there is nothing to
		// remove.
		Trip trip = Trip.getActiveTrip(getContext());
		if (trip != null) {
			trip.removeListener(this);
		}
	}
	
	/**
	 * Subclasses can return another drawable; setDeliveryDateButtonEnabled applies it to the
	 * enabled delivery-date row.
	 */
	protected int getBackgroundRowResourceId() {
		return R.drawable.bgblistviewrowbackground;
	}
	
	/**
	 * Re-evaluates the visibility that depends on trip settings; the map buttons are null-checked
	 * because the layout may not contain them, while tripCountView is assumed present since
	 * initLayout already dereferences it.
	 */
	public void updateSettingsDependentViews() {
		Trip trip = Trip.getActiveTrip(getContext());
		if (trip != null) {
			if (btMapOrigin != null) {
				if (trip.showOriginMapButton()) {
					btMapOrigin.setVisibility(View.VISIBLE);
				} else {
					btMapOrigin.setVisibility(View.GONE);
				}
			}
			if (btMapDestination != null) {
				if (trip.showDestinationMapButton()) {
					btMapDestination.setVisibility(View.VISIBLE);
				} else {
					btMapDestination.setVisibility(View.GONE);
				}
			}
			
			if (trip.showTripCount()) {
				tripCountView.setVisibility(View.VISIBLE);
			} else {
				tripCountView.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Protected so subclasses can show the amount description differently; setWeighbillInfo is the
	 * caller.
	 */
	protected void setAmountValue(String description) {
		tvAmountValue.setText(description);
		
	}
	
	protected void setGoodsItemDesignationValue(String description) {
		tvGoodsItemDesignationValue.setText(description);
		
	}
	
	/**
	 * The count is appended in parentheses to the localized title, e.g. a title "Notes" with 3
	 * notes becomes "Notes (3)".
	 */
	protected void setNumberOfNotes(int numberOfNotes) {
		shNotes.setTitle(getResources().getString(R.string.notes) + " (" + numberOfNotes + ")");
	}
	
	protected void setNumberOfWeighings(int numberOfWeighings) {
		
		shWeighings.setTitle(getResources().getString(R.string.weighings) + " (" + numberOfWeighings + ")");
		
	}
	
	/**
	 * Dismissing a still-showing picker before the fragment goes away keeps its window from
	 * outliving the screen; the field is cleared only in that case.
	 */
	public void onDestroy() {
		if (deliveryDatePickerDialog != null && deliveryDatePickerDialog.isShowing()) {
			deliveryDatePickerDialog.dismiss();
			deliveryDatePickerDialog = null;
		}
		
		super.onDestroy();
	}
	/**
	 * If the context does not implement the listener interface the reference keeps its previous
	 * value, initially the null reference, so presses then do nothing.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if (context instanceof DefaultFragmentTrip.FragmentTripEventListener) {
			mListenerReference = new WeakReference<DefaultFragmentTrip.FragmentTripEventListener>((DefaultFragmentTrip.FragmentTripEventListener) context);
		}
	}
	/**
	 * Looks up every view once and stores it in the fields; apart from the map buttons and a few
	 * text views checked later, the views are dereferenced without null checks, so the layout must
	 * contain them.
	 */
	protected void initLayout(View result) {
		shWeighings = result.findViewById(R.id.trip_shweighings);
		shNotes = result.findViewById(R.id.trip_shnotes);
		mEstimationsSectionHeader = result.findViewById(R.id.trip_shestimations);
		
		
		initButtons(result);
		
		btMapOrigin = result.findViewById(R.id.trip_btmaporigin);
		if (btMapOrigin != null) {
			btMapOrigin.setIcon(getResources().getDrawable(R.drawable.bgb_icon_map));
			btMapOrigin.setPressedColor(getResources().getColor(R.color.bgbbuttoncolor));
			btMapOrigin.setTextcolor(getResources().getColorStateList(R.color.bgbtextcolorlist));
			// Hidden until updateSettingsDependentViews decides from the trip's settings.
			btMapOrigin.setVisibility(View.GONE);
			btMapOrigin.setOnClickListener(new SingleOnClickListener() {
				public void onSingleClick(View view) {
					FragmentTripEventListener eventListener = mListenerReference.get();
					if (eventListener != null) {
						eventListener.tripMapOriginPressed();
					}
				}
			});
		}
		
		btMapDestination = result.findViewById(R.id.trip_btmapdestination);
		if (btMapDestination != null) {
			btMapDestination.setIcon(getResources().getDrawable(R.drawable.bgb_icon_map));
			btMapDestination.setPressedColor(getResources().getColor(R.color.bgbbuttoncolor));
			btMapDestination.setTextcolor(getResources().getColorStateList(R.color.bgbtextcolorlist));
			btMapDestination.setVisibility(View.GONE);
			btMapDestination.setOnClickListener(new SingleOnClickListener() {
				public void onSingleClick(View view) {
					FragmentTripEventListener eventListener = mListenerReference.get();
					if (eventListener != null) {
						eventListener.tripMapDestinationPressed();
					}
				}
			});
		}

        tvOriginValue = result.findViewById(R.id.trip_tvoriginname);
        tvOriginAddress = result.findViewById(R.id.trip_tvoriginaddress);
        tvOriginPostalCity = result.findViewById(R.id.trip_tvoriginpostalcity);
        tvDestinationValue = result.findViewById(R.id.trip_tvdestinationname);
        tvDestinationAddress = result.findViewById(R.id.trip_tvdestinationaddress);
        tvDestinationPostalCity = result.findViewById(R.id.trip_tvdestinationpostalcity);
        tvProductValue = result.findViewById(R.id.trip_tvproductname);
        tvLicenseValue = result.findViewById(R.id.trip_tvlicensename);
        tvLicenseText = result.findViewById(R.id.trip_tvlicensetext);
        tvReferenceValue = result.findViewById(R.id.trip_tvreferencename);
        tvReferenceNumberValue = result.findViewById(R.id.trip_tvreferencenumbervalue);
        tvProcessMethodValue = result.findViewById(R.id.trip_tvprocessmethodvalue);
        tvEuralcodeValue = result.findViewById(R.id.trip_tveuralcodevalue);
        tvAmountValue = result.findViewById(R.id.trip_tvamountname);
        btDeliveryDate = result.findViewById(R.id.trip_btdeliverydate);
        tvDeliveryDateArrow = result.findViewById(R.id.trip_tvdeliverydatearrow);
        tvDeliveryDateValue = result.findViewById(R.id.trip_tvdeliverydatevalue);
        tvDeliveryDateText = result.findViewById(R.id.trip_tvdeliverydatetext);
        tvSerialValue = result.findViewById(R.id.trip_tvserialname);
        tvKeyValue = result.findViewById(R.id.trip_tvkeyname);
        tvRepetitiveValue = result.findViewById(R.id.trip_tvrepetitivevalue);
        tripCountView = result.findViewById(R.id.trip_tripcountview);
        tripCountView.setVisibility(View.GONE);
        tvTripCountValue = result.findViewById(R.id.trip_tvtripcountvalue);
        tvDispensationValue = result.findViewById(R.id.trip_tvdispensationvalue);
        tvWasteCodeValue = result.findViewById(R.id.trip_tvwastecodename);
        btShowBGB = result.findViewById(R.id.trip_btshowbgb);
        // Opens the waybill view for the serial of the active trip's waybill; with no active trip
        // the tap does nothing.
        btShowBGB.setOnClickListener(new SingleOnClickListener() {
			public void onSingleClick(View view) {
				Trip trip = Trip.getActiveTrip(getContext());
				if (trip != null) {
					showWaybillPdf(trip.getWaybill().getSerial());
				}
			}
		});

        btEstimatedAmount = result.findViewById(R.id.trip_btestimatedamount);
        ivEstimatedAmountArrow = result.findViewById(R.id.trip_ivestimatedamountarrow);
        tvEstimatedAmountValue = result.findViewById(R.id.trip_tvestimatedamountvalue);
        
        tvGoodsItemDesignationValue = result.findViewById(R.id.trip_tvgoodsitemdesignationvalue);
        tvGoodsItemDesignationValue.setSingleLine(false);
        
        tvNoWeighings = result.findViewById(R.id.trip_tvnoweighings);
        tvNoWeighings.setTextColor(getResources().getColorStateList(R.color.bgbtextcolorlist));
        tvNoWeighings.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        
        tvNoNotes = result.findViewById(R.id.trip_tvnonotes);
        tvNoNotes.setTextColor(getResources().getColorStateList(R.color.bgbtextcolorlist));
        tvNoNotes.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        
        weighingsContainer = result.findViewById(R.id.trip_lvweighingscontainer);
        notesContainer = result.findViewById(R.id.trip_lvnotescontainer);
        mEstimationsContainer = result.findViewById(R.id.trip_lvestimationscontainer);
        mPartialEstimationsLayout = result.findViewById(R.id.trip_partialestimationslayout);
        mtvNoEstimations = result.findViewById(R.id.trip_tvnoestimations);
		mtvNoEstimations.setTextColor(getResources().getColorStateList(R.color.bgbtextcolorlist));
		mtvNoEstimations.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        
        // Heights are set after the first layout pass so LayoutUtils.getRowHeight can be applied
        // to views that already have layout params; the listener removes itself at the end so it
        // runs only once.
        btShowBGB.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
			
				ViewGroup.LayoutParams params = btShowBGB.getLayoutParams();
				params.height = LayoutUtils.getRowHeight(getContext());
				btShowBGB.setLayoutParams(params);
				
				params = tvNoNotes.getLayoutParams();
				params.height = LayoutUtils.getRowHeight(getContext());
				tvNoNotes.setLayoutParams(params);
				
				params = tvNoWeighings.getLayoutParams();
				params.height = LayoutUtils.getRowHeight(getContext());
				tvNoWeighings.setLayoutParams(params);
				
				// Below API 16 only the older, differently named removal method exists, hence the
				// version branch.
				if (Build.VERSION.SDK_INT >= 16) {
					btShowBGB.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					btShowBGB.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}

			
		});
	}
	
	
	/**
	 * Only the finish and abort buttons keep their layout visibility here; load, unload, weigh and
	 * finish-repetitive start hidden and setFirstLayout and the update methods decide later which
	 * of them appear.
	 */
	protected void initButtons(View result) {
		btFinish = result.findViewById(R.id.trip_btcontinue);
        btFinish.setOnClickListener(new SingleOnClickListener() {
			public void onSingleClick(View view) {
				// Unlike the other buttons, finishing goes straight to the active trip instead of
				// through the host listener.
				if (Trip.getActiveTrip(getContext()) != null) {
					Trip.getActiveTrip(getContext()).onFinishTrip();
				}
			}

		});
        
        btAbort = result.findViewById(R.id.trip_btback);
        btAbort.setOnClickListener(new SingleOnClickListener() {
			public void onSingleClick(View view) {
				FragmentTripEventListener eventListener = mListenerReference.get();
				if (eventListener != null) {
					eventListener.tripAbortPressed();
				}
			}

		});
        
        btFinishRepetitive = result.findViewById(R.id.trip_btfinishrepetitive);
        btFinishRepetitive.setOnClickListener(new SingleOnClickListener() {
			public void onSingleClick(View view) {
				FragmentTripEventListener eventListener = mListenerReference.get();
				if (eventListener != null) {
					eventListener.tripFinishRepetitivePressed();
				}
			}

		});
        btFinishRepetitive.setVisibility(View.GONE);
        
        btLoad = result.findViewById(R.id.trip_btload);
        btLoad.setOnClickListener(new SingleOnClickListener() {
			public void onSingleClick(View view) {
				FragmentTripEventListener eventListener = mListenerReference.get();
				if (eventListener != null) {
					eventListener.tripLoadPressed();
				}
			}

		});
        btLoad.setVisibility(View.GONE);
        
        btUnload = result.findViewById(R.id.trip_btunload);
        btUnload.setOnClickListener(new SingleOnClickListener() {
			public void onSingleClick(View view) {
				FragmentTripEventListener eventListener = mListenerReference.get();
				if (eventListener != null) {
					eventListener.tripUnloadPressed();
				}
			}

		});
        btUnload.setVisibility(View.GONE);
        
        btWeigh = result.findViewById(R.id.trip_btweigh);
        btWeigh.setOnClickListener(new SingleOnClickListener() {
			public void onSingleClick(View view) {
				FragmentTripEventListener eventListener = mListenerReference.get();
				if (eventListener != null) {
					eventListener.tripWeighPressed();
				}
			}

		});
        btWeigh.setVisibility(View.GONE);
        
        leftButtonSeparator = result.findViewById(R.id.trip_leftbuttonseparator);
        rightButtonSeparator = result.findViewById(R.id.trip_rightbuttonseparator);
        // The right separator starts hidden; the separators are swapped together with the buttons
        // in setFirstLayout and updateLayoutAfterPartialMutation.
        rightButtonSeparator.setVisibility(View.GONE);
	}
	
	
	/**
	 * Rebuilds the note rows from scratch each call: old rows are removed, the header count is
	 * updated, then one row is inflated per note in list order.
	 */
	public void setupNoteList() {
		
		
		Trip trip = Trip.getActiveTrip(getContext());
		// getHost is null once the fragment is detached, so resources and inflater are not touched
		// then.
		if (getHost() == null || trip == null) {
			return;
		}

		final List<Note> notes = trip.getNotes();
		
		notesContainer.removeAllViews();

		setNumberOfNotes(notes.size());
		
		
		if (notes.size() > 0) {
			tvNoNotes.setVisibility(View.GONE);
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			
			StringBuilder builder = new StringBuilder();
			
			for (int i = 0; i < notes.size(); i++) {

				final Note note = (Note) notes.get(i);

				final FrameLayout listViewRow = (FrameLayout) inflater.inflate(R.layout.row_note, null, false);
				
				FrameLayout mainRowLayout = listViewRow.findViewById(R.id.noterow_mainlayout);
				// Rows alternate by index: with 3 notes, indexes 0, 1 and 2 get styles 1, 2 and 1.
				if (i % 2 == 0) {
					setRowBackgroundColor(mainRowLayout, 1);
				} else {
					setRowBackgroundColor(mainRowLayout, 2);
				}
				
				final WaybillRegularTextView tvNoteText = listViewRow.findViewById(R.id.noterow_tvnotetext);
                tvNoteText.setTextSize(18);
				final WaybillRegularTextView tvTimestamp = listViewRow.findViewById(R.id.noterow_tvtimestamp);
                tvTimestamp.setTextSize(16);
				
				tvNoteText.setText(note.getNoteText());
				tvTimestamp.setText(DateTimeUtils.getDisplayDateTimeString(getContext(), note.getTimestamp()));
				// A tap shows the full note text in a dialog, which matters when the row shows
				// only part of a long note.
				listViewRow.setOnClickListener(new SingleOnClickListener() {
					public void onSingleClick(View view) {
						
						Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(getResources().getString(R.string.note));
						builder.setMessage(note.getNoteText());
						builder.setNeutralButton(getResources().getString(R.string.ok), null);

						FragmentTripEventListener eventListener = mListenerReference.get();
						if (eventListener != null) {
							eventListener.showAlertDialog(builder);
						}
					}

				});

				// Set explicitly because the row is inflated without a parent, so the row height
				// comes from code rather than from the layout's own size attributes.
				listViewRow.setMinimumHeight(LayoutUtils.getRowHeight(getContext()));

				LinearLayout rowSeparator = listViewRow.findViewById(R.id.noterow_separator);
				rowSeparator.setBackgroundColor(getResources().getColor(R.color.bgbbackgroundcolor));
				
				notesContainer.addView(listViewRow);
				
				
			}
			
			
			tvNoNotes.setSingleLine(false);
			tvNoNotes.setText(builder.toString());
			
			
		} else {

			// Empty list: the placeholder label replaces the rows, and the header still reads a
			// count of 0.
			tvNoNotes.setVisibility(View.VISIBLE);
			tvNoNotes.setText(getResources().getString(R.string.no_notes_label));
		}
		
	}
	/**
	 * Same rebuild pattern as setupNoteList for weighings, with rows that open showWeighingOptions
	 * when tapped; it ends by refreshing the estimations so both lists always change together.
	 */
	public void setupWeighingList() {
		Trip trip = Trip.getActiveTrip(getContext());
		if (trip == null) {
			return;
		}
		
		final List<Weighing> weighings = trip.getWeighings();
		
		
		weighingsContainer.removeAllViews();

		
		setNumberOfWeighings(weighings.size());
		if (weighings.size() > 0) {
			tvNoWeighings.setVisibility(View.GONE);
			LayoutInflater inflater = LayoutInflater.from(getContext());
			
			StringBuilder builder = new StringBuilder();
				
				for (int i = 0; i < weighings.size(); i++) {

					final Weighing weighing = (Weighing) weighings.get(i);

					final FrameLayout listViewRow = (FrameLayout) inflater.inflate(R.layout.row_weighing, null, false);
					
					FrameLayout mainRowLayout = listViewRow.findViewById(R.id.weighingrow_mainlayout);
					// Alternating row styles by even and odd index, as in the note list.
					if (i % 2 == 0) {
						setRowBackgroundColor(mainRowLayout, 1);
					} else {
						setRowBackgroundColor(mainRowLayout, 2);
					}
					
					final WaybillRegularTextView tvWeight = listViewRow.findViewById(R.id.weighingrow_tvweight);
					
					final WaybillRegularTextView tvTimestamp = listViewRow.findViewById(R.id.weighingrow_tvtimestamp);
					tvTimestamp.setText(DateTimeUtils.getDisplayDateTimeString(getContext(), weighing.getTimestamp()));
					
					tvWeight.setText(weighing.getWeightDisplayString(getContext()));
					listViewRow.setOnClickListener(new SingleOnClickListener() {
						public void onSingleClick(View view) {
							
							showWeighingOptions(weighing);
							
							
						}
					});

					listViewRow.setMinimumHeight(LayoutUtils.getRowHeight(getContext()));

					LinearLayout rowSeparator = listViewRow.findViewById(R.id.weighingrow_separator);
					rowSeparator.setBackgroundColor(getResources().getColor(R.color.bgbbackgroundcolor));
					
					weighingsContainer.addView(listViewRow);

					
				}
			
			
			tvNoWeighings.setSingleLine(false);
			tvNoWeighings.setText(builder.toString());
		} else {
			tvNoWeighings.setVisibility(View.VISIBLE);
			tvNoWeighings.setText(getResources().getString(R.string.no_weighings_label));
		}

		// After the weighings are handled do the estimations
		setupEstimationsList();
	}
	
	/**
	 * Lists the waybill's estimated weights with the weighing row layout, without click handlers;
	 * it reads the active trip without a null check, so callers must ensure one exists, as
	 * setupWeighingList does before calling it.
	 */
	public void setupEstimationsList() {
		List<EstimatedWeight> estimations = Trip.getActiveTrip(getContext()).getWaybill().getEstimatedWeights();
		
		mEstimationsContainer.removeAllViews();

		setNumberOfEstimatedWeighings(estimations.size());
		if (estimations.size() > 0) {
			mtvNoEstimations.setVisibility(View.GONE);
			LayoutInflater inflater = LayoutInflater.from(getContext());
			
			StringBuilder builder = new StringBuilder();
				for (int i = 0; i < estimations.size(); i++) {

					final EstimatedWeight estimation = (EstimatedWeight) estimations.get(i);

					// The lint suppression covers inflating rows in a loop outside an adapter.
					@SuppressLint("ViewHolder") final FrameLayout listViewRow = (FrameLayout) inflater.inflate(R.layout.row_weighing, null, false);
					
					FrameLayout mainRowLayout = listViewRow.findViewById(R.id.weighingrow_mainlayout);
					if (i % 2 == 0) {
						setRowBackgroundColor(mainRowLayout, 1);
					} else {
						setRowBackgroundColor(mainRowLayout, 2);
					}
					
					final WaybillRegularTextView tvWeight = listViewRow.findViewById(R.id.weighingrow_tvweight);
					
					final WaybillRegularTextView tvTimestamp = listViewRow.findViewById(R.id.weighingrow_tvtimestamp);
					tvTimestamp.setText(DateTimeUtils.getDisplayDateTimeString(getContext(), estimation.getDate()));
					
					// The display unit comes from the waybill template's unit type rather than
					// from each estimation.
					tvWeight.setText(estimation.getWeightDisplayString(getContext(), Trip.getActiveTrip(getContext()).getWaybill().getTemplateUnitType()));

					listViewRow.setMinimumHeight(LayoutUtils.getRowHeight(getContext()));

					LinearLayout rowSeparator = listViewRow.findViewById(R.id.weighingrow_separator);
					rowSeparator.setBackgroundColor(getResources().getColor(R.color.bgbbackgroundcolor));
					
					mEstimationsContainer.addView(listViewRow);

					
				}
			
			
			mtvNoEstimations.setSingleLine(false);
			mtvNoEstimations.setText(builder.toString());
		} else {
			mtvNoEstimations.setVisibility(View.VISIBLE);
			mtvNoEstimations.setText(R.string.no_estimations_message);
		}
	}

/**
 * Same title pattern as the notes header, e.g. 2 estimations give the localized title followed by
 * " (2)".
 */
protected void setNumberOfEstimatedWeighings(int numberOfEstimations) {
		
		mEstimationsSectionHeader.setTitle(getResources().getString(R.string.estimations) + " (" + numberOfEstimations + ")");
		
	}
	/**
	 * Order matters: setFirstLayout sets the baseline button visibility, and the partial-mutation
	 * and after-load updates further down must run after it so they can override it; the listener
	 * is added last, once the screen is filled.
	 */
	public void initTrip() {
		Trip trip = Trip.getActiveTrip(getContext());
		
		
		if (trip != null) {
			setFirstLayout();
			
			Waybill waybill = trip.getWaybill();
			setTemplateText(waybill);
			
			setWeighbillInfo();
			

			updateTripCount();
			
			
			updateSettingsDependentViews();
			
			setupNoteList();
			setupWeighingList();

			updateEstimatedAmount();

			if (waybill != null) {
				// Check if the partial mutation is done
				if (waybill.isSettingOverridableOrigin() || waybill.isSettingOverridableDestination()) {
					if (PreferencesHelper.getInstance().getPartialMutationsExecuted()) {
						updateLayoutAfterPartialMutation(waybill);
					}
					// The test is greater than or equal to zero, so a total of exactly 0 in
					// transport still swaps load for unload; only a negative total leaves the load
					// button.
					if (waybill.isSettingOverridableDestination() && PreferencesHelper.getInstance().getTotalAmountInTransport().compareTo(BigDecimal.ZERO) >= 0) {
						updateLayoutAfterLoad();
					}
				}
			}
			
			
			trip.addListener(this);
		}
	}
	
	/**
	 * Optional rows are null-checked because a layout may omit them; the remaining views are
	 * expected to exist.
	 */
	private void setWeighbillInfo() {
		Trip trip = Trip.getActiveTrip(getContext());
		if (trip == null) {
			return;
		}
		
		if (tvDispensationValue != null) {
			tvDispensationValue.setText(trip.getWaybill().getDispensation());
		}
		if (tvSerialValue != null) {
			tvSerialValue.setText(trip.getWaybill().getSerial());
		}
		
		if (tvReferenceNumberValue != null) {
			tvReferenceNumberValue.setText(trip.getWaybill().getReferenceNumber());
		}
		
		if (tvKeyValue != null) {
			tvKeyValue.setText(trip.getWaybill().getKey());
			
		}
		
		tvProcessMethodValue.setText(trip.getWaybill().getProcessMethod());
		tvEuralcodeValue.setText(trip.getWaybill().getEuralCode());
		setAmountValue(trip.getWaybill().getAmountDescription());
		setGoodsItemDesignationValue(trip.getWaybill().getGoodsItemDesignation());
		// The trip count comes from preferences, not from the trip, and updateTripCount writes the
		// same value.
		tvTripCountValue.setText(String.valueOf(PreferencesHelper.getInstance().getTripCount()));
		
		updateDeliveryDateText();

		
		
	}

	/**
	 * Delegates with this fragment's own views; subclasses can call the overload with views from
	 * another layout.
	 */
	public final void updateEstimatedAmount() {
		updateEstimatedAmount(mPartialEstimationsLayout, btEstimatedAmount, tvEstimatedAmountValue, ivEstimatedAmountArrow);
	}
	/**
	 * Overridable waybills get the partial-estimations block and return before any amount text is
	 * set. Otherwise, with no weighings the row acts as a button with row background, arrow and
	 * dropdown padding that calls tripEstimatedAmountPressed; once weighings exist it becomes
	 * plain text with transparent background, no listener, zero vertical padding and no arrow.
	 */
	public void updateEstimatedAmount(LinearLayout partialEstimationsLayout, FrameLayout estimatedAmountButton, WaybillRegularTextView estimatedAmountValue, ImageView estimatedAmountArrow) {
		Trip trip = Trip.getActiveTrip(getContext());
		if (trip == null || trip.getWaybill() == null) {
			return; 
		}
		
		if (trip.getWaybill().isSettingOverridableDestination() || trip.getWaybill().isSettingOverridableOrigin()) {
			// For incomplete trips, show other layout
			partialEstimationsLayout.setVisibility(View.VISIBLE);
			estimatedAmountButton.setVisibility(View.GONE);
			return;
		} else {
			partialEstimationsLayout.setVisibility(View.GONE);
			estimatedAmountButton.setVisibility(View.VISIBLE);
		}
		
		ArrayList<Weighing> weighings = trip.getWeighings();
		UnitTypes.UnitType unitType = trip.getWaybill().getTemplateUnitType();
		if (weighings == null || weighings.size() <= 0) {
			// setBackground exists only from API 16, so older levels use the deprecated call.
			if (TBLibrary.getApiLevel() < 16) {
				estimatedAmountButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgblistviewrowbackground));
			} else {
				estimatedAmountButton.setBackground(getResources().getDrawable(R.drawable.bgblistviewrowbackground));
			}
			
			estimatedAmountArrow.setVisibility(View.VISIBLE);
			estimatedAmountButton.setOnClickListener(new SingleOnClickListener() {
				public void onSingleClick(View view) {
					FragmentTripEventListener eventListener = mListenerReference.get();
					if (eventListener != null) {
						eventListener.tripEstimatedAmountPressed();
					}
				}

			});
			estimatedAmountButton.setPadding(estimatedAmountButton.getPaddingLeft(), (int) getResources().getDimension(R.dimen.trip_dropdown_button_padding), estimatedAmountButton.getPaddingRight(), (int) getResources().getDimension(R.dimen.trip_dropdown_button_padding));
		} else {
			estimatedAmountButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			estimatedAmountButton.setOnClickListener(null);
			estimatedAmountButton.setClickable(false);
			estimatedAmountButton.setPadding(estimatedAmountButton.getPaddingLeft(), 0, estimatedAmountButton.getPaddingRight(), 0);
			estimatedAmountArrow.setVisibility(View.GONE);
		}
		
		// new BigDecimal(double) keeps the exact binary value of the double, e.g. 0.1 becomes
		// 0.1000000000000000055511..., so what is shown depends on the formatting step below.
		BigDecimal estimatedAmount = new BigDecimal(trip.getWaybill().getEstimatedAmount().doubleValue());
		
		// Negative amounts display as "-"; zero counts as a value and is formatted with its unit.
		if (estimatedAmount.compareTo(BigDecimal.ZERO) >= 0) {
			String formattedAmount = Utilities.formatAmount(estimatedAmount, unitType);
			// Joins the formatted amount and the localized unit name with one space.
			String valueString = String.format("%s %s", formattedAmount, UnitTypes.stringForUnitType(getContext(), unitType));
			estimatedAmountValue.setText(valueString);
		} else {
			estimatedAmountValue.setText("-");
		}
	}
	
	/**
	 * Three cases: no date with the no-end-date setting shows a fixed label and disables the row;
	 * no date otherwise shows a hyphen; a date shows its display string. Both non-disabled cases
	 * keep the picker reachable.
	 */
	public void updateDeliveryDateText() {
		Trip trip = Trip.getActiveTrip(getContext());
		if (trip == null) {
			return;
		}
		
		GregorianCalendar endDate = trip.getWaybill().getDeliveryDate();
		Context context = getContext();
		// getContext is null once detached, so nothing is written then.
		if (context == null) {
			return;
		}

		if (endDate == null && trip.getWaybill().isSettingNoEndDate()) {
			tvDeliveryDateValue.setText(R.string.delivery_date_set_by_weighing_moment);
			setDeliveryDateButtonEnabled(false);
		} else if (endDate == null) {

			tvDeliveryDateValue.setText(context.getResources().getString(R.string.hyphen_character));
			setDeliveryDateButtonEnabled(true);

		} else {
			tvDeliveryDateValue.setText(DateTimeUtils.getDisplayDateString(context, endDate));
			setDeliveryDateButtonEnabled(true);
		}
	}
	
	/**
	 * Toggles the delivery-date row between a tappable dropdown, with arrow, row background, click
	 * handler and state-list text colors, and plain text, with none of these and a single text
	 * color.
	 */
	private void setDeliveryDateButtonEnabled(boolean enabled) {
		if (enabled) {
			tvDeliveryDateArrow.setVisibility(View.VISIBLE);
			btDeliveryDate.setBackground(getResources().getDrawable(getBackgroundRowResourceId()));
			btDeliveryDate.setOnClickListener(new SingleOnClickListener() {
				public void onSingleClick(View view) {
					showDeliveryDatePicker();

				}
			});
			tvDeliveryDateValue.setTextColor(getResources().getColorStateList(R.color.bgbtextcolorlist));
			tvDeliveryDateText.setTextColor(getResources().getColorStateList(R.color.bgbtextcolorlist));
		} else {
			tvDeliveryDateArrow.setVisibility(View.GONE);
			btDeliveryDate.setBackground(null);
			btDeliveryDate.setOnClickListener(null);
			tvDeliveryDateValue.setTextColor(getResources().getColor(R.color.bgbtextcolor));
			tvDeliveryDateText.setTextColor(getResources().getColor(R.color.bgbtextcolor));
		}
		// In both states apply the dropdown button padding
		btDeliveryDate.setPadding(btDeliveryDate.getPaddingLeft(), (int) getResources().getDimension(R.dimen.trip_dropdown_button_padding), btDeliveryDate.getPaddingRight(), (int) getResources().getDimension(R.dimen.trip_dropdown_button_padding));
	}
	
	/**
	 * Fills origin and destination from the waybill, then overrides them: an overridable side
	 * without planning shows a multiple-locations label; planning or a template that lets the user
	 * choose shows the location stored in preferences or a location-not-known label; otherwise the
	 * waybill text stays. A null waybill leaves every view unchanged.
	 */
	public void setTemplateText(Waybill waybill) {
		
		if (waybill != null) {
			if (waybill.getOrigin() != null) {
				tvOriginValue.setText(waybill.getOrigin().getName());
				tvOriginAddress.setText(waybill.getOrigin().getAddress());
				
				// Without a postal code only the city is shown; otherwise postal code "X" and city
				// "Y" give "X Y".
				if (TextUtils.isEmpty(waybill.getOrigin().getPostalCode())) {
					tvOriginPostalCity.setText(waybill.getOrigin().getCity());
				} else {
					tvOriginPostalCity.setText(waybill.getOrigin().getPostalCode() + " " + waybill.getOrigin().getCity());
					
				}
			}
			if (waybill.getDestination() != null) {
				tvDestinationValue.setText(waybill.getDestination().getName());
				tvDestinationAddress.setText(waybill.getDestination().getAddress());
				if (TextUtils.isEmpty(waybill.getDestination().getPostalCode())) {
					tvDestinationPostalCity.setText(waybill.getDestination().getCity());
				} else {
					tvDestinationPostalCity.setText(waybill.getDestination().getPostalCode() + " " + waybill.getDestination().getCity());
				}
				
			}
			
			// All address lines are made visible first because an earlier call may have hidden
			// them and the branches below hide them again only where needed.
			tvDestinationAddress.setVisibility(View.VISIBLE);
			tvDestinationPostalCity.setVisibility(View.VISIBLE);
			tvOriginAddress.setVisibility(View.VISIBLE);
			tvOriginPostalCity.setVisibility(View.VISIBLE);
			
			// Branch order decides precedence: an overridable origin without planning wins, and
			// planning outranks the template's choose-origin setting.
			if (waybill.isSettingOverridableOrigin() && !PreferencesHelper.getInstance().getCurrentWaybillHasPlanning()) {
				tvOriginValue.setText(getResources().getString(R.string.multipleoriginlocationsname));
				tvOriginAddress.setVisibility(View.GONE);
				tvOriginPostalCity.setVisibility(View.GONE);
				
				// The cast requires a LinearLayout parent; a name standing alone with its address
				// lines hidden gets a fixed row height, while a full address gets wrap-content
				// height.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvOriginValue.getLayoutParams();
				params.height = LayoutUtils.getRowHeight(getContext());
				tvOriginValue.setLayoutParams(params);

			} else if (PreferencesHelper.getInstance().getCurrentWaybillHasPlanning() || waybill.isTemplateChooseOrigin()) {
				TBLocation location = PreferencesHelper.getInstance().getCurrentWaybillOriginLocation();
				if (location != null) {
					tvOriginValue.setText(location.getName());
					tvOriginAddress.setText(location.getAddress()); 
					tvOriginPostalCity.setText(location.getPostalCode() + " " + location.getCity());

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvOriginValue.getLayoutParams();
					params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					tvOriginValue.setLayoutParams(params);
				} else {
					tvOriginValue.setText(getResources().getString(R.string.location_not_known_label));
					tvOriginAddress.setVisibility(View.GONE);
					tvOriginPostalCity.setVisibility(View.GONE);

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvOriginValue.getLayoutParams();
					params.height = LayoutUtils.getRowHeight(getContext());
					tvOriginValue.setLayoutParams(params);
				}
			} else {
				tvOriginAddress.setVisibility(View.VISIBLE);
				tvOriginPostalCity.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvOriginValue.getLayoutParams();
				params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				tvOriginValue.setLayoutParams(params);
			}
			
			// Same precedence for the destination: overridable without planning first, then
			// planning or the template's choose-destination setting.
			if (waybill.isSettingOverridableDestination() && !PreferencesHelper.getInstance().getCurrentWaybillHasPlanning()) {
				tvDestinationValue.setText(getResources().getString(R.string.multipledestinationlocationsname));
				tvDestinationAddress.setVisibility(View.GONE);
				tvDestinationPostalCity.setVisibility(View.GONE);
				
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvDestinationValue.getLayoutParams();
				params.height = LayoutUtils.getRowHeight(getContext());
				tvDestinationValue.setLayoutParams(params);

				
			} else if (PreferencesHelper.getInstance().getCurrentWaybillHasPlanning() || waybill.isTemplateChooseDestination()) {
				TBLocation location = PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation();
				if (location != null) {
					tvDestinationValue.setText(location.getName());
					tvDestinationAddress.setText(location.getAddress());
					tvDestinationPostalCity.setText(location.getPostalCode() + " " + location.getCity());

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvDestinationValue.getLayoutParams();
					params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					tvDestinationValue.setLayoutParams(params);
				} else {
					tvDestinationValue.setText(getResources().getString(R.string.location_not_known_label));
					tvDestinationAddress.setVisibility(View.GONE);
					tvDestinationPostalCity.setVisibility(View.GONE);

					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvDestinationValue.getLayoutParams();
					params.height = LayoutUtils.getRowHeight(getContext());
					tvDestinationValue.setLayoutParams(params);
				}
			} else {
				tvDestinationAddress.setVisibility(View.VISIBLE);
				tvDestinationPostalCity.setVisibility(View.VISIBLE);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tvDestinationValue.getLayoutParams();
				params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
				tvDestinationValue.setLayoutParams(params);

			}
			
			if (tvReferenceValue != null) {
				tvReferenceValue.setText(waybill.getTemplateReference());
			}
			
			tvProductValue.setText(waybill.getTemplateProduct());
			tvWasteCodeValue.setText(waybill.getTemplateWasteCode());
			
			// Without a truck license the row is relabelled and shows the truck reference instead.
			if (TextUtils.isEmpty(PreferencesHelper.getInstance().getTruckLicense())) {
				tvLicenseText.setText(getResources().getString(R.string.material));
				tvLicenseValue.setText(PreferencesHelper.getInstance().getTruckReference());
			} else {
				tvLicenseText.setText(getResources().getString(R.string.license_label));
				tvLicenseValue.setText(PreferencesHelper.getInstance().getTruckLicense());
			}
			if (waybill.isTemplateRepetitive()) {
				tvRepetitiveValue.setText(getResources().getString(R.string.yes_label));
				
			} else {
				tvRepetitiveValue.setText(getResources().getString(R.string.no_label));
			}
		}
	}

	/**
	 * Sets the baseline button row: an overridable origin or destination shows abort and load and
	 * hides finish and unload; any other waybill hides load and unload and lets
	 * updateWeighingButton and updateAbortButton decide the rest. It reads the active trip without
	 * a null check, so it relies on initTrip's check.
	 */
	protected void setFirstLayout() {
		Waybill waybill = Trip.getActiveTrip(getContext()).getWaybill();
		if (waybill != null) {
			
			
			if (waybill.isSettingOverridableOrigin()) {
				leftButtonSeparator.setVisibility(View.VISIBLE);
				rightButtonSeparator.setVisibility(View.GONE);
				btAbort.setVisibility(View.VISIBLE);
				// Both overridable branches set the same visibility; finish is shown later only by
				// updateLayoutAfterPartialMutation.
				btFinish.setVisibility(View.GONE);
				btLoad.setVisibility(View.VISIBLE);
				btUnload.setVisibility(View.GONE);
			} else if (waybill.isSettingOverridableDestination()) {
				leftButtonSeparator.setVisibility(View.VISIBLE);
				rightButtonSeparator.setVisibility(View.GONE);
				btAbort.setVisibility(View.VISIBLE);
				btFinish.setVisibility(View.GONE);
				btLoad.setVisibility(View.VISIBLE);
				btUnload.setVisibility(View.GONE);
			} else {
				leftButtonSeparator.setVisibility(View.VISIBLE);
				rightButtonSeparator.setVisibility(View.GONE);
				btAbort.setVisibility(View.VISIBLE);
				btLoad.setVisibility(View.GONE);
				btUnload.setVisibility(View.GONE);
				
				updateWeighingButton(waybill);
				updateAbortButton(waybill);
			}
			
			
			// Finish title: an overridable origin with the signature-4 setting gives the continue
			// title, any other overridable waybill the finish title, and a non-overridable one the
			// finish-trip title.
			if (waybill.isSettingOverridableOrigin() && waybill.isSettingSignSignature4()) {
				btFinish.setText(getResources().getString(R.string.continue_btn_title));
			} else if (waybill.isSettingOverridableDestination() || waybill.isSettingOverridableOrigin()) {
				btFinish.setText(getResources().getString(R.string.finish_btn_title));
			} else {
				btFinish.setText(getResources().getString(R.string.finish_trip_btn_title));
			}
		}
	}
	/**
	 * Called from initTrip once the partial mutations are recorded as done: finish replaces abort
	 * and the separators swap. For an overridable origin, load also disappears once the waybill
	 * has weighings; for an overridable destination, unload replaces load.
	 */
	public void updateLayoutAfterPartialMutation(Waybill waybill) {
		if (waybill != null) {
			if (waybill.isSettingOverridableOrigin()) {
				// After a partial mutation an estimation is allowed for the origin, so show the finish button
				
				btAbort.setVisibility(View.GONE);
				btFinish.setVisibility(View.VISIBLE);
				leftButtonSeparator.setVisibility(View.GONE);
				rightButtonSeparator.setVisibility(View.VISIBLE);
				btFinishRepetitive.setVisibility(View.GONE);
				
				// Any weighing on the waybill hides load and the right separator together, leaving
				// finish as the only main action.
				if (waybill.getWeighings().size() > 0) {
					btLoad.setVisibility(View.GONE);
					rightButtonSeparator.setVisibility(View.GONE);
				}
				

			} else if (waybill.isSettingOverridableDestination()) {
				btAbort.setVisibility(View.GONE);
				btFinish.setVisibility(View.VISIBLE);
				leftButtonSeparator.setVisibility(View.GONE);
				rightButtonSeparator.setVisibility(View.VISIBLE);
				
				
				btFinishRepetitive.setVisibility(View.GONE);
				
				btLoad.setVisibility(View.GONE);
				btUnload.setVisibility(View.VISIBLE);
				
				
			}
		}
		
	}
	/**
	 * Swaps load for unload without touching the other buttons, so it composes with the
	 * partial-mutation update that runs just before it.
	 */
	public void updateLayoutAfterLoad() {
		btLoad.setVisibility(View.GONE);
		btUnload.setVisibility(View.VISIBLE);
		
		
	}
	/**
	 * Weigh replaces finish while the weighing-moment setting is 1 or 2, preferences record no
	 * weighing executed before trip end, and the origin is not overridable; e.g. moment 2 with no
	 * weighing shows weigh, and once the preference flips finish returns.
	 */
	public void updateWeighingButton(Waybill waybill) {
		if ((waybill.getSettingWeighingMoment() == 1 || waybill.getSettingWeighingMoment() == 2) && 
				!PreferencesHelper.getInstance().getWeighingExecutedBeforeTripEnd() && !waybill.isSettingOverridableOrigin()) {
			btFinish.setVisibility(View.GONE);
			btWeigh.setVisibility(View.VISIBLE);
		} else {
			btFinish.setVisibility(View.VISIBLE);
			btWeigh.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Cases are tested in order and the first match wins: repetitive non-overridable waybills past
	 * the first trip, or moment 1 or 2 with a weighing already executed, get finish-repetitive
	 * instead of abort; an overridable destination with a loaded amount above zero, or an
	 * overridable origin with estimations, hides both; otherwise abort shows. E.g. trip count 2 on
	 * a repetitive waybill takes the first case, while count 1 falls through.
	 */
	public void updateAbortButton(Waybill waybill) {
		if ((waybill.isTemplateRepetitive() && !waybill.isSettingOverridableOrigin() && !waybill.isSettingOverridableDestination() && PreferencesHelper.getInstance().getTripCount() > 1) || 
				((waybill.getSettingWeighingMoment() == 1 || waybill.getSettingWeighingMoment() == 2) && PreferencesHelper.getInstance().getWeighingExecutedBeforeTripEnd())) {
			// Show finishRepetitive button
			btAbort.setVisibility(View.GONE);
			btFinishRepetitive.setVisibility(View.VISIBLE);
			// The same button reads as sign when the signature-4 setting is on and as finish
			// otherwise.
			if (waybill.isSettingSignSignature4()) {
				btFinishRepetitive.setText(getResources().getString(R.string.sign_btn_title));
			} else {
				btFinishRepetitive.setText(getResources().getString(R.string.finish_btn_title));
			}
			
		} else if (waybill.isSettingOverridableDestination() && PreferencesHelper.getInstance().getTotalAmountLoaded().compareTo(BigDecimal.ZERO) > 0) {
			btAbort.setVisibility(View.GONE);
			btFinishRepetitive.setVisibility(View.GONE);
		} else if (waybill.isSettingOverridableOrigin() && waybill.getEstimatedWeights().size() > 0) {
			btAbort.setVisibility(View.GONE);
			btFinishRepetitive.setVisibility(View.GONE);
		}
		else {
			btAbort.setVisibility(View.VISIBLE);
			btFinishRepetitive.setVisibility(View.GONE);
		}
	}

	/**
	 * TripListener callback: origin or destination text and the map buttons are redrawn from the
	 * active trip, which must exist here.
	 */
	public void destinationLocationUpdated() {
		setTemplateText(Trip.getActiveTrip(getContext()).getWaybill());
		updateSettingsDependentViews();
	}
	
	public void originLocationUpdated() {
		setTemplateText(Trip.getActiveTrip(getContext()).getWaybill());
		updateSettingsDependentViews();
	}

	/**
	 * Trip callbacks can arrive while the fragment is not attached, so the update runs only when
	 * added; it refreshes waybill fields and addresses but not the lists or buttons.
	 */
	public void tripUpdated() {
		if (isAdded()) {
			
			setWeighbillInfo();
			setTemplateText(Trip.getActiveTrip(getContext()).getWaybill());
		}
	}
	
	/**
	 * Weighing results are received elsewhere; the list is rebuilt on the next initTrip.
	 */
	public void weighingReceived(Weighing weighing) {
		// Not needed while trip is shown
	}
	public void weighingFailed(String errorCode, String errorMessage) {
		// Not needed while trip is shown
		
	}
	
	public void updateTripCount() {
		tvTripCountValue.setText(String.valueOf(PreferencesHelper.getInstance().getTripCount()));
	}
	/**
	 * Offers today and the next five days, each set to midnight, leaving out the day matching the
	 * current delivery date, so the list has 5 or 6 entries. Picking one hands its calendar to the
	 * host; the dialog is shown directly and kept in deliveryDatePickerDialog.
	 */
	private void showDeliveryDatePicker() {
		Trip trip = Trip.getActiveTrip(getContext());
		GregorianCalendar deliveryDate = null;
		if (trip != null) {
			deliveryDate = trip.getWaybill().getDeliveryDate();
		}
		
		// Options are compared through this date string, so the time of day of the stored delivery
		// date does not matter.
		String currentDateString = DateTimeUtils.dateStringFromDate(deliveryDate);
		
		
		GregorianCalendar today = new GregorianCalendar();
		// The six-argument set clears hours, minutes and seconds but leaves the date as found.
		today.set(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH), today.get(GregorianCalendar.DATE), 0, 0, 0);
		GregorianCalendar tomorrow = new GregorianCalendar();
		// Days are added as fixed hour counts in int arithmetic; the largest, 120 * 3600 * 1000 =
		// 432,000,000, stays below Integer.MAX_VALUE.
		tomorrow.setTimeInMillis(tomorrow.getTimeInMillis() + (24 * 3600 * 1000));
		tomorrow.set(tomorrow.get(GregorianCalendar.YEAR), tomorrow.get(GregorianCalendar.MONTH), tomorrow.get(GregorianCalendar.DATE), 0, 0, 0);
		
		GregorianCalendar dayAfterTomorrow = new GregorianCalendar();
		dayAfterTomorrow.setTimeInMillis(dayAfterTomorrow.getTimeInMillis() + (48 * 3600 * 1000));
		dayAfterTomorrow.set(dayAfterTomorrow.get(GregorianCalendar.YEAR), dayAfterTomorrow.get(GregorianCalendar.MONTH), dayAfterTomorrow.get(GregorianCalendar.DATE), 0, 0, 0);
		
		GregorianCalendar twoDaysAfterTomorrow = new GregorianCalendar();
		twoDaysAfterTomorrow.setTimeInMillis(twoDaysAfterTomorrow.getTimeInMillis() + (72 * 3600 * 1000));
		twoDaysAfterTomorrow.set(twoDaysAfterTomorrow.get(GregorianCalendar.YEAR), twoDaysAfterTomorrow.get(GregorianCalendar.MONTH), twoDaysAfterTomorrow.get(GregorianCalendar.DATE), 0, 0, 0);
		
		GregorianCalendar threeDaysAfterTomorrow = new GregorianCalendar();
		threeDaysAfterTomorrow.setTimeInMillis(threeDaysAfterTomorrow.getTimeInMillis() + (96 * 3600 * 1000));
		threeDaysAfterTomorrow.set(threeDaysAfterTomorrow.get(GregorianCalendar.YEAR), threeDaysAfterTomorrow.get(GregorianCalendar.MONTH), threeDaysAfterTomorrow.get(GregorianCalendar.DATE), 0, 0, 0);
		
		GregorianCalendar fourDaysAfterTomorrow = new GregorianCalendar();
		fourDaysAfterTomorrow.setTimeInMillis(fourDaysAfterTomorrow.getTimeInMillis() + (120 * 3600 * 1000));
		fourDaysAfterTomorrow.set(fourDaysAfterTomorrow.get(GregorianCalendar.YEAR), fourDaysAfterTomorrow.get(GregorianCalendar.MONTH), fourDaysAfterTomorrow.get(GregorianCalendar.DATE), 0, 0, 0);
		
		String todayString = DateTimeUtils.getDisplayDateString(getContext(), today);
		String tomorrowString = DateTimeUtils.getDisplayDateString(getContext(), tomorrow);
		String dayAfterTomorrowString = DateTimeUtils.getDisplayDateString(getContext(), dayAfterTomorrow);
		String twoDaysAfterTomorrowString = DateTimeUtils.getDisplayDateString(getContext(), twoDaysAfterTomorrow);
		String threeDaysAfterTomorrowString = DateTimeUtils.getDisplayDateString(getContext(), threeDaysAfterTomorrow);
		String fourDaysAfterTomorrowString = DateTimeUtils.getDisplayDateString(getContext(), fourDaysAfterTomorrow);
			
		ArrayList<OptionsItem> options = new ArrayList<OptionsItem>();
		// E.g. with a delivery date of tomorrow, the list holds today and the four days after
		// tomorrow.
		if (!DateTimeUtils.dateStringFromDate(today).equals(currentDateString)) {
			options.add(new DatePickerItem(null, todayString, today));
		}
		if (!DateTimeUtils.dateStringFromDate(tomorrow).equals(currentDateString)) {
			options.add(new DatePickerItem(null, tomorrowString, tomorrow));
		}
		if (!DateTimeUtils.dateStringFromDate(dayAfterTomorrow).equals(currentDateString)) {
			options.add(new DatePickerItem(null, dayAfterTomorrowString, dayAfterTomorrow));
		}
		if (!DateTimeUtils.dateStringFromDate(twoDaysAfterTomorrow).equals(currentDateString)) {
			options.add(new DatePickerItem(null, twoDaysAfterTomorrowString, twoDaysAfterTomorrow));
		}
		if (!DateTimeUtils.dateStringFromDate(threeDaysAfterTomorrow).equals(currentDateString)) {
			options.add(new DatePickerItem(null, threeDaysAfterTomorrowString, threeDaysAfterTomorrow));
		}
		if (!DateTimeUtils.dateStringFromDate(fourDaysAfterTomorrow).equals(currentDateString)) {
			options.add(new DatePickerItem(null, fourDaysAfterTomorrowString, fourDaysAfterTomorrow));
		}
		
		final OptionsItemAdapter optionsItemAdapter = new OptionsItemAdapter(getContext(), R.layout.row_optionsitem, options);
		Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getResources().getString(R.string.updatedeliverydatetitle));

		// which is the position in the adapter, which follows the options list; every option is a
		// DatePickerItem, so the cast holds.
		builder.setAdapter(optionsItemAdapter, new SingleDialogOnClickListener() {
			@Override
			public void onSingleClick(DialogInterface dialog, int which) {
				DatePickerItem current = ((DatePickerItem) optionsItemAdapter.getItem(which));
				GregorianCalendar date = current.getDate();
				
				FragmentTripEventListener eventListener = mListenerReference.get();
				if (eventListener != null) {
					eventListener.tripChangedDeliveryDate(date);
				}
			}
		});
		
		
		builder.setNeutralButton(getResources().getString(R.string.cancel), null);
		
		// show() both builds and displays the dialog and returns it, which is what
		// onSaveInstanceState and onDestroy check.
		deliveryDatePickerDialog = builder.show();
		
	}
	
	/**
	 * Builds the view URL from the base-URL resource, a fixed path, the serial and a query
	 * parameter, then opens it in any app that handles ACTION_VIEW; when none can, a warning
	 * dialog goes through the host.
	 */
	private void showWaybillPdf(String serial) {
		String urlString = getResources().getString(R.string.AM_BASE_URL) + "/begeleidingsbrieven/publicView/" + serial + "?layout=false";
		
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		
		PackageManager packageManager = getContext().getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(viewIntent, 0);

		// An empty match list means startActivity would throw ActivityNotFoundException, so the
		// warning is shown instead.
		boolean isIntentSafe = list.size() > 0;
		if (isIntentSafe) {
			startActivity(viewIntent);
		} else {
			Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(getResources().getString(R.string.warning));
			builder.setMessage(getResources().getString(R.string.cannotopenbgburl));
			builder.setNeutralButton(getResources().getString(R.string.ok), null);

			FragmentTripEventListener eventListener = mListenerReference.get();
			if (eventListener != null) {
				eventListener.showAlertDialog(builder);
			}
		}
		
		
		
	}
	/**
	 * Details is added first and the URL option only for a non-empty URL, so position 0 always
	 * means details and position 1 exists only when there is a URL.
	 */
	private void showWeighingOptions(final Weighing weighing) {
		
		ArrayList<OptionsItem> options = new ArrayList<OptionsItem>();
		
		options.add(new OptionsItem(null, getResources().getString(R.string.showweighingdetails)));
		
		if (!TextUtils.isEmpty(weighing.getUrl())) {
			options.add(new OptionsItem(null, getResources().getString(R.string.openweighingurl)));
		}
		
		final OptionsItemAdapter optionsItemAdapter = new OptionsItemAdapter(getContext(), R.layout.row_optionsitem, options);
		Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getResources().getString(R.string.weighing));

		builder.setAdapter(optionsItemAdapter, new SingleDialogOnClickListener() {
			@Override
			public void onSingleClick(DialogInterface dialog, int which) {
				FragmentTripEventListener eventListener = mListenerReference.get();
				
				switch (which) {
				case 0:
					Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(getResources().getString(R.string.weighing));
					builder.setCancelable(true);
					builder.setNeutralButton(getResources().getString(R.string.ok), null);

					// Create view
					ScrollView weighingDetailsView = (ScrollView) getLayoutInflater((Bundle) null).inflate(R.layout.weighingdetailsview, null);
					RegularTextView tvSerialNameValue = weighingDetailsView.findViewById(R.id.weighingdetails_tvserialname);
					tvSerialNameValue.setText(weighing.getWeighingSerial());
					
					RegularTextView tvDateNameValue = weighingDetailsView.findViewById(R.id.weighingdetails_tvdatename);
					tvDateNameValue.setText(DateTimeUtils.getDisplayDateTimeString(getContext(), weighing.getTimestamp()));
					
					RegularTextView tvTypeNameValue = weighingDetailsView.findViewById(R.id.weighingdetails_tvtypename);
					
					// German number format groups with dots and uses a comma for decimals, e.g.
					// 12345.5 is shown as "12.345,5" followed by the kilogram label.
					DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);
					
					LinearLayout weight1Layout = weighingDetailsView.findViewById(R.id.weighingdetails_weight1layout);
					BoldTextView tvWeight1Text = weighingDetailsView.findViewById(R.id.weighingdetails_tvweight1text);
					RegularTextView tvWeight1Value = weighingDetailsView.findViewById(R.id.weighingdetails_tvweight1name);
					tvWeight1Value.setText(decimalFormat.format(weighing.getWeight1()) + " " + getResources().getString(R.string.kg));

					LinearLayout weight2Layout = weighingDetailsView.findViewById(R.id.weighingdetails_weight2layout);
					BoldTextView tvWeight2Text = weighingDetailsView.findViewById(R.id.weighingdetails_tvweight2text);
					RegularTextView tvWeight2Value = weighingDetailsView.findViewById(R.id.weighingdetails_tvweight2name);
					tvWeight2Value.setText(decimalFormat.format(weighing.getWeight2()) + " " + getResources().getString(R.string.kg));
					
					BoldTextView tvNettoWeightText = weighingDetailsView.findViewById(R.id.weighingdetails_tvnettoweighttext);
					RegularTextView tvNettoWeightValue = weighingDetailsView.findViewById(R.id.weighingdetails_tvnettoweightname);
					tvNettoWeightValue.setText(weighing.getWeightDisplayString(getContext()));
					
					// Mutation and manual entries hide both raw weights and keep only the net row,
					// which mutations relabel as amount; the weighing kinds label the two weights
					// as gross and tare, except SecondWeighing, which labels them first and
					// second; any other type shows unknown.
					switch (weighing.getType()) {
					case Mutation:
						tvTypeNameValue.setText(getResources().getString(R.string.mutation_label));
						weight1Layout.setVisibility(View.GONE);
						weight2Layout.setVisibility(View.GONE);
						tvNettoWeightText.setText(getResources().getString(R.string.amount));
						break;
					case Weighing:
						
						tvTypeNameValue.setText(getResources().getString(R.string.weighing));
						tvWeight1Text.setText(getResources().getString(R.string.bruto_weight_label));
						tvWeight2Text.setText(getResources().getString(R.string.tarra_weight_label));
						break;
					case ComboWeighing:

						tvTypeNameValue.setText(getResources().getString(R.string.comboweighing));
						tvWeight1Text.setText(getResources().getString(R.string.bruto_weight_label));
						tvWeight2Text.setText(getResources().getString(R.string.tarra_weight_label));
						
						break;
					case TarraWeighing:
						tvTypeNameValue.setText(getResources().getString(R.string.tarraweighing));
						tvWeight1Text.setText(getResources().getString(R.string.bruto_weight_label));
						tvWeight2Text.setText(getResources().getString(R.string.tarra_weight_label));
						
						break;
					case SecondWeighing:

						tvTypeNameValue.setText(getResources().getString(R.string.firstsecondweighing));
						tvWeight1Text.setText(getResources().getString(R.string.firstweighing));
						tvWeight2Text.setText(getResources().getString(R.string.secondweighing));
						
						break;
					case ManualWeighing:

						tvTypeNameValue.setText(getResources().getString(R.string.manual_weight));
						weight1Layout.setVisibility(View.GONE);
						weight2Layout.setVisibility(View.GONE);
						break;
					default:
						tvTypeNameValue.setText(getResources().getString(R.string.unknown));
						weight1Layout.setVisibility(View.GONE);
						weight2Layout.setVisibility(View.GONE);
						break;
					}
					
					

					builder.setView(weighingDetailsView);
					
					if (eventListener != null) {
						eventListener.showAlertDialog(builder);
					}
					break;
				case 1:
					String urlString = weighing.getUrl();
					if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
						urlString = getResources().getString(R.string.WN_BASE_URL) + weighing.getUrl();
					}
					
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
					
					PackageManager packageManager = getContext().getPackageManager();
					List<ResolveInfo> list = packageManager.queryIntentActivities(viewIntent, 0);

					boolean isIntentSafe = list.size() > 0;
					if (isIntentSafe) {
						startActivity(viewIntent);
					} else {
						Builder secondBuilder = new AlertDialog.Builder(getContext());
						secondBuilder.setTitle(getResources().getString(R.string.warning));
						secondBuilder.setMessage(getResources().getString(R.string.cannotopenweighingurl));
						secondBuilder.setNeutralButton(getResources().getString(R.string.ok), null);

						if (eventListener != null) {
							eventListener.showAlertDialog(secondBuilder);
						}
					}
					break;
				
				default:
					break;
				}
				
			}
		});
		
		
		// Cancel closes the options dialog without a choice.
		builder.setNeutralButton(getResources().getString(R.string.cancel), null);
		
		FragmentTripEventListener eventListener = mListenerReference.get();
		if (eventListener != null) {
			eventListener.showAlertDialog(builder);
		}
		
		
	}


	/**
	 * Builds a state list: the pressed state gets the button color, and the normal state gets row
	 * color 1 when rowCount is 1 and row color 2 for any other value.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	protected void setRowBackgroundColor(View viewToColor, int rowCount) {
		
		// Sets the row background for the pressed state and, depending on the row (1 or 2), for the normal state
		StateListDrawable drawable = new StateListDrawable();
		// Eight zero radii give square corners on all four sides.
		float[] radii = new float[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		
		RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
		
		// Both drawables share one shape, since only their paints differ.
		ShapeDrawable pressedDrawable = new ShapeDrawable(roundRectShape);
		pressedDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		pressedDrawable.getPaint().setColor(getResources().getColor(R.color.bgbbuttoncolor));
		
		ShapeDrawable enabledDrawable = new ShapeDrawable(roundRectShape);
		enabledDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		
		if (rowCount == 1) {
			enabledDrawable.getPaint().setColor(getResources().getColor(R.color.listviewrow1background));
		} else {
			enabledDrawable.getPaint().setColor(getResources().getColor(R.color.listviewrow2background));
		}
		
		// Pressed is added first because a state list uses the first matching entry, and a pressed
		// row is also enabled.
		drawable.addState(new int[] {
			android.R.attr.state_pressed
		}, pressedDrawable);
		drawable.addState(new int[] {
			android.R.attr.state_enabled
		}, enabledDrawable);
		
		// Below API 16 only the deprecated setter exists.
		if (TBLibrary.getApiLevel() < 16) {
			viewToColor.setBackgroundDrawable(drawable);
				
		} else {
			viewToColor.setBackground(drawable);	
		}
		
	}
}
