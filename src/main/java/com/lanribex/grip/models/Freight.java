/*
 * Holds one freight record (identifiers, vehicle, product, route, position, driver and weight) and
 * carries the network calls that fill, refresh and close such records. downloadFreightList fetches
 * freight/all and builds one Freight per JSON entry. updateFreightListLocations then fetches
 * freight/all_locations and writes new coordinates into objects already in a caller's list,
 * matching them by license plate and country code. finish posts the serial and an optional device
 * position to freight/finish. Each of the three calls reports through its own callback interface
 * and turns failures into an Error with a code and a localized message; instances move through
 * Android Parcels and sort by reference, ignoring case.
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
import com.lanribex.library.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable lets instances be written to and rebuilt from an Android Parcel; Comparable orders
 * them by reference text.
 */
public class Freight implements Parcelable, Comparable<Freight> {

    private String mSerial;
    private String mWasteCode;
    private String mReference;
    private String mVehicleLicensePlate;
    private String mVehicleCountryCode;
    private String mVehicleReference;
    private String mProductName;
    private String mOriginName;
    private String mDestinationName;
    /**
     * Stored as float, not double. Apart from driver name and weight, latitude and longitude are
     * the only fields that change after construction, through the private setters used by
     * updateFreightListLocations.
     */
    private float mLatitude;
    private float mLongitude;
    private String mDriverName;
    /**
     * Filled from total_weight, which falls back to 0.0 when the server value cannot be used.
     */
    private double mWeight;

