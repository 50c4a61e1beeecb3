/*
 * Describes a vehicle built on Material, adding license, country code, vehicle id and optional
 * volume and tonnage, and groups the session calls that concern vehicles. Static helpers sum the
 * stored truck and trailer capacities read from PreferencesHelper, counting each part only when
 * its stored id is positive. registerTruck, unregisterTruck and checkLicense each send one GET
 * request, report through their own callback interface, and turn failures into an Error with a
 * code and a localized message. Instances go through Parcels after the Material fields and sort by
 * license, ignoring case.
 */
package com.lanribex.grip.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.Material;
import com.lanribex.grip.network.AMv3HttpClient;
import com.lanribex.grip.network.GripV3HttpClient;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.library.TBV3ErrorMessageParser;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Truck extends Material implements Parcelable, Comparable<Truck> {

    private String license;
    private String countryCode;
    /**
     * Volume and tonnage stay at -1 from the first constructor until setVolume or setTonnage
     * replaces them.
     */
    private double volume;
    private double tonnage;
    private int vehicleID;

    /**
     * Volume and tonnage are not constructor arguments; they start at -1 and callers set them
     * afterwards.
     */
    public Truck(int vehicleID, String name, String reference, int typeID, String typeName,
                  String license, String countryCode) {
        super(name, reference, typeID, typeName);
        this.license = license;
        this.countryCode = countryCode;
        this.volume = -1;
        this.tonnage = -1;
        this.vehicleID = vehicleID;
    }

    /**
     * super(in) reads the Material fields first. The reads below must then follow writeToParcel
     * after its super call: id, license, volume, tonnage, country code.
     */
    public Truck(Parcel in) {
        super(in);
        this.vehicleID = in.readInt();
        this.license = in.readString();
        this.volume = in.readDouble();
        this.tonnage = in.readDouble();
        this.countryCode = in.readString();
    }

    public String getLicense() {
        return this.license;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getTonnage() {
        return tonnage;
    }

    public void setTonnage(double tonnage) {
        this.tonnage = tonnage;
    }

    public int getVehicleID() {
        return vehicleID;
    }

    /******************* Parcelable **************************************/

    public static final Creator<Truck> CREATOR = new Creator<Truck>() {
        @Override
        public Truck createFromParcel(Parcel in) {
            return new Truck(in);
        }

        @Override
        public Truck[] newArray(int size) {
            return new Truck[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Material's fields go first so that Truck(Parcel) can hand the same Parcel to super(in)
        // before reading the Truck fields.
        super.writeToParcel(dest, flags);
        dest.writeInt(vehicleID);
        dest.writeString(this.license);
        dest.writeDouble(this.volume);
        dest.writeDouble(this.tonnage);
        dest.writeString(this.countryCode);
    }

    /******************* Comparable **************************************/

    @Override
    public int compareTo(Truck elem) {
        // Orders by license with both sides lowercased, so "AB-12" and "ab-12" compare as equal.
        return getLicense().toLowerCase().compareTo(elem.getLicense().toLowerCase());
    }

    /****************** Methods ******************************************/

    /**
     * Method to get the combination volume capacity
     *
     * @return The tractor plus trailer volume capacity
     */
    public static BigDecimal getCombinationVolume() {
        // Starts from zero and adds each part only when its stored id is positive. With truck id 4
        // and volume 30 and trailer id 0 the result is 30; with neither id stored it is 0.
        BigDecimal totalVolume = new BigDecimal(0);

        if (PreferencesHelper.getInstance().getTruckId() > 0) {
            // Add the truck volume
            totalVolume = totalVolume.add(PreferencesHelper.getInstance().getTruckVolume());
        }

        if (PreferencesHelper.getInstance().getTrailerId() > 0) {
            // Add the trailer volume
            totalVolume = totalVolume.add(PreferencesHelper.getInstance().getTrailerVolume());
        }

        return totalVolume;
    }

    /**
     * Method to get the combination tonnage capacity
     *
     * @return The tractor plus trailer tonnage capacity
     */
    public static BigDecimal getCombinationTonnage() {
        // Same rule as getCombinationVolume: with truck tonnage 18 and trailer tonnage 24, both
        // ids positive, the result is 42.
        BigDecimal totalTonnage = new BigDecimal(0);

        if (PreferencesHelper.getInstance().getTruckId() > 0) {
            // Add the truck tonnage
            totalTonnage = totalTonnage.add(PreferencesHelper.getInstance().getTruckTonnage());
        }

        if (PreferencesHelper.getInstance().getTrailerId() > 0) {
            // Add the trailer tonnage
            totalTonnage = totalTonnage.add(PreferencesHelper.getInstance().getTrailerTonnage());
        }

        return totalTonnage;
    }

    public interface RegisterTruckCallbackListener {
        public void onSuccess();
        public void onError(Error error);
    }

    /**
     * Method to register a vehicle for the current session
     *
     * @param context The application context
     * @param vehicleID The id of the vehicle to register
     * @param registerTruckCallbackListener The callback function to use after receive a response
     */
    public static void registerTruck(final Context context, int vehicleID, final RegisterTruckCallbackListener registerTruckCallbackListener) {
        // The id is sent as text, so 17 becomes "17"; the value is not checked before sending.
        Map<String, String> dictionary = new HashMap<>(1);
        dictionary.put("vehicle_id", String.valueOf(vehicleID));
        // The response body is ignored, and any success reply triggers onSuccess.
        AMv3HttpClient.getInstance(context).get("session/register_vehicle", dictionary, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (registerTruckCallbackListener != null) {
                    registerTruckCallbackListener.onSuccess();
                }
            }

            @Override
            public void onError(Error.ErrorType type, int code, String message) {
                String errMsg;
                String errorCode;
                // Maps errors as the other requests do: ServerError gives "A" plus the code,
                // timeouts and IOError give G111, JSONError gives G112, and any other type gives
                // G113.
                switch (type) {
                    case ServerError:
                        errMsg = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, code, message);
                        errorCode = "A" + code;
                        break;
                    case JSONError:
                        errMsg = context.getResources().getString(R.string.register_truck_error_json);
                        errorCode = "G112";
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        errMsg = context.getResources().getString(R.string.request_error_io);
                        errorCode = "G111";
                        break;
                    default:
                        errMsg = context.getResources().getString(R.string.register_truck_error_json);
                        errorCode = "G113";
                        break;
                }
                Error error = new Error(type, errorCode, errMsg);
                Log.e(User.class.getName(), error.toString());
                if (registerTruckCallbackListener != null) {
                    registerTruckCallbackListener.onError(error);
                }
            }
        });
    }

    public interface UnregisterTruckCallbackListener {
        public void onSuccess();
        public void onError(Error error);
    }

    /**
     * Method to unregister the vehicle from the current session
     *
     * @param context The application context
     * @param unregisterTruckCallbackListener The callback function to use after receive a response
     */
    public static void unregisterTruck(final Context context, final UnregisterTruckCallbackListener unregisterTruckCallbackListener) {
        // Sends no query parameters, and the success body is ignored.
        AMv3HttpClient.getInstance(context).get("session/unregister_vehicle", null,
                new GripV3HttpClient.GripV3HttpRequestListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        if (unregisterTruckCallbackListener != null) {
                            unregisterTruckCallbackListener.onSuccess();
                        }
                    }

                    @Override
                    public void onError(Error.ErrorType type, int code, String message) {
                        String errMsg;
                        String errorCode;
                        // Uses the same codes and messages as registerTruck.
                        switch (type) {
                            case ServerError:
                                errMsg = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, code, message);
                                errorCode = "A" + code;
                                break;
                            case JSONError:
                                errMsg = context.getResources().getString(R.string.register_truck_error_json);
                                errorCode = "G112";
                                break;
                            case ConnectionTimeoutError:
                            case SocketTimeoutError:
                            case IOError:
                                errMsg = context.getResources().getString(R.string.request_error_io);
                                errorCode = "G111";
                                break;
                            default:
                                errMsg = context.getResources().getString(R.string.register_truck_error_json);
                                errorCode = "G113";
                                break;
                        }
                        Error error = new Error(type, errorCode, errMsg);
                        Log.e(User.class.getName(), error.toString());
                        if (unregisterTruckCallbackListener != null) {
                            unregisterTruckCallbackListener.onError(error);
                        }
                    }
                });
    }

    public interface CheckLicenseCallbackListener {
        public void onSuccess();
        public void onError(Error error);
    }

    /**
     * Method to check the current license plate
     *
     * @param context The application context
     * @param checkLicenseCallbackListener The callback function to use after receive a response
     */
    public static void checkLicense(final Context context, final CheckLicenseCallbackListener checkLicenseCallbackListener) {
        // Only format=json is sent; no license or vehicle id is passed with this request.
        Map<String, String> dictionary = new HashMap<>();
        dictionary.put("format", "json");
        AMv3HttpClient.getInstance(context).get("vehicle/check", dictionary, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (checkLicenseCallbackListener != null) {
                    checkLicenseCallbackListener.onSuccess();
                }
            }

            @Override
            public void onError(Error.ErrorType type, int code, String message) {
                String errMsg;
                String errorCode;
                // Here JSONError takes its text from check_license_error_json_msg, while any other
                // type uses check_license_error_json; the codes run G121 to G123.
                switch (type) {
                    case ServerError:
                        errMsg = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, code, message);
                        errorCode = "A" + code;
                        break;
                    case JSONError:
                        errMsg = context.getResources().getString(R.string.check_license_error_json_msg);
                        errorCode = "G122";
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        errMsg = context.getResources().getString(R.string.request_error_io);
                        errorCode = "G121";
                        break;
                    default:
                        errMsg = context.getResources().getString(R.string.check_license_error_json);
                        errorCode = "G123";
                        break;
                }

                Error error = new Error(type, errorCode, errMsg);
                Log.e(User.class.getName(), error.toString());
                if (checkLicenseCallbackListener != null) {
                    checkLicenseCallbackListener.onError(error);
                }
            }
        });
    }
}
