/*
 * Represents a vehicle found by the freight vehicle search: its id, license, owning relation,
 * reference, brand, model, country code, whether it has an active session or waybill, and its
 * driver's name. The class is Parcelable so instances can be passed between Android components,
 * which requires the Parcel constructor and writeToParcel to keep the same field order.
 * listVehicles posts a search string, builds one Vehicle per entry in the returned vehicles array
 * and hands the list to its listener. Every failure, including a malformed response, goes through
 * one onError handler that tags it, logs it and forwards it.
 */
package com.lanribex.grip.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.network.AMv3HttpClient;
import com.lanribex.grip.network.GripV3HttpClient;
import com.lanribex.library.TBV3ErrorMessageParser;
import com.lanribex.library.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle implements Parcelable {
    /**
     * Receives either the parsed list, which may be empty, or a tagged Error, at most once per
     * listVehicles call.
     */
    public interface ListVehiclesCallbackListener {
        void onSuccess(ArrayList<Vehicle> vehicles);
        void onError(Error error);
    }

    private int mVehicleId;
    private String mLicense;
    private int mRelationId;
    private String mReference;
    private String mBrand;
    private String mModel;
    private String mCountryCode;

    /**
     * These flags come from the server's active_session and active_waybill integers; the driver
     * name is empty when the server sends none.
     */
    private boolean mActiveSessions;
    private boolean mActiveWaybills;
    private String mDriverName;

    /**
     * Leaves every field at its Java default: 0, null or false.
     */
    public Vehicle() {
    }

    public Vehicle(int vehicleId, String license, int relationId, String reference, String brand,
                   String model, String countryCode, boolean activeSessions, boolean activeWaybills,
                   String driverName) {

        mVehicleId = vehicleId;
        mLicense = license;
        mRelationId = relationId;
        mReference = reference;
        mBrand = brand;
        mModel = model;
        mCountryCode = countryCode;

        mActiveSessions = activeSessions;
        mActiveWaybills = activeWaybills;
        mDriverName = driverName;
    }

    public int getVehicleId() {
        return mVehicleId;
    }

    public String getLicense() {
        return mLicense;
    }

    public int getRelationId() {
        return mRelationId;
    }

    public String getReference() {
        return mReference;
    }

    public String getBrand() {
        return mBrand;
    }

    public String getModel() {
        return mModel;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public boolean isActiveSessions() {
        return mActiveSessions;
    }

    public boolean isActiveWaybills() {
        return mActiveWaybills;
    }

    public String getDriverName() {
        return mDriverName;
    }

    /////////////////////////////////////////////////////////////////////////////

    public Vehicle(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them. A change to one must be
        // mirrored in the other, or every later field is read from the wrong position.
        mVehicleId = in.readInt();
        mLicense = in.readString();
        mRelationId = in.readInt();
        mReference = in.readString();
        mBrand = in.readString();
        mModel = in.readString();
        mCountryCode = in.readString();
        // Booleans travel as a single byte, 1 for true and 0 for false, matching the writeByte
        // calls below.
        mActiveSessions = in.readByte() != 0;
        mActiveWaybills = in.readByte() != 0;
        mDriverName = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract read back by the Parcel constructor: an int, a string,
        // an int, four strings, two bytes, then a string.
        dest.writeInt(mVehicleId);
        dest.writeString(mLicense);
        dest.writeInt(mRelationId);
        dest.writeString(mReference);
        dest.writeString(mBrand);
        dest.writeString(mModel);
        dest.writeString(mCountryCode);
        dest.writeByte((byte) (mActiveSessions ? 1 : 0));
        dest.writeByte((byte) (mActiveWaybills ? 1 : 0));
        dest.writeString(mDriverName);
    }

    /**
     * Android uses this to rebuild single Vehicle objects and arrays from a Parcel.
     */
    public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
        @Override
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };

    /////////////////////////////////////////////////////////////////////////////

    /**
     * Performs network call to retrieve the list of vehicles matching the given serial
     *
     * @param vehicleSearch string used to filter the search
     */
    public static void listVehicles(final Context context, String vehicleSearch, final ListVehiclesCallbackListener listVehiclesCallbackListener) {
        // format=json is sent as a URL parameter, while the search text goes in the posted body.
        Map<String, String> urlParams = new HashMap<>(2);
        urlParams.put("format", "json");

        JSONObject postObject = new JSONObject();
        try {
            // Passing a null search makes put remove the key rather than store it, so the body
            // would carry no serial.
            postObject.put("serial", vehicleSearch);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AMv3HttpClient.getInstance(context).post("freight/list_vehicles", urlParams, postObject, null, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // A response without vehicles counts as malformed. It is reported through this
                    // listener's own onError as a JSONError with status 0, which gives tag G602.
                    if (jsonResponse.has("vehicles")) {
                        JSONArray jsonArray = jsonResponse.getJSONArray("vehicles");

                        // An empty array is a valid result: the listener gets an empty list, not
                        // an error.
                        if (jsonArray.length() > 0) {
                            ArrayList<Vehicle> vehicleList = new ArrayList<>(jsonArray.length());

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject vehicleObject = jsonArray.getJSONObject(i);

                                // Each field is read with getString, so a missing key throws and
                                // aborts the whole list. Ints fall back to 0 and strings to empty
                                // through the Utilities checks.
                                int vehicleId = Utilities.checkJsonIntValue(context, vehicleObject.getString("id"), 0);
                                String vehicleLicense = Utilities.checkJsonStringValue(context, vehicleObject.getString("kenteken"), "");
                                int relationId = Utilities.checkJsonIntValue(context, vehicleObject.getString("relation_id"), 0);
                                String vehicleReference = Utilities.checkJsonStringValue(context, vehicleObject.getString("reference"), "");
                                String vehicleBrand = Utilities.checkJsonStringValue(context, vehicleObject.getString("merk"), "");
                                String vehicleModel = Utilities.checkJsonStringValue(context, vehicleObject.getString("type"), "");
                                String vehicleCountryCode = Utilities.checkJsonStringValue(context, vehicleObject.getString("shortcode"), "");
                                // Any nonzero value means active: for example, "1" or "2" give
                                // true and "0" gives false.
                                boolean activeSessions = !(Utilities.checkJsonIntValue(context, vehicleObject.getString("active_session"), 0) == 0);
                                boolean activeWaybills = !(Utilities.checkJsonIntValue(context, vehicleObject.getString("active_waybill"), 0) == 0);
                                // driver is the only optional key here; optString supplies an
                                // empty string when it is missing.
                                String driver = Utilities.checkJsonStringValue(context, vehicleObject.optString("driver", ""), "");

                                vehicleList.add(new Vehicle(vehicleId, vehicleLicense, relationId, vehicleReference, vehicleBrand, vehicleModel, vehicleCountryCode, activeSessions, activeWaybills, driver));
                            }

                            if (listVehiclesCallbackListener != null) {
                                listVehiclesCallbackListener.onSuccess(vehicleList);
                            }
                        } else {
                            if (listVehiclesCallbackListener != null) {
                                listVehiclesCallbackListener.onSuccess(new ArrayList<Vehicle>());
                            }
                        }
                    } else {
                        // Calling onError directly keeps a single path for every failure, so the
                        // listener sees a G602 Error just as it would for a JSON failure reported
                        // by the client.
                        onError(Error.ErrorType.JSONError, 0, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The exception message is passed along, but only the ServerError case reads
                    // errorMessage, so it does not reach the Error built below.
                    onError(Error.ErrorType.JSONError, 0, e.getMessage());
                }
            }

            @Override
            public void onError(Error.ErrorType errorType, int statusCode, String errorMessage) {
                String errorTag;
                String displayMessage;

                switch (errorType) {
                    case ServerError: {
                        errorTag = "A" + statusCode;
                        displayMessage = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, statusCode, errorMessage);
                        break;
                    }
                    case JSONError: {
                        errorTag = "G602";
                        displayMessage = context.getResources().getString(R.string.vehiclesdownload_error_json);
                        break;
                    }
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:{
                        errorTag = "G601";
                        displayMessage = context.getResources().getString(R.string.request_error_io);
                        break;
                    }
                    default: {
                        errorTag = "G603";
                        displayMessage = context.getResources().getString(R.string.vehiclesdownload_error_json);
                        break;
                    }
                }

                Error error = new Error(errorType, errorTag, displayMessage);
                Log.e(Freight.class.getName(), error.toString());

                if (listVehiclesCallbackListener != null) {
                    listVehiclesCallbackListener.onError(error);
                }
            }
        });
    }
}
