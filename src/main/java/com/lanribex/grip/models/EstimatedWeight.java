/*
 * Holds one estimated weight record (id, kilograms, density, date, location id) and moves it
 * between JSON, an Android Parcel and display text. Weight is always stored in kilograms, and
 * getWeight and getWeightDisplayString convert it to the requested unit. The static
 * sendEstimatedWeight posts a new weight through AMv3HttpClient and builds an EstimatedWeight from
 * the server reply. It then reports back through SendEstimatedWeightListener: onSuccess with the
 * new object, or onError with an Error whose string code depends on the failure type. A null
 * listener is allowed, and then the result is dropped.
 */
package com.lanribex.grip.models;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.network.AMv3HttpClient;
import com.lanribex.grip.network.GripV3HttpClient;
import com.lanribex.library.TBV3ErrorMessageParser;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model of an Estimated weight class used in the APP.
 *
 */
public class EstimatedWeight implements Parcelable {

    /**
     * Set to -1 by the JSON constructor when the "id" key is absent.
     */
    private int mId;
    /**
     * Always in kilograms, and the getters derive tonnes and cubic values from it.
     */
    private double mWeightInKg;
    /**
     * Used only for the cubic conversion, where zero or a negative value counts as 1.
     */
    private double mDensity;
    private int mLocationId;
    /**
     * Must be non-null before toJson or writeToParcel, because both read its time in millis.
     */
    private GregorianCalendar mDate;


    /**
     * Rebuilds instances through the Parcel constructor, so that constructor's read order is what
     * decides how the fields are restored.
     */
    public static final Parcelable.Creator<EstimatedWeight> CREATOR = new Parcelable.Creator<EstimatedWeight>() {

        @Override
        public EstimatedWeight createFromParcel(Parcel source) {
            return new EstimatedWeight(source);
        }

        @Override
        public EstimatedWeight[] newArray(int size) {
            return new EstimatedWeight[size];
        }
    };

    /**
     * The given calendar is kept as is, not copied, so later changes the caller makes to it show
     * through in this object.
     */
    public EstimatedWeight(int id, double weightInKg, double density, GregorianCalendar date, int locationId) {
        mId = id;
        mWeightInKg = weightInKg;
        mDensity = density;
        mDate = date;
        mLocationId = locationId;

    }

    /**
     * Missing keys fall back to defaults: id -1, weight and density 0, location id 0, and the date
     * to the current time.
     */
    public EstimatedWeight(JSONObject jsonObject) {
        mId = jsonObject.optInt("id", -1);
        mWeightInKg = jsonObject.optDouble("weight", 0);
        mDensity = jsonObject.optDouble("density", 0);
        mDate = new GregorianCalendar();
        long date_timestamp = jsonObject.optLong("date", -1);
        // A stored "date" of -1 is taken as absent and leaves the calendar at the moment of
        // construction.
        if (date_timestamp != -1) {
            mDate.setTimeInMillis(date_timestamp);
        }
        mLocationId = jsonObject.optInt("location_id",0);

    }


    /**
     * Reads id, weight, location id, density and then date, in exactly the order writeToParcel
     * writes them; changing one order without the other would mix up fields.
     */
    public EstimatedWeight(Parcel source) {
        mId = source.readInt();
        mWeightInKg = source.readDouble();
        mLocationId = source.readInt();
        mDensity = source.readDouble();
        mDate = new GregorianCalendar();
        mDate.setTimeInMillis(source.readLong());

    }