    /**
     * Stores every value as given, with no checks; downloadFreightList passes values already run
     * through the Utilities check helpers.
     */
    public Freight(String serial,
                   String wasteCode,
                   String reference,
                   String vehicleLicensePlate,
                   String vehicleCountryCode,
                   String vehicleReference,
                   String productName,
                   String originName,
                   String destinationName,
                   float latitude,
                   float longitude,
                   String driverName,
                   double weight) {
        mSerial = serial;
        mWasteCode = wasteCode;
        mReference = reference;
        mVehicleLicensePlate = vehicleLicensePlate;
        mVehicleCountryCode = vehicleCountryCode;
        mVehicleReference = vehicleReference;
        mProductName = productName;
        mOriginName = originName;
        mDestinationName = destinationName;
        mLatitude = latitude;
        mLongitude = longitude;
        mDriverName = driverName;
        mWeight = weight;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side without the other shifts every later value and mixes up strings, floats
     * and the double.
     */
    public Freight(Parcel in) {
        mSerial = in.readString();
        mWasteCode = in.readString();
        mReference = in.readString();
        mVehicleLicensePlate = in.readString();
        mVehicleCountryCode = in.readString();
        mVehicleReference = in.readString();
        mProductName = in.readString();
        mOriginName = in.readString();
        mDestinationName = in.readString();
        mLatitude = in.readFloat();
        mLongitude = in.readFloat();
        mDriverName = in.readString();
        mWeight = in.readDouble();
    }

    public String getSerial() {
        return mSerial;
    }

    public String getWasteCode() {
        return mWasteCode;
    }

    public String getReference() {
        return mReference;
    }

    public String getVehicleLicensePlate() {
        return mVehicleLicensePlate;
    }

    public String getVehicleCountryCode() {
        return mVehicleCountryCode;
    }

    public String getVehicleReference() {
        return mVehicleReference;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getOriginName() {
        return mOriginName;
    }

    public String getDestinationName() {
        return mDestinationName;
    }

    public float getLatitude() {
        return mLatitude;
    }

    /**
     * Private, so coordinates can change only from inside this class; updateFreightListLocations
     * is the caller.
     */
    private void setLatitude(float latitude) {
        this.mLatitude = latitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    private void setLongitude(float longitude) {
        this.mLongitude = longitude;
    }

    public String getDriverName() {
        return mDriverName;
    }

    public void setDriverName(String driverName) {
        this.mDriverName = driverName;
    }

    public double getWeight() {
        return mWeight;
    }

    public void setWeight(double weight) {
        this.mWeight = weight;
    }

    /**
     * Receives the outcome of downloadFreightList: onSuccess gets the parsed list, which may be
     * empty, and onError gets an Error that carries a code and a message.
     */
    public interface DownloadListCallbackListener {
        public void onSuccess(ArrayList<Freight> freightList);
        public void onError(Error error);
    }

    /**
     * Method to get the list of available freights
     *
     * @param context The application context
     * @param serial The serial to send with the request, if not empty
     * @param downloadListCallbackListener The callback function to use after receive the response
     */
    public static void downloadFreightList(final Context context, final String serial,
                                           final DownloadListCallbackListener downloadListCallbackListener) {
        // A capacity of 2 fits both possible entries: format is always sent, and serial is sent
        // only when it is non-empty.
        Map<String, String> dictionary = new HashMap<>(2);
        dictionary.put("format", "json");

        // TextUtils.isEmpty is true for both null and a zero-length string, so in either case the
        // request goes out without a serial.
        if (!TextUtils.isEmpty(serial)) {
            dictionary.put("serial", serial);
        }

        // The result reaches the caller only through the listener below, either as a parsed
        // JSONObject or as an error type with a code and message.
        AMv3HttpClient.getInstance(context).get("freight/all", dictionary,
                new GripV3HttpClient.GripV3HttpRequestListener() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            // A reply without a freights key counts as malformed and goes to the
                            // error branch, while a present but empty array is a success with an
                            // empty list.
                            if (jsonObject.has("freights")) {
                                JSONArray jsonFreights = jsonObject.getJSONArray("freights");
                                if (jsonFreights.length() > 0) {
                                    ArrayList<Freight> freights = new ArrayList<>(jsonFreights.length());

                                    for (int i = 0; i < jsonFreights.length(); i++) {
                                        JSONObject freightJsonObject = jsonFreights.getJSONObject(i);
                                        // getString throws JSONException when a key is absent, and
                                        // the catch below then fails the whole download, so one
                                        // incomplete entry discards every entry already parsed.
                                        String serial = Utilities.checkJsonStringValue(context, freightJsonObject.getString("serial"));
                                        String wasteCode = Utilities.checkJsonStringValue(context, freightJsonObject.getString("waste_code"));
                                        String reference = Utilities.checkJsonStringValue(context, freightJsonObject.getString("reference"));
                                        // The vehicle fields come from a nested vehicle object and
                                        // pass an extra fallback argument to checkJsonStringValue,
                                        // unlike serial, waste code and reference.
                                        String vehicleLicensePlate = Utilities.checkJsonStringValue(context,
                                                freightJsonObject.getJSONObject("vehicle").getString("license"), "");
                                        String licenseCountryCode = Utilities.checkJsonStringValue(context,
                                                freightJsonObject.getJSONObject("vehicle").getString("country_code"), "");
                                        String vehicleReference = Utilities.checkJsonStringValue(context,
                                                freightJsonObject.getJSONObject("vehicle").getString("reference"), "");
                                        String productName = Utilities.checkJsonStringValue(context,
                                                freightJsonObject.getJSONObject("product").getString("name"));
                                        String originName = Utilities.checkJsonStringValue(context,
                                                freightJsonObject.getJSONObject("origin").getString("name"));
                                        String destinationName = Utilities.checkJsonStringValue(context,
                                                freightJsonObject.getJSONObject("destination").getString("name"));
                                        // Coordinates are parsed by checkJsonGpsValue and narrowed
                                        // to float, which keeps about seven significant digits, so
                                        // a value such as 52.1234567 loses its last digits.
                                        float latitude = (float)Utilities.checkJsonGpsValue(context, freightJsonObject.getString("latitude"));
                                        float longitude = (float)Utilities.checkJsonGpsValue(context, freightJsonObject.getString("longitude"));
                                        String driverName = Utilities.checkJsonStringValue(context, freightJsonObject.getString("drivername"), "");
                                        // A missing or unusable weight becomes 0.0 rather than
                                        // failing the entry.
                                        double weight = Utilities.checkJsonDoubleValue(context,
                                                freightJsonObject.getString("total_weight"), 0.0);
                                        Freight grip = new Freight(serial,
                                                wasteCode,
                                                reference,
                                                vehicleLicensePlate,
                                                licenseCountryCode,
                                                vehicleReference,
                                                productName,
                                                originName,
                                                destinationName,
                                                latitude,
                                                longitude,
                                                driverName,
                                                weight);
                                        freights.add(grip);
                                    }

                                    // A null listener is accepted, and the parsed list is then
                                    // dropped.
                                    if (downloadListCallbackListener != null) {
                                        downloadListCallbackListener.onSuccess(freights);
                                    }
                                } else {
                                    // No freights
                                    if (downloadListCallbackListener != null) {
                                        // An empty freights array still counts as success, so
                                        // callers see an empty list instead of an error.
                                        downloadListCallbackListener.onSuccess(new ArrayList<Freight>());
                                    }
                                }
                            } else {
                                // A reply without a freights key is reported as a JSON error under
                                // code G602.
                                Error error = new Error(Error.ErrorType.JSONError, "G602",
                                        context.getResources().getString(R.string.freightsdownload_error_json));
                                Log.e(User.class.getName(), error.toString());
                                if (downloadListCallbackListener != null) {
                                    downloadListCallbackListener.onError(error);
                                }
                            }
                        } catch (JSONException e) {
                            // The stack trace is printed and recorded to Crashlytics. The caller
                            // gets the same G602 code and message as for a missing key, so the two
                            // cases cannot be told apart from the Error alone.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Error error = new Error(Error.ErrorType.JSONError, "G602",
                                    context.getResources().getString(R.string.freightsdownload_error_json));
                            Log.e(User.class.getName(), error.toString());
                            if (downloadListCallbackListener != null) {
                                downloadListCallbackListener.onError(error);
                            }
                        }

                    }

                    @Override
                    public void onError(Error.ErrorType type, int code, String message) {
                        String errMsg;
                        String errorCode;
                        // Maps the transport error type to a code and a message. A ServerError
                        // becomes "A" plus the numeric code, so 404 gives A404, with text from
                        // TBV3ErrorMessageParser. The two timeout types and IOError share G601 and
                        // the I/O message. JSONError and any other type share the JSON message but
                        // get G602 and G603.
                        switch (type) {
                            case ServerError:
                                errMsg = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, code, message);
                                errorCode = "A" + code;
                                break;
                            case JSONError:
                                errMsg = context.getResources().getString(R.string.freightsdownload_error_json);
                                errorCode = "G602";
                                break;
                            case ConnectionTimeoutError:
                            case SocketTimeoutError:
                            case IOError:
                                errMsg = context.getResources().getString(R.string.request_error_io);
                                errorCode = "G601";
                                break;
                            default:
                                errMsg = context.getResources().getString(R.string.freightsdownload_error_json);
                                errorCode = "G603";
                                break;
                        }

                        // The original error type is kept on the Error, next to the mapped code
                        // and message.
                        Error error = new Error(type, errorCode, errMsg);
                        Log.e(User.class.getName(), error.toString());
                        if (downloadListCallbackListener != null) {
                            downloadListCallbackListener.onError(error);
                        }
                    }
                });
    }

    /**
     * onSuccess has no arguments because results are written straight into the Freight objects of
     * the list passed in.
     */
    public interface UpdateFreightListLocationsCallbackListener {
        public void onSuccess();
        public void onError(Error error);
    }

    /**
     * Method to update the current location of all the freights
     *
     * @param context The application context
     * @param serial The serial to send with the request, if not empty
     * @param updateFreightListLocationsCallbackListener The callback function to use after receive the response
     */
    public static void updateFreightListLocations(final Context context, final String serial, final ArrayList<Freight> freightList,
                                                  final UpdateFreightListLocationsCallbackListener updateFreightListLocationsCallbackListener) {
        // Only serial may be sent here; unlike downloadFreightList, no format entry is added.
        Map<String, String> dictionary = new HashMap<>(1);

        if (!TextUtils.isEmpty(serial)) {
            dictionary.put("serial", serial);
        }

        // This is a shallow copy: the list is new, but it holds the same Freight references. The
        // setters below therefore change the objects the caller passed in, while adding to or
        // removing from the caller's list after this call does not change which objects are
        // matched.
        final ArrayList<Freight> mFreightList = new ArrayList<>(freightList);
        AMv3HttpClient.getInstance(context).get("freight/all_locations", dictionary,
                new GripV3HttpClient.GripV3HttpRequestListener() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            if (jsonObject.has("freights")) {
                                JSONArray jsonFreights = jsonObject.getJSONArray("freights");
                                // An empty array skips the loop and still reports success, leaving
                                // every coordinate as it was.
                                if (jsonFreights.length() > 0) {

                                    for (int i = 0; i < jsonFreights.length(); i++) {
                                        JSONObject freightJsonObject = jsonFreights.getJSONObject(i);
                                        // Location entries carry license and country_code as flat
                                        // fields rather than inside a nested vehicle object.
                                        String vehicleLicensePlate = Utilities.checkJsonStringValue(context, freightJsonObject.getString("license"), "");
                                        String vehicleCountryCode = Utilities.checkJsonStringValue(context, freightJsonObject.getString("country_code"), "");
                                        float latitude = (float)Utilities.checkJsonGpsValue(context, freightJsonObject.getString("latitude"));
                                        float longitude = (float)Utilities.checkJsonGpsValue(context, freightJsonObject.getString("longitude"));

                                        // Linear search: the first freight whose plate and country
                                        // code both match receives the coordinates, and break
                                        // stops there. If two freights share a vehicle, only the
                                        // earlier one in list order is updated, and entries that
                                        // match no freight are ignored. With 20 entries and 50
                                        // freights this makes at most 1000 comparisons.
                                        for (Freight freight : mFreightList) {
                                            if (freight.getVehicleLicensePlate().equals(vehicleLicensePlate) &&
                                                    freight.getVehicleCountryCode().equals(vehicleCountryCode)) {
                                                freight.setLatitude(latitude);
                                                freight.setLongitude(longitude);
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Success is reported after the loop even if no entry matched any
                                // freight.
                                if (updateFreightListLocationsCallbackListener != null) {
                                    updateFreightListLocationsCallbackListener.onSuccess();
                                }
                            } else {
                                // A reply without a freights key is reported under code G622.
                                Error error = new Error(Error.ErrorType.JSONError, "G622",
                                        context.getResources().getString(R.string.freightsdownload_error_json));
                                Log.e(User.class.getName(), error.toString());
                                if (updateFreightListLocationsCallbackListener != null) {
                                    updateFreightListLocationsCallbackListener.onError(error);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Error error = new Error(Error.ErrorType.JSONError, "G622",
                                    context.getResources().getString(R.string.freightsdownload_error_json));
                            Log.e(User.class.getName(), error.toString());
                            if (updateFreightListLocationsCallbackListener != null) {
                                updateFreightListLocationsCallbackListener.onError(error);
                            }
                        }

                    }

                    @Override
                    public void onError(Error.ErrorType type, int code, String message) {
                        String errMsg;
                        String errorCode;
                        // Uses the same mapping and the same codes as the error handler in
                        // downloadFreightList.
                        switch (type) {
                            case ServerError:
                                errMsg = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, code, message);
                                errorCode = "A" + code;
                                break;
                            case JSONError:
                                errMsg = context.getResources().getString(R.string.freightsdownload_error_json);
                                errorCode = "G602";
                                break;
                            case ConnectionTimeoutError:
                            case SocketTimeoutError:
                            case IOError:
                                errMsg = context.getResources().getString(R.string.request_error_io);
                                errorCode = "G601";
                                break;
                            default:
                                errMsg = context.getResources().getString(R.string.freightsdownload_error_json);
                                errorCode = "G603";
                                break;
                        }

                        Error error = new Error(type, errorCode, errMsg);
                        Log.e(User.class.getName(), error.toString());
                        if (updateFreightListLocationsCallbackListener != null) {
                            updateFreightListLocationsCallbackListener.onError(error);
                        }
                    }
                });
    }

    /**
     * Callbacks for finish; onSuccess has no arguments because the response body is not read.
     */
    public interface FinishFreightCallbackListener {
        public void onSuccess();
        public void onError(Error error);
    }

    /**
     * Method to flag the freight as finished on the server
     *
     * @param context The application context
     * @param currentLocation The current device location
     */
    public void finish(final Context context, final Location currentLocation,
                       final FinishFreightCallbackListener finishFreightCallbackListener) {
        // The body always holds the serial; latitude and longitude are added only when a location
        // is known.
        JSONObject data = new JSONObject();
        try {
            data.put("serial", mSerial);
            // With a null location only the serial is sent, and the request still goes out.
            if (currentLocation != null) {
                data.put("latitude", currentLocation.getLatitude());
                data.put("longitude", currentLocation.getLongitude());
            }
            // Any success reply triggers onSuccess, and the returned JSONObject is not inspected.
            AMv3HttpClient.getInstance(context).post("freight/finish", null, data, null,
                    new GripV3HttpClient.GripV3HttpRequestListener() {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            if (finishFreightCallbackListener != null) {
                                finishFreightCallbackListener.onSuccess();
                            }
                        }

                        @Override
                        public void onError(Error.ErrorType type, int code, String message) {
                            String errMsg;
                            String errorCode;
                            // Same structure as the other handlers, but with codes G611, G612 and
                            // G613 and the finish-specific JSON message.
                            switch (type) {
                                case ServerError:
                                    errMsg = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, code, message);
                                    errorCode = "A" + code;
                                    break;
                                case JSONError:
                                    errMsg = context.getResources().getString(R.string.freightfinish_error_json);
                                    errorCode = "G612";
                                    break;
                                case ConnectionTimeoutError:
                                case SocketTimeoutError:
                                case IOError:
                                    errMsg = context.getResources().getString(R.string.request_error_io);
                                    errorCode = "G611";
                                    break;
                                default:
                                    errMsg = context.getResources().getString(R.string.freightfinish_error_json);
                                    errorCode = "G613";
                                    break;
                            }

                            Error error = new Error(type, errorCode, errMsg);
                            Log.e(Freight.class.getName(), error.toString());
                            if (finishFreightCallbackListener != null) {
                                finishFreightCallbackListener.onError(error);
                            }
                        }
                    });
        } catch (JSONException e) {
            // org.json's put throws for a NaN or infinite double, so a bad location stops the
            // request before it is sent. The listener then gets G612 right here, inside the call
            // to finish.
            FirebaseCrashlytics.getInstance().recordException(e);
            Error error = new Error(Error.ErrorType.JSONError, "G612",
                    context.getResources().getString(R.string.freightfinish_error_json));
            Log.e(Freight.class.getName(), error.toString());
            if (finishFreightCallbackListener != null) {
                finishFreightCallbackListener.onError(error);
            }
        }
    }


    /******************* Parcelable **************************************/

    public static final Creator<Freight> CREATOR = new Creator<Freight>() {
        @Override
        public Freight createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads fields in writeToParcel's order.
            return new Freight(in);
        }

        @Override
        public Freight[] newArray(int size) {
            return new Freight[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must mirror Freight(Parcel): nine strings in field order, then latitude and
        // longitude as floats, then driver name, then weight as a double.
        dest.writeString(mSerial);
        dest.writeString(mWasteCode);
        dest.writeString(mReference);
        dest.writeString(mVehicleLicensePlate);
        dest.writeString(mVehicleCountryCode);
        dest.writeString(mVehicleReference);
        dest.writeString(mProductName);
        dest.writeString(mOriginName);
        dest.writeString(mDestinationName);
        dest.writeFloat(mLatitude);
        dest.writeFloat(mLongitude);
        dest.writeString(mDriverName);
        dest.writeDouble(mWeight);
    }

    /******************* Comparable **************************************/


    @Override
    public int compareTo(Freight elem) {
        // Lowercases both references with the default locale before comparing, so "ABC" and "abc"
        // compare as 0, and "A7" sorts before "b12" because 'a' comes before 'b'.
        return this.getReference().toLowerCase().compareTo(elem.getReference().toLowerCase());
    }
}
