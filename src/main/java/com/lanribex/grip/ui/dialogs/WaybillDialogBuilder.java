/*
 * Builds an alert dialog that shows the details of one waybill; the constructor does all the work,
 * so callers only need to create and show the result. The dialog inflates a details layout and
 * fills each field from the waybill, from the app-wide PreferencesHelper singleton (current
 * planning, chosen locations, truck data), and from string, colour and dimension resources. Origin
 * and destination each pick one of three displays: a "multiple locations" placeholder, the
 * location chosen for the current waybill (or "not known"), or the template's own location.
 * Missing values such as a negative estimated amount or a null delivery date show as a hyphen.
 */
package com.lanribex.grip.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.layout.widget.WaybillBoldTextView;
import com.lanribex.grip.layout.widget.WaybillRegularTextView;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

public class WaybillDialogBuilder extends AlertDialog.Builder {

	/**
	 * The template is read once here; later changes to the waybill or the preferences do not
	 * update the built dialog.
	 */
	public WaybillDialogBuilder(Context context, Waybill template) {
		super(context);

		initForTemplate(template);
	}

	/**
	 * The OK button has a null listener, so it only closes the dialog, and setCancelable(true)
	 * also lets the back key close it.
	 */
	private void initForTemplate(Waybill waybill) {
		setTitle(getContext().getResources().getString(
				R.string.waybill_label));
		setCancelable(true);
		setNeutralButton(getContext().getResources().getString(
				R.string.ok), null);

		LinearLayout layout = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.templatedetailsview, null);

