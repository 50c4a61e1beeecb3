/*
 * Holds a user's name and email and, through static methods, runs the device's session calls to
 * the server: registering the device with a code, registering a driver by PIN, undoing either, and
 * sending the push token with device metadata. Each method sends one request through the shared
 * AMv3HttpClient instance and answers through its own listener interface with onSuccess or
 * onError. Successful registration responses are parsed and written into the PreferencesHelper
 * singleton, which is the state these methods share. Every failure becomes an Error with a short
 * tag and a localized message, is logged, and is passed to the listener if one was given.
 */
package com.lanribex.grip.models;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Grip;
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.network.AMv3HttpClient;
import com.lanribex.grip.network.GripV3HttpClient;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.library.TBV3ErrorMessageParser;
import com.lanribex.library.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    /**
     * Role a user can have, decoded from the server's integer type field; Unkown is the catch-all
     * for any value that is not 1 or 2.
     */
    public enum UserType {
        Unkown,
        Driver,
        Shovel;

        /**
         * Maps 1 to Driver and 2 to Shovel; every other number, including 0 and negatives, yields
         * Unkown, which register and registerDriver treat as a rejected login.
         */
        public static UserType getTypeFromInt(int value) {
            switch (value) {
                case 1:
                    return Driver;
                case 2:
                    return Shovel;
            }

            return Unkown;
        }
    }

    /**
     * Each of these listener interfaces gets at most one call per request, onSuccess or onError,
     * and all five share the same shape; the Error comes from the handlers in this class.
     */
    public interface RegisterDriverCallbackListener {
        void onSuccess();
        void onError(Error error);
    }

    public interface UnregisterDriverCallbackListener {
        void onSuccess();
        void onError(Error error);
    }

    public interface RegistrationCallbackListener {
        void onSuccess();
        void onError(Error error);
    }

    public interface UnregisterCallbackListener {
        void onSuccess();
        void onError(Error error);
    }

    public interface UpdateSessionCallbackListener {
        void onSuccess();
        void onError(Error error);
    }

    /////////////////////////////////////////////////////////////////////////////

    private String mName;
    private String mEmailAddress;

    public User(String name, String email) {
        mName = name;
        mEmailAddress = email;
    }

    public String getName() {
        return mName;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * Registers the device with a registration code and stores the returned session data
     */
    public static void register(final Context context, final String code, final RegistrationCallbackListener registrationCallbackListener) {
        // Only the registration code is sent, and this request goes through
        // getWithoutAuthorization, unlike every other call in this class.
        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);

        AMv3HttpClient.getInstance(context).getWithoutAuthorization("session/register_code", params, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // first pase the access token so we can do aditional calls
                    String token = jsonResponse.getString("access_token");
                    // The token is saved before the rest is parsed; if the user type turns out to
                    // be invalid, it is set back to null below.
                    PreferencesHelper.getInstance().setAccessToken(token);

                    // pase the user info
                    if(jsonResponse.has("user")) {
                        JSONObject userObject = jsonResponse.getJSONObject("user");

                        // name and telephone are read with getString, so a missing key throws and
                        // the call ends with the G102 error.
                        String userName = Utilities.checkJsonStringValue(context, userObject.getString("name"));
                        String userTelephone = Utilities.checkJsonStringValue(context, userObject.getString("telephone"));
                        // type arrives as a string and is parsed with -1 as the fallback; anything
                        // other than 1 or 2 becomes Unkown, e.g. "3" or "-1".
                        UserType userType = UserType.getTypeFromInt(Utilities.checkJsonIntValue(context, userObject.getString("type"), -1));

                        // An unknown type clears the token just saved, so no session token
                        // survives a rejected login. It then reports G104 and returns before any
                        // user or relation data is written.
                        if (userType == UserType.Unkown) {
                            // wrong user type
                            PreferencesHelper.getInstance().setAccessToken(null);

                            if (registrationCallbackListener != null) {
                                Error error = new Error(Error.ErrorType.JSONError, "G104", context.getResources().getString(R.string.login_error_json));
                                registrationCallbackListener.onError(error);
                            }

                            return;
                        }

                        PreferencesHelper.getInstance().setUserName(userName);
                        PreferencesHelper.getInstance().setUserTelephone(userTelephone);
                        PreferencesHelper.getInstance().setUserType(userType);
                        // The app type records which branch was taken; the vehicle branch stores
                        // Vehicle instead.
                        PreferencesHelper.getInstance().setAppType(Grip.AppType.User);
                    }else if(jsonResponse.has("vehicle")){
                        JSONObject vehicleObject = jsonResponse.getJSONObject("vehicle");

                        // id uses getInt, so a missing or non-numeric id throws and ends in G102.
                        // The other vehicle fields go through the Utilities checks, with strings
                        // falling back to empty.
                        int vehicleId = vehicleObject.getInt("id");
                        String vehicleLicense = Utilities.checkJsonStringValue(context, vehicleObject.getString("license"), "");
                        String vehicleCC = Utilities.checkJsonStringValue(context, vehicleObject.getString("country_code"), "");
                        int vehicleWeight = Utilities.checkJsonIntValue(context, vehicleObject.getString("tarra"));
                        String vehicleReference = Utilities.checkJsonStringValue(context, vehicleObject.getString("reference"), "");
                        double vehicleVolume = Utilities.checkJsonDoubleValue(context, vehicleObject.getString("volume"));
                        double vehicleTonnage = Utilities.checkJsonDoubleValue(context, vehicleObject.getString("max_tonnage"));

                        PreferencesHelper.getInstance().setTruckId(vehicleId);
                        PreferencesHelper.getInstance().setTruckLicense(vehicleLicense);
                        PreferencesHelper.getInstance().setTruckCountryCode(vehicleCC);
                        PreferencesHelper.getInstance().setTruckWeight(vehicleWeight);
                        PreferencesHelper.getInstance().setTruckReference(vehicleReference);
                        PreferencesHelper.getInstance().setTruckVolume(vehicleVolume);
                        PreferencesHelper.getInstance().setTruckTonnage(vehicleTonnage);
                        PreferencesHelper.getInstance().setAppType(Grip.AppType.Vehicle);
                    }

                    // pase the relation info
                    JSONObject relationObject = jsonResponse.getJSONObject("relation");

                    // optInt returns 0 when id is missing or not a number, unlike the vehicle id
                    // above, which throws.
                    int relationId = relationObject.optInt("id");
                    String relationName = Utilities.checkJsonStringValue(context, relationObject.getString("name"));
                    String relationAddress = Utilities.checkJsonStringValue(context, relationObject.getString("address"));
                    String relationPostal = Utilities.checkJsonStringValue(context, relationObject.getString("postalcode"));
                    String relationCity = Utilities.checkJsonStringValue(context, relationObject.getString("city"));

                    PreferencesHelper.getInstance().setUserRelation(relationName);
                    PreferencesHelper.getInstance().setUserRelationAddress(relationAddress);
                    PreferencesHelper.getInstance().setUserRelationPostal(relationPostal);
                    PreferencesHelper.getInstance().setUserRelationCity(relationCity);
                    PreferencesHelper.getInstance().setUserRelationID(relationId);

                    // Success is reported only after every preference write above has run.
                    if (registrationCallbackListener != null) {
                        registrationCallbackListener.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parsing failures are sent to Crashlytics and mapped to G102, the same tag
                    // the handler below uses for a JSONError reported by the client.
                    FirebaseCrashlytics.getInstance().recordException(e);

                    Error error = new Error(Error.ErrorType.JSONError, "G102", context.getResources().getString(R.string.login_error_json));
                    Log.e(User.class.getName(), error.toString());

                    if (registrationCallbackListener != null) {
                        registrationCallbackListener.onError(error);
                    }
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
                        errorTag = "G102";
                        displayMessage = context.getResources().getString(R.string.login_error_json);
                        break;
                    }
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:{
                        errorTag = "G101";
                        displayMessage = context.getResources().getString(R.string.request_error_io);
                        break;
                    }
                    default: {
                        errorTag = "G103";
                        displayMessage = context.getResources().getString(R.string.login_error_json);
                        break;
                    }
                }

                // The Error keeps the client's original errorType, so a listener can branch on it
                // as well as on the tag.
                Error error = new Error(errorType, errorTag, displayMessage);
                Log.e(User.class.getName(), error.toString());

                if (registrationCallbackListener != null) {
                    registrationCallbackListener.onError(error);
                }
            }
        });
    }

    /**
     * Method called to unregister a company from the device
     */
    public static void unregister(final Context context, final UnregisterCallbackListener unregisterCallbackListener) {
        // No parameters are sent and the response body is ignored; only the outcome reaches the
        // listener. No preferences are changed here.
        AMv3HttpClient.getInstance(context).get("session/unregister", null, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                if (unregisterCallbackListener != null) {
                    unregisterCallbackListener.onSuccess();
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
                        errorTag = "G102";
                        displayMessage = context.getResources().getString(R.string.login_error_json);
                        break;
                    }
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:{
                        errorTag = "G101";
                        displayMessage = context.getResources().getString(R.string.request_error_io);
                        break;
                    }
                    default: {
                        errorTag = "G103";
                        displayMessage = context.getResources().getString(R.string.login_error_json);
                        break;
                    }
                }

                Error error = new Error(errorType, errorTag, displayMessage);
                Log.e(User.class.getName(), error.toString());

                if (unregisterCallbackListener != null) {
                    unregisterCallbackListener.onError(error);
                }
            }
        });
    }

    /**
     * Method called to register a user with a company
     */
    public static void registerDriver(final Context context, String pinCode, final RegisterDriverCallbackListener registerDriverCallbackListener) {
        // The PIN is the only parameter; unlike register, this request goes through get.
        Map<String, String> params = new HashMap<>(1);
        params.put("pin", pinCode);

        AMv3HttpClient.getInstance(context).get("session/register_user", params, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // parse the user
                    JSONObject jsonUser = jsonResponse.getJSONObject("user");
                    // optInt yields 0 for a missing or non-numeric id, and that 0 is then stored
                    // as the user id.
                    int userId = jsonUser.optInt("id");
                    String userName = Utilities.checkJsonStringValue(context, jsonUser.getString("name"));
                    String userTelephone = Utilities.checkJsonStringValue(context, jsonUser.getString("telephone"));
                    UserType userType = UserType.getTypeFromInt(Utilities.checkJsonIntValue(context, jsonUser.getString("type"), -1));

                    // This is the same rejection as in register: the stored access token (the one
                    // register saved) is cleared and G104 is reported before anything is written.
                    if(userType == UserType.Unkown) {
                        // wrong user type
                        PreferencesHelper.getInstance().setAccessToken(null);

                        if (registerDriverCallbackListener != null) {
                            Error error = new Error(Error.ErrorType.JSONError, "G104", context.getResources().getString(R.string.login_error_json));
                            registerDriverCallbackListener.onError(error);
                        }

                        return;
                    }

                    // Only user fields are written here; the relation and app type stored by
                    // register are left as they were.
                    PreferencesHelper.getInstance().setUserId(userId);
                    PreferencesHelper.getInstance().setUserName(userName);
                    PreferencesHelper.getInstance().setUserTelephone(userTelephone);
                    PreferencesHelper.getInstance().setUserType(userType);

                    if (registerDriverCallbackListener != null) {
                        registerDriverCallbackListener.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                    Error error = new Error(Error.ErrorType.JSONError, "G112", context.getResources().getString(R.string.login_error_json));
                    Log.e(User.class.getName(), error.toString());

                    if (registerDriverCallbackListener != null) {
                        registerDriverCallbackListener.onError(error);
                    }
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
                        errorTag = "G112";
                        displayMessage = context.getResources().getString(R.string.login_error_json);
                        break;
                    }
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:{
                        errorTag = "G111";
                        displayMessage = context.getResources().getString(R.string.request_error_io);
                        break;
                    }
                    default: {
                        errorTag = "G113";
                        displayMessage = context.getResources().getString(R.string.login_error_json);
                        break;
                    }
                }

                Error error = new Error(errorType, errorTag, displayMessage);
                Log.e(User.class.getName(), error.toString());

                if (registerDriverCallbackListener != null) {
                    registerDriverCallbackListener.onError(error);
                }
            }
        });
    }

    /**
     * Method called to uncount a driver from the company
     */
    public static void unregisterDriver(final Context context, final UnregisterDriverCallbackListener unregisterDriverCallbackListener) {
        // No parameters are sent and nothing is cleared locally; the listener only learns whether
        // the call succeeded.
        AMv3HttpClient.getInstance(context).get("session/unregister_user", null, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                if (unregisterDriverCallbackListener != null) {
                    unregisterDriverCallbackListener.onSuccess();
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
                        errorTag = "G132";
                        displayMessage = context.getResources().getString(R.string.login_error_json);
                        break;
                    }
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:{
                        errorTag = "G131";
                        displayMessage = context.getResources().getString(R.string.request_error_io);
                        break;
                    }
                    default: {
                        errorTag = "G133";
                        displayMessage = context.getResources().getString(R.string.login_error_json);
                        break;
                    }
                }

                Error error = new Error(errorType, errorTag, displayMessage);
                Log.e(User.class.getName(), error.toString());

                if (unregisterDriverCallbackListener != null) {
                    unregisterDriverCallbackListener.onError(error);
                }
            }
        });
    }

    /**
     * Sends the push token and device metadata to the server
     */
    public static void updateSession(final Context context, final UpdateSessionCallbackListener updateSessionCallbackListener) {
        // The body is built before the request. If building fails, the exception is only recorded,
        // and the request is still sent with whatever fields were added up to that point.
        JSONObject postObject = new JSONObject();

        try {
            // PackageInfo supplies versionName and versionCode for the meta block. Because this
            // lookup runs first, a NameNotFoundException skips every put and leaves the posted
            // body empty.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            postObject.put("push_token", PreferencesHelper.getInstance().getPushRegistrationId());

            JSONObject metaObject = new JSONObject();
            metaObject.put("os_type", "Android");
            // os_version is the numeric SDK level, not the release name.
            metaObject.put("os_version", Build.VERSION.SDK_INT);
            metaObject.put("app_version", pInfo.versionName);
            metaObject.put("app_build", pInfo.versionCode);
            metaObject.put("phone-brand", Build.MANUFACTURER);
            metaObject.put("phone_model", Build.MODEL);
            // app_identifier is a fixed string rather than the value of context.getPackageName().
            metaObject.put("app_identifier", "com.lanribex.grip");
            postObject.put("meta", metaObject);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Posted with no URL parameters; the response body is not read on success.
        AMv3HttpClient.getInstance(context).post("session/update", null, postObject, null, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                if (updateSessionCallbackListener != null) {
                    updateSessionCallbackListener.onSuccess();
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
                        errorTag = "G152";
                        displayMessage = context.getResources().getString(R.string.login_error_json);
                        break;
                    }
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:{
                        errorTag = "G151";
                        displayMessage = context.getResources().getString(R.string.request_error_io);
                        break;
                    }
                    default: {
                        errorTag = "G153";
                        displayMessage = context.getResources().getString(R.string.login_error_json);
                        break;
                    }
                }

                Error error = new Error(errorType, errorTag, displayMessage);
                Log.e(User.class.getName(), error.toString());

                if (updateSessionCallbackListener != null) {
                    updateSessionCallbackListener.onError(error);
                }
            }
        });
    }
}