    /**
     * Uses the same keys the JSON constructor reads, so the output can be read back into an equal
     * object, with the date as epoch millis.
     */
    public JSONObject toJson() {
        JSONObject estimatedWeightJsonObject = new JSONObject();
        try {
            estimatedWeightJsonObject.put("id", mId);
            estimatedWeightJsonObject.put("weight", mWeightInKg);
            estimatedWeightJsonObject.put("density", mDensity);
            estimatedWeightJsonObject.put("date", mDate.getTimeInMillis());
            estimatedWeightJsonObject.put("location_id",mLocationId);

        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return estimatedWeightJsonObject;
    }

    /**
     * Accessor to retrieve the weight of this Estimated weight
     * @return The weight in the unit type requested of this Estimated weight
     */
    public double getWeight(UnitTypes.UnitType unitType) {
        // With unitType TONNE, 2500 kg returns 2.5. With CUBIC and density 0.5, the result is 2.5
        // / 0.5 = 5. Any other unit returns kilograms unchanged, and a null unitType throws.
        double weight = mWeightInKg;

        if (unitType.equals(UnitTypes.UnitType.TONNE)) {
            weight = weight / 1000;
        } else if (unitType.equals(UnitTypes.UnitType.CUBIC)) {
            double density = mDensity> 0 ? mDensity: 1;
            weight = weight / 1000 / density;
        }

        return weight;
    }

    /**
     * Accessor to retrieve a display string of the weight depending on the unit type
     * @return The weight string of this weight
     */
    public String getWeightDisplayString(Context context, UnitTypes.UnitType unitType) {
        // Converts the weight the same way getWeight does, then joins the amount formatted for
        // that unit and the unit's localized label with a single space.
        double weight = mWeightInKg;

        if (unitType.equals(UnitTypes.UnitType.TONNE)) {
            weight = weight / 1000;
        } else if (unitType.equals(UnitTypes.UnitType.CUBIC)) {
            double density = mDensity> 0 ? mDensity: 1;
            weight = weight / 1000 / density;
        }

        String weightValue = Utilities.formatAmount(weight, unitType);
        return String.format("%s %s", weightValue, UnitTypes.stringForUnitType(context, unitType));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay in step with the Parcel constructor. The date goes as a long of
     * epoch millis, so the calendar's time zone is not carried across.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeDouble(mWeightInKg);
        dest.writeInt(mLocationId);
        dest.writeDouble(mDensity);
        dest.writeLong(mDate.getTimeInMillis());
    }

    /**
     * Accessor to the the id of this weigh
     *
     * @return The id of the this weight
     */
    public int getId() {
        return mId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    /**
     * Accessor to the the density of this weight
     *
     * @return The density of the this weight
     */
    public double getDensity() {
        return mDensity;
    }

    /**
     * Accessor to the the date of this weight
     *
     * @return The date of the this weight
     */
    public GregorianCalendar getDate() {
        // Returns the stored calendar itself, so changes by the caller alter this weight's date.
        return mDate;
    }


    public interface SendEstimatedWeightListener {

        /**
         * Callback method called when the method {@link EstimatedWeight#sendEstimatedWeight(Context, String, double, UnitTypes.UnitType, int, Location, SendEstimatedWeightListener)}
         * has completed without any error
         *
         * @param estimatedWeight New instance of the weight send to the AM Server
         */
        void onSuccess(EstimatedWeight estimatedWeight);

        /**
         * Callback method called when the method {@link EstimatedWeight#sendEstimatedWeight(Context, String, double, UnitTypes.UnitType, int, Location, SendEstimatedWeightListener)}
         * has returned an error
         *
         * @param error Error to be managed by the caller context
         */
        void onError(com.lanribex.grip.models.Error error);
    }

    /**
     * weightValue is sent as given, with unitType's value under "unity_type". The response reaches
     * the listener through either onSuccess or onError, and unitType must be non-null.
     */
    public static void sendEstimatedWeight(final Context context, String waybillSerial, double weightValue, UnitTypes.UnitType unitType,
                                         int locationId, Location location, final SendEstimatedWeightListener listener) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("waybill_serial", waybillSerial);
            jsonBody.put("weight", weightValue);
            jsonBody.put("unity_type", unitType.getValue());
            jsonBody.put("location_id", locationId);
            // Coordinates are optional, and without a location the three keys are left out of the
            // body.
            if (location != null) {
                jsonBody.put("latitude", location.getLatitude());
                jsonBody.put("longitude", location.getLongitude());
                jsonBody.put("altitude", location.getAltitude());
            }
        } catch (JSONException e) {
            // Only non-finite numbers make put throw here; the request is still posted with the
            // keys put before the failure.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        AMv3HttpClient messageHttpClient = AMv3HttpClient.getInstance(context);
        messageHttpClient.post("waybill/save_estimated_weight", null, jsonBody, null, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The id is read with optString, so a missing id gives -1. The other fields
                    // use getString, and a missing key throws JSONException, which leads to the
                    // G395 error below.
                    int id = Utilities.checkJsonIntValue(context, response.optString("id"), -1);
                    double density = Utilities.checkJsonDoubleValue(context, response.getString("density"));
                    double weight = Utilities.checkJsonDoubleValue(context, response.getString("weight"));
                    String date = Utilities.checkJsonStringValue(context, response.getString("date"));
                    int location_id = Utilities.checkJsonIntValue(context, response.getString("location_id"));
                    GregorianCalendar gregorianCalendar = new GregorianCalendar();
                    // An empty date, or one that fails to parse, leaves the calendar at the
                    // current time rather than failing the call.
                    if (!TextUtils.isEmpty(date)) {
                        try {
                            // Parsing uses the device's default locale and time zone, so the same
                            // server string can give different instants on different devices.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            gregorianCalendar.setTime(sdf.parse(date));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    EstimatedWeight estimatedWeight = new EstimatedWeight(id, weight, density, gregorianCalendar, location_id);

                    if (listener != null)
                        listener.onSuccess(estimatedWeight);

                } catch (JSONException e1) {
                    FirebaseCrashlytics.getInstance().recordException(e1);
                    com.lanribex.grip.models.Error error = new com.lanribex.grip.models.Error(com.lanribex.grip.models.Error.ErrorType.JSONError, "G395", context.getResources().getString(R.string.send_estimated_weight_error_json));
                    Log.e(Waybill.class.getName(), error.toString());

                    if (listener != null)
                        listener.onError(error);
                }
            }

            // Maps each ErrorType to a code and message. Server errors keep the server's code with
            // an "A" prefix, so errorCode 404 becomes "A404", and their message comes from
            // TBV3ErrorMessageParser.
            @Override
            public void onError(com.lanribex.grip.models.Error.ErrorType errorType, int errorCode, String errorMessage) {
                String message;
                String code;
                switch (errorType) {
                    case ServerError: {
                        String serverMessage = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, errorCode, errorMessage);
                        message = serverMessage;
                        code = "A" + errorCode;
                        break;
                    }
                    case JSONError: {
                        message = context.getResources().getString(R.string.send_estimated_weight_error_json);
                        code = "G395";
                        break;
                    }
                    // Both timeouts fall through to the I/O case and share code G396 and the
                    // generic request I/O message.
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError: {
                        message = context.getResources().getString(R.string.request_error_io);
                        code = "G396";
                        break;
                    }
                    // Reached only by UnknownError, the one ErrorType not named above, which gets
                    // code G397.
                    default: {
                        message = context.getResources().getString(R.string.send_estimated_weight_error_json);
                        code = "G397";
                        break;
                    }
                }

                com.lanribex.grip.models.Error error = new com.lanribex.grip.models.Error(errorType, code, message);
                Log.e(Waybill.class.getName(), error.toString());

                if (listener != null)
                    listener.onError(error);
            }
        });
    }
}