		// Origin name and address are ignored when multiple origins can be
		// chosen
		WaybillRegularTextView originNameTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvoriginname);
		// Name and address lines can wrap, so long location texts show in full.
		originNameTextView.setSingleLine(false);
		WaybillRegularTextView originAddressTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvoriginaddress);
		originAddressTextView.setSingleLine(false);
		WaybillRegularTextView originPostalCodeCityTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvoriginpostalcity);
		originPostalCodeCityTextView.setSingleLine(false);

		// Planning takes precedence. With an overridable origin but planning present, this test
		// fails and the next branch shows the chosen origin. Only overridable origin without
		// planning gives the placeholder.
		if (waybill.isSettingOverridableOrigin() && !PreferencesHelper.getInstance().getCurrentWaybillHasPlanning()) {
			originNameTextView.setText(getContext().getResources().getString(
					R.string.multipleoriginlocationsname));

			originAddressTextView.setVisibility(View.GONE);
			originPostalCodeCityTextView.setVisibility(View.GONE);

			// A one-line placeholder gets the standard row height so the row keeps its size with
			// the address lines hidden.
			LinearLayout.LayoutParams layoutParams = (LayoutParams) originNameTextView
					.getLayoutParams();
			layoutParams.height = (int) getContext().getResources()
					.getDimension(R.dimen.default_row_height);
			originNameTextView.setLayoutParams(layoutParams);
		} else if (PreferencesHelper.getInstance().getCurrentWaybillHasPlanning() || waybill.isTemplateChooseOrigin()) {
			if (PreferencesHelper.getInstance().getCurrentWaybillOriginLocation() != null) {
				TBLocation origin = PreferencesHelper.getInstance()
						.getCurrentWaybillOriginLocation();
				originNameTextView.setText(origin.getName());
				originAddressTextView.setText(origin.getAddress());
				originPostalCodeCityTextView.setText(origin.getPostalCode()
						+ " " + origin.getCity());

				// Wrap content lets the multi-line name take the height it needs. The address
				// lines keep their inflated visibility in this case.
				LinearLayout.LayoutParams layoutParams = (LayoutParams) originNameTextView
						.getLayoutParams();
				layoutParams.height = LayoutParams.WRAP_CONTENT;
				originNameTextView.setLayoutParams(layoutParams);
			} else {
				// No origin has been chosen yet, so only a "not known" label is shown, at fixed
				// row height.
				originNameTextView
						.setText(getContext().getResources().getString(
								R.string.location_not_known_label));
				originAddressTextView.setVisibility(View.GONE);
				originPostalCodeCityTextView.setVisibility(View.GONE);

				LinearLayout.LayoutParams layoutParams = (LayoutParams) originNameTextView
						.getLayoutParams();
				layoutParams.height = (int) getContext().getResources()
						.getDimension(R.dimen.default_row_height);
				originNameTextView.setLayoutParams(layoutParams);
			}
		} else {
			// The origin is fixed by the template itself. The postal line joins postal code and
			// city with one space, for example "1000" and "Town" give "1000 Town".
			originNameTextView.setText(waybill.getOrigin().getName());
			originAddressTextView.setText(waybill.getOrigin().getAddress());
			originPostalCodeCityTextView.setText(waybill.getOrigin()
					.getPostalCode()
					+ " "
					+ waybill.getOrigin().getCity());

			// The address lines are made visible explicitly in this branch.
			originAddressTextView.setVisibility(View.VISIBLE);
			originPostalCodeCityTextView.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams layoutParams = (LayoutParams) originNameTextView
					.getLayoutParams();
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			originNameTextView.setLayoutParams(layoutParams);
		}

		// Destination name and address are ignored when multiple destinations
		// can be chosen
		WaybillRegularTextView destinationNameTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvdestinationname);
		// The destination fields use a colour state list, so their text colour follows the view
		// state, unlike the origin fields.
		destinationNameTextView.setTextColor(getContext().getResources()
				.getColorStateList(R.color.bgbtextcolorlist));
		destinationNameTextView.setSingleLine(false);
		WaybillRegularTextView destinationAddressTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvdestinationaddress);
		destinationAddressTextView.setTextColor(getContext().getResources()
				.getColorStateList(R.color.bgbtextcolorlist));
		destinationAddressTextView.setSingleLine(false);
		WaybillRegularTextView destinationPostalCodeCityTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvdestinationpostalcity);
		destinationPostalCodeCityTextView.setTextColor(getContext()
				.getResources().getColorStateList(R.color.bgbtextcolorlist));
		destinationPostalCodeCityTextView.setSingleLine(false);

		// The same three-way choice as for the origin, driven by the destination flags and the
		// stored destination location.
		if (waybill.isSettingOverridableDestination() && !PreferencesHelper.getInstance().getCurrentWaybillHasPlanning()) {
			destinationNameTextView.setText(getContext().getResources()
					.getString(R.string.multipledestinationlocationsname));

			destinationAddressTextView.setVisibility(View.GONE);
			destinationPostalCodeCityTextView.setVisibility(View.GONE);

			LinearLayout.LayoutParams layoutParams = (LayoutParams) destinationNameTextView
					.getLayoutParams();
			layoutParams.height = (int) getContext().getResources()
					.getDimension(R.dimen.default_row_height);
			destinationNameTextView.setLayoutParams(layoutParams);
		} else if (PreferencesHelper.getInstance().getCurrentWaybillHasPlanning() || waybill.isTemplateChooseDestination()) {
			if (PreferencesHelper.getInstance()
					.getCurrentWaybillDestinationLocation() != null) {
				TBLocation destination = PreferencesHelper.getInstance()
						.getCurrentWaybillDestinationLocation();

				destinationNameTextView.setText(destination.getName());
				destinationAddressTextView.setText(destination.getAddress());
				destinationPostalCodeCityTextView.setText(destination
						.getPostalCode() + " " + destination.getCity());

				LinearLayout.LayoutParams layoutParams = (LayoutParams) destinationNameTextView
						.getLayoutParams();
				layoutParams.height = LayoutParams.WRAP_CONTENT;
				destinationNameTextView.setLayoutParams(layoutParams);
			} else {
				destinationNameTextView.setText(getContext().getResources()
						.getString(R.string.location_not_known_label));
				destinationAddressTextView.setVisibility(View.GONE);
				destinationPostalCodeCityTextView.setVisibility(View.GONE);

				LinearLayout.LayoutParams layoutParams = (LayoutParams) destinationNameTextView
						.getLayoutParams();
				layoutParams.height = (int) getContext().getResources()
						.getDimension(R.dimen.default_row_height);
				destinationNameTextView.setLayoutParams(layoutParams);
			}
		} else {
			// The template's fixed destination, shown in the same format as the fixed origin.
			destinationNameTextView.setText(waybill.getDestination().getName());
			destinationAddressTextView.setText(waybill.getDestination()
					.getAddress());
			destinationPostalCodeCityTextView
					.setText(waybill.getDestination().getPostalCode() + " "
							+ waybill.getDestination().getCity());

			destinationAddressTextView.setVisibility(View.VISIBLE);
			destinationPostalCodeCityTextView.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams layoutParams = (LayoutParams) destinationNameTextView
					.getLayoutParams();
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			destinationNameTextView.setLayoutParams(layoutParams);
		}

		WaybillRegularTextView productNameTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvproductname);
		productNameTextView.setText(waybill.getTemplateProduct());

		WaybillBoldTextView licenseTextView = (WaybillBoldTextView) layout
				.findViewById(R.id.templatedetails_tvlicensetext);
		licenseTextView.setTextColor(getContext().getResources().getColor(
				R.color.bgbtextcolor));

		WaybillRegularTextView licenseNameTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvlicensename);
		// TextUtils.isEmpty treats null and "" alike. Without a license, the row is relabelled as
		// material and shows the truck reference instead.
		if (TextUtils.isEmpty(PreferencesHelper.getInstance().getTruckLicense())) {
			licenseTextView.setText(getContext().getResources().getString(
					R.string.material));
			licenseNameTextView.setText(PreferencesHelper.getInstance()
					.getTruckReference());
		} else {
			licenseTextView.setText(getContext().getResources().getString(
					R.string.license_label));
			licenseNameTextView.setText(PreferencesHelper.getInstance()
					.getTruckLicense());
		}

		WaybillRegularTextView referenceNameTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvreferencename);
		referenceNameTextView.setText(waybill.getTemplateReference());

		WaybillRegularTextView referenceNumberValueTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvreferencenumbervalue);
		referenceNumberValueTextView.setText(waybill.getReferenceNumber());

		WaybillRegularTextView processMethodValueTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvprocessmethodvalue);
		processMethodValueTextView.setText(waybill.getProcessMethod());

		WaybillRegularTextView eularCodeValueTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tveuralcodevalue);
		eularCodeValueTextView.setText(waybill.getEuralCode());

		WaybillRegularTextView amountNameTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvamountname);
		amountNameTextView.setText(waybill.getAmountDescription());

		WaybillRegularTextView estimatedAmountNameTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvestimatedamountname);
		estimatedAmountNameTextView.setTextColor(getContext().getResources()
				.getColor(R.color.bgbtextcolor));

		// The amount is turned into a BigDecimal through its double value just for the sign test;
		// the formatted text builds its own BigDecimal the same way.
		BigDecimal estimatedAmount = new BigDecimal(waybill
				.getEstimatedAmount().doubleValue());
		// Zero and positive amounts are shown as the formatted number, a space, then the unit
		// label from the template's unit type, for example 12.5 becomes "<formatted 12.5> <unit>".
		if (estimatedAmount.compareTo(BigDecimal.ZERO) >= 0) {
			estimatedAmountNameTextView.setText(String.format("%s %s",
					Utilities.formatAmount(
							new BigDecimal(waybill.getEstimatedAmount()
									.doubleValue()),
							waybill.getTemplateUnitType()), UnitTypes
							.stringForUnitType(getContext(),
									waybill.getTemplateUnitType())));
		} else {
			// A negative amount shows a hyphen instead of a number.
			estimatedAmountNameTextView.setText(getContext().getResources()
					.getString(R.string.hyphen_character));
		}

		WaybillRegularTextView goodsItemDesignationTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvgoodsitemdesignationvalue);
		goodsItemDesignationTextView.setText(waybill
				.getGoodsItemDesignation());
		goodsItemDesignationTextView.setSingleLine(false);

		WaybillRegularTextView deliveryDateValueTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvdeliverydatevalue);
		GregorianCalendar deliveryDate = waybill.getDeliveryDate();
		// A null delivery date shows a hyphen. Otherwise the date's display string is shown with
		// its first character upper-cased.
		if (deliveryDate != null) {
			deliveryDateValueTextView.setText(Utilities
					.capitalizeFirstCharacter(DateTimeUtils.getDisplayDateString(getContext(),
							deliveryDate)));
		} else {
			deliveryDateValueTextView.setText(getContext().getResources()
					.getString(R.string.hyphen_character));
		}

		WaybillRegularTextView serialNameTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvserialname);
		serialNameTextView.setText(waybill.getSerial());

		WaybillRegularTextView keyNameTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvkeyname);
		keyNameTextView.setText(waybill.getKey());

		WaybillRegularTextView repetitiveValueTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvrepetitivevalue);
		repetitiveValueTextView.setTextColor(getContext().getResources()
				.getColor(R.color.bgbtextcolor));
		// The repetitive flag shows as the localized yes or no label.
		if (waybill.isTemplateRepetitive()) {
			repetitiveValueTextView.setText(getContext().getResources()
					.getString(R.string.yes_label));
		} else {
			repetitiveValueTextView
					.setText(getContext().getResources().getString(
							R.string.no_label));
		}

		WaybillRegularTextView wasteCodeNameValueTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvwastecodename);
		wasteCodeNameValueTextView.setText(waybill.getTemplateWasteCode());

		WaybillRegularTextView templateUUIDTextView = (WaybillRegularTextView) layout
				.findViewById(R.id.templatedetails_tvuuidname);
		templateUUIDTextView.setText(waybill.getUuid());
		// The UUID may be long, so it is allowed to wrap over several lines.
		templateUUIDTextView.setSingleLine(false);

		// Only the fully filled layout is passed to the builder as the dialog body, so every field
		// is set before the dialog is created.
		setView(layout);
	}
}
