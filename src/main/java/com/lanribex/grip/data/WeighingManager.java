/*
 * Sends weighing, mutation, weighbridge-lookup and weighing-list requests through the WN and AMv2
 * HTTP clients and turns their JSON replies into Weighing and WeighBridge objects. Most request
 * methods answer asynchronously by broadcasting an Intent whose action names a succeeded or failed
 * outcome. A failed Intent carries a localized error text and a code prefixed G for a local
 * failure, W for a WN server status or A for an AM server status; downloadWaybillWeighings reports
 * to a WaybillWeighingDownloadListener instead. Successful results are stored with
 * TripHistoryManager.saveWeighing, and PreferencesHelper holds the state shared between calls,
 * such as the first-weighing timestamp that requestWeighing writes and later reads back when the
 * server answers status 133. searchWeighing and searchSecondWeighing call their client without a
 * listener and return null on any failure or when nothing matches.
 */
package com.lanribex.grip.data;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.WeighBridge;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.network.AMv2HttpClient;
import com.lanribex.grip.network.GripV2HttpClient;
import com.lanribex.grip.network.WNHttpClient;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.ErrorMessageBuilder;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so all state that outlives a call goes through the
 * PreferencesHelper singleton or TripHistoryManager.
 */
public class WeighingManager {
    /**
     * Asks the WN service to record a weighing at the bridge given by locationCode and reports
     * with a weighingsucceeded or weighingfailed broadcast. WBSerial is not sent in the request;
     * it is only copied into the resulting Weighing and used for the status 133 lookup. Optional
     * fields are left out of the query when empty, and the tarra weight is left out when zero or
     * negative.
     */
    public static void requestWeighing(final Context context, final String WBSerial, final String locationCode, final Weighing.WeighingType weighingType, final String key, final String license, final int tarrapWeight, final String description, final String telephone, final Location gpsLocation) {
        // Capacity 7 is the largest number of entries this map can get: locationcode,
        // weighingtype, key, license, tarraweight, description and telephone.
        Map<String, String> queryParams = new HashMap<>(7);
        queryParams.put("locationcode", locationCode);
        // The enum goes over the wire as its numeric getValue(); the reply's type is mapped back
        // with fromValue below.
        queryParams.put("weighingtype", String.valueOf(weighingType.getValue()));
        queryParams.put("key", key);
        if (!TextUtils.isEmpty(license)) {
            queryParams.put("license", license);
        }
        // A tarra weight of 0 or less means none, so 0 sends no tarraweight parameter while 1250
        // sends "1250".
        if (tarrapWeight > 0) {
            queryParams.put("tarraweight", String.valueOf(tarrapWeight));
        }
        if (!TextUtils.isEmpty(description)) {
            queryParams.put("description", description);
        }
        if (!TextUtils.isEmpty(telephone)) {
            queryParams.put("telephone", telephone);
        }

        Map<String, String> URLParams;
        // With a GPS fix the URL parameters start from those createQueryParams builds from it;
        // without one they start empty.
        if (gpsLocation != null) {
            URLParams = WNHttpClient.createQueryParams(gpsLocation);
        } else {
            URLParams = new HashMap<>(2);
        }
        // format=json goes into the URL parameters, separate from the query parameters, on both
        // branches.
        URLParams.put("format", "json");

        WNHttpClient.getInstance(context).get("request_weighing/", queryParams, URLParams,
                new GripV2HttpClient.GripHttpRequestListener() {
                    // Parses the weighing from the reply, stores it and broadcasts the outcome.
                    // The broadcast sits in finally, so an Intent is sent whether parsing succeeds
                    // or a JSONException is thrown.
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Starts without an action and only gets the succeeded action after every
                        // step in the try has completed.
                        Intent i = new Intent();
                        Resources resources = context.getResources();

                        try {
                            // weighing, serial, finishdate, url and type are required:
                            // getJSONObject, getString and getInt throw JSONException when they
                            // are missing, which turns the result into a G402 failure.
                            JSONObject weighingObject  = response.getJSONObject("weighing");
                            String weighingSerialXML = weighingObject.getString("serial");
                            String weighingFinishDateXML = weighingObject.getString("finishdate");
                            String weighingURLXML = Utilities.checkJsonStringValue(context, weighingObject.getString("url"));
                            Weighing.WeighingType weighingType = Weighing.WeighingType.fromValue(weighingObject.getInt("type"));
                            // Weights fall back to -1 when missing or not numeric, so an absent
                            // weight differs from a real 0; the delay falls back to 0.
                            int brutoWeight = weighingObject.optInt("bruto", -1);
                            int nettoWeight = weighingObject.optInt("netto", -1);
                            int tarraWeight = weighingObject.optInt("tarra", -1);
                            int weighingDelay = weighingObject.optInt("delay", 0);

                            // Only a first weighing stores its serial, bruto weight and finish
                            // date. The status 133 branch of onError later reads that timestamp to
                            // find the matching second weighing.
                            if (weighingType == Weighing.WeighingType.FirstWeighing) {
                                String firstWeighingSerial = Utilities.checkJsonStringValue(context, weighingObject.getString("serial"));
                                PreferencesHelper.getInstance().saveFirstWeighingSerial(firstWeighingSerial);
                                PreferencesHelper.getInstance().saveFirstWeighingBrutoWeight(brutoWeight);
                                PreferencesHelper.getInstance().saveFirstWeighingTimestamp(weighingFinishDateXML);
                            }

                            // When dateFromString yields null, the current time is used, so the
                            // Weighing here always has a date.
                            GregorianCalendar weighingDate = DateTimeUtils.dateFromString(weighingFinishDateXML);
                            if (weighingDate == null) {
                                weighingDate = new GregorianCalendar();
                            }

                            // Arguments are serial, bruto, tarra, netto, waybill serial, date,
                            // url, type, unit and density. Results of this endpoint are always
                            // taken as kilograms with density 1.
                            Weighing weighingObj = new Weighing(weighingSerialXML, brutoWeight, tarraWeight, nettoWeight, WBSerial, weighingDate, weighingURLXML, weighingType, UnitTypes.UnitType.KILOGRAM, 1D);

                            // First weighings are not saved to the trip history
                            if (weighingType != Weighing.WeighingType.FirstWeighing) {
                                TripHistoryManager.saveWeighing(context, weighingObj);
                            }

                            // Set latest mutation serial and timestamp
                            PreferencesHelper.getInstance().saveLastWeighingMutationSerial(weighingSerialXML);
                            // Written together with the serial above, for every weighing type,
                            // first weighings included.
                            PreferencesHelper.getInstance().saveLastWeighingMutationTimeInMillis();

                            // Set delay after weighing
                            PreferencesHelper.getInstance().saveWeighingDelay(weighingDelay);

                            // Fill intent for successful weighing
                            i.setAction("com.lanribex.grip.weighingsucceeded");
                            // The Weighing travels as an Intent extra, so it has to be Parcelable
                            // or Serializable for this overload of putExtra to apply.
                            i.putExtra("weighing", weighingObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // A malformed reply replaces the Intent with a weighingfailed one with
                            // code G402, the same code onError uses for JSONError.
                            i = new Intent().setAction("com.lanribex.grip.weighingfailed");
                            i.putExtra("error", resources.getString(R.string.weighing_error_json));
                            i.putExtra("code", "G402");
                        } finally {
                            context.sendBroadcast(i);
                        }
                    }

                    // Maps each transport or server error to a weighingfailed broadcast with a
                    // message and a code. Server status 133 is the one case that can still end in
                    // weighingsucceeded.
                    @Override
                    public void onError(Error.ErrorType eType, int status, String reason) {
                        Intent i = new Intent();
                        Resources resources = context.getResources();

                        switch (eType) {
                            case ServerError:
                                switch (status) {
                                    // For status 133 the request is not failed outright. If a
                                    // matching second weighing is found, it is stored and reported
                                    // as a success; otherwise the status is reported like any
                                    // other server error.
                                    case 133:
                                        // Look up the second weighing that matches the stored first weighing timestamp
                                        GregorianCalendar firstWeighingTimestamp = DateTimeUtils.dateFromString(PreferencesHelper.getInstance().getFirstWeighingTimestamp());
                                        // Makes a blocking request from inside this callback. If
                                        // the stored timestamp parses to null,
                                        // searchSecondWeighing returns null and the failure branch
                                        // below runs.
                                        Weighing weighing = WeighingManager.searchSecondWeighing(context, firstWeighingTimestamp, WBSerial);
                                        if (weighing != null) {
                                            // The recovered weighing is recorded as the latest
                                            // mutation and saved to trip history, as onSuccess
                                            // does for a weighing that is not a first weighing.
                                            PreferencesHelper.getInstance().saveLastWeighingMutationSerial(weighing.getWeighingSerial());
                                            PreferencesHelper.getInstance().saveLastWeighingMutationTimeInMillis();
                                            TripHistoryManager.saveWeighing(context, weighing);

                                            i.setAction("com.lanribex.grip.weighingsucceeded");
                                            i.putExtra("weighing", weighing);
                                        } else {
                                            i = new Intent().setAction("com.lanribex.grip.weighingfailed");
                                            i.putExtra("error", ErrorMessageBuilder.getCustomWNErrorMessage(context, status, reason));
                                            // For example, status 133 with no matching weighing
                                            // gives code "W133".
                                            i.putExtra("code", "W" + status);
                                        }
                                        break;
                                    default:
                                        // Any other server status fails with the WN message for
                                        // that status and reason, so status 500 gives code "W500".
                                        i = new Intent().setAction("com.lanribex.grip.weighingfailed");
                                        i.putExtra("error", ErrorMessageBuilder.getCustomWNErrorMessage(context, status, reason));
                                        i.putExtra("code", "W" + status);
                                        break;
                                }
                                break;
                            // Connection and socket timeouts get separate messages and codes, G404
                            // and G405, so the two stay distinguishable.
                            case ConnectionTimeoutError:
                                i = new Intent().setAction("com.lanribex.grip.weighingfailed");
                                i.putExtra("error", resources.getString(R.string.request_connect_timeout_error));
                                i.putExtra("code", "G404");
                                break;
                            case SocketTimeoutError:
                                i = new Intent().setAction("com.lanribex.grip.weighingfailed");
                                i.putExtra("error", resources.getString(R.string.request_socket_timeout_error));
                                i.putExtra("code", "G405");
                                break;
                            // Transport I/O errors get code G401.
                            case IOError:
                                i = new Intent().setAction("com.lanribex.grip.weighingfailed");
                                i.putExtra("error", resources.getString(R.string.request_error_io));
                                i.putExtra("code", "G401");
                                break;
                            // Shares the message and code G402 with the parse failure in
                            // onSuccess.
                            case JSONError:
                                i = new Intent().setAction("com.lanribex.grip.weighingfailed");
                                i.putExtra("error", resources.getString(R.string.weighing_error_json));
                                i.putExtra("code", "G402");
                                break;
                            // Any other error type gets G403 with the JSON error text.
                            default:
                                i = new Intent().setAction("com.lanribex.grip.weighingfailed");
                                i.putExtra("error", resources.getString(R.string.weighing_error_json));
                                i.putExtra("code", "G403");
                                break;
                        }
                        // Every case above sets an action, so each error type leads to exactly one
                        // weighingfailed or weighingsucceeded broadcast.
                        context.sendBroadcast(i);
                    }
                });
    }

    /**
     * Fetches the WN weighing list for key without a listener and returns the first entry whose
     * description equals the given one exactly, or null. partialWBSerial and weighingType are not
     * sent; they are only stored in the returned Weighing. A null description skips the search and
     * returns null.
     */
    public static Weighing searchWeighing(Context context, String partialWBSerial, String key, Weighing.WeighingType weighingType, String description) {
        Map<String, String> queryParams = new HashMap<>(1);
        queryParams.put("key", key);

        Map<String, String> URLParams = new HashMap<>(1);
        URLParams.put("format", "json");

        try {
            // This form of get takes no listener: it returns the parsed reply directly and throws
            // IOException on a transport failure. A null reply means nothing usable came back.
            JSONObject jsonRsltObj = WNHttpClient.getInstance(context).get("list_weighings/", queryParams, URLParams);
            if (jsonRsltObj == null) {
                return null;
            } else {
                Log.i("", jsonRsltObj.toString());
            }
            // isNull is true both when success is absent and when it is JSON null, so either case
            // returns null instead of throwing.
            if (jsonRsltObj.isNull("success")) {
                return null;
            }
            JSONObject object = jsonRsltObj.getJSONObject("success");
            Log.i("", object.toString());
            JSONArray weighingsArray = object.getJSONArray("weighings");
            // Without a description there is nothing to match, so control falls through to the
            // final return null.
            if (description != null) {
                for (int i = 0; i < weighingsArray.length(); i++) {
                    JSONObject subWeighing = weighingsArray.getJSONObject(i);
                    JSONObject weighingObject = subWeighing.getJSONObject("weighing");
                    // optString yields "" rather than null for a missing field, so an entry with
                    // no description matches only an empty-string description argument.
                    String checkDescription = weighingObject.optString("description");
                    if ((checkDescription != null) && checkDescription.equals(description)) {
                        String weighingSerialXML = weighingObject.getString("serial");
                        // Bruto and tarra fall back to 0 when absent, but netto, serial,
                        // finishdate and url are required and throw JSONException, which ends the
                        // search with null.
                        int brutoWeight = weighingObject.optInt("bruto");
                        int tarraWeight = weighingObject.optInt("tarra");
                        int nettoWeight = weighingObject.getInt("netto");
                        String weighingFinishDateXML = weighingObject.getString("finishdate");
                        String weighingURLXML = Utilities.checkJsonStringValue(context, weighingObject.getString("url"));
                        // Here there is no current-time fallback, so the returned Weighing gets
                        // whatever dateFromString yields, null included.
                        GregorianCalendar weighingDate = DateTimeUtils.dateFromString(weighingFinishDateXML);
                        // The first matching entry wins, and later entries with the same
                        // description are never read.
                        return new Weighing(weighingSerialXML, brutoWeight, tarraWeight, nettoWeight, partialWBSerial, weighingDate, weighingURLXML, weighingType, UnitTypes.UnitType.KILOGRAM, 1D);
                    }
                }
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e2) {
            e2.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e2);
            return null;
        }
        // Reached only when description is null, since every path inside the non-null branch
        // returns.
        return null;
    }

    /**
     * Fetches the AM weighings for waybillSerial without a listener and returns the entry whose
     * weighing1 datetime equals firstWeighingTimestamp, typed SecondWeighing. It returns null for
     * no match, a null timestamp or any error. Each entry pairs a weighing1 and a weighing2 object
     * with one netto value for both.
     */
    public static Weighing searchSecondWeighing(final Context context, GregorianCalendar firstWeighingTimestamp, String waybillSerial) {
        // Key for the datetime field inside both weighing1 and weighing2.
        final String XMLKEY_DATETIME = "datetime";

        Map<String, String> queryParams = new HashMap<>(1);
        queryParams.put("serial", waybillSerial);
        try {
            // Passes null URL parameters, while the other list_weighings calls here add
            // format=json, and receives a reply whose success block is wrapped in a reply object.
            JSONObject waybillsJsonResult = AMv2HttpClient.getInstance(context).get("list_weighings/", queryParams, null);
            if (waybillsJsonResult == null) {
                return null;
            } else {
                Log.i("", waybillsJsonResult.toString());
            }
            // A missing reply object throws JSONException, which ends in null.
            JSONObject replyJSONObject = waybillsJsonResult.getJSONObject("reply");

            if (replyJSONObject.isNull("success")) {
                return null;
            }

            JSONObject successJSONObject = replyJSONObject.getJSONObject("success");
            JSONArray weighingsArray = successJSONObject.getJSONArray("weighings");

            if (firstWeighingTimestamp != null) {
                for (int i = 0; i < weighingsArray.length(); i++) {
                    JSONObject subWeighing = weighingsArray.getJSONObject(i);
                    JSONObject weighingObject = subWeighing.getJSONObject("weighing");
                    JSONObject weighingObject1 = weighingObject.getJSONObject("weighing1");
                    JSONObject weighingObject2 = weighingObject.getJSONObject("weighing2");

                    // Parses weighing1's datetime with dateFromXmlString, while the stored
                    // timestamp was parsed with dateFromString. Both parsers must produce equal
                    // calendars for an entry to match.
                    GregorianCalendar firstWeighingTimestampCheck = DateTimeUtils.dateFromXmlString(weighingObject1.getString(XMLKEY_DATETIME));

                    // GregorianCalendar.compareTo compares the millisecond instants, so the times
                    // must agree exactly: two stamps one second apart give a nonzero result and
                    // the entry is skipped.
                    int compared = firstWeighingTimestampCheck.compareTo(firstWeighingTimestamp);
                    if (compared == 0) {
                        String weighingSerialXML = weighingObject.getString("serial");
                        // weighing2's weight becomes bruto and weighing1's becomes tarra, taken as
                        // given without any max/min ordering.
                        int brutoWeight = weighingObject2.optInt("weight");
                        int tarraWeight = weighingObject1.optInt("weight");
                        int nettoWeight = weighingObject.getInt("netto");
                        // The returned date is weighing2's datetime, parsed with the same XML
                        // parser.
                        String weighingFinishDateXML = weighingObject2.getString(XMLKEY_DATETIME);
                        String weighingURLXML = Utilities.checkJsonStringValue(context, weighingObject.getString("url"));
                        GregorianCalendar weighingDate = DateTimeUtils.dateFromXmlString(weighingFinishDateXML);
                        return new Weighing(weighingSerialXML, brutoWeight, tarraWeight, nettoWeight, waybillSerial, weighingDate, weighingURLXML, Weighing.WeighingType.SecondWeighing, UnitTypes.UnitType.KILOGRAM, 1D);
                    }
                }
                // No entry's first-weighing time matched.
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (JSONException e2) {
            e2.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e2);
            return null;
        }
        // Reached only when firstWeighingTimestamp is null.
        return null;
    }

    /**
     * Asks the WN service to record a mutation of weight in weightUnit and reports with a
     * mutationsucceeded or mutationfailed broadcast. waybillType is sent as the key parameter,
     * while waybillSerial is only copied into the resulting Weighing. At most one of origin_id and
     * destination_id is sent, both taken from the stored partial-mutation location id.
     */
    public static void createMutation(final Context context,
                                      final BigDecimal weight,
                                      final UnitTypes.UnitType weightUnit,
                                      final String waybillSerial,
                                      final String waybillType,
                                      final String date,
                                      final String lpNumber,
                                      final String description,
                                      final String telephone,
                                      final Location location,
                                      final boolean originLocation,
                                      final boolean destinationLocation) {

        // A null unit fails at once with code G416 and sends no request, because the unit is
        // needed both for unittype and for the Weighing built on success.
        if (weightUnit == null) {
            Intent i = new Intent();
            Resources resources = context.getResources();
            i.setAction("com.lanribex.grip.mutationfailed");
            i.putExtra("error", resources.getString(R.string.mutation_error_json));
            i.putExtra("code", "G416");
            context.sendBroadcast(i);
            return;
        }

        // Capacity 8 covers key, weight, unittype, date, license, description, telephone and one
        // of origin_id or destination_id.
        Map<String, String> queryParams = new HashMap<>(8);
        queryParams.put("key", waybillType);
        // String.valueOf uses BigDecimal's toString, which keeps the scale, so 12.50 is sent as
        // "12.50".
        queryParams.put("weight", String.valueOf(weight));
        queryParams.put("unittype", weightUnit.getUnit());
        if (!TextUtils.isEmpty(date)) {
            queryParams.put("date", date);
        }
        if (!TextUtils.isEmpty(lpNumber)) {
            queryParams.put("license", lpNumber);
        }
        if (!TextUtils.isEmpty(description)) {
            queryParams.put("description", description);
        }
        if (!TextUtils.isEmpty(telephone)) {
            queryParams.put("telephone", telephone);
        }
        // Origin wins when both flags are true. With neither flag set, no location id is sent and
        // onSuccess leaves the partial-mutation flag alone.
        if (originLocation) {
            queryParams.put("origin_id", String.valueOf(PreferencesHelper.getInstance().getPartialMutationLocationId()));
        } else if (destinationLocation) {
            queryParams.put("destination_id", String.valueOf(PreferencesHelper.getInstance().getPartialMutationLocationId()));
        }

        Map<String, String> URLParams;
        // Same URL-parameter setup as requestWeighing: GPS-derived parameters when a location is
        // given, otherwise an empty map, then format=json.
        if (location != null) {
            URLParams = WNHttpClient.createQueryParams(location);
        } else {
            URLParams = new HashMap<>(2);
        }
        URLParams.put("format", "json");

        WNHttpClient.getInstance(context).get("request_mutation/", queryParams, URLParams,
                new GripV2HttpClient.GripHttpRequestListener() {
                    // Builds a Mutation-type Weighing from the reply, saves it to trip history,
                    // updates preferences and broadcasts. The finally block sends the Intent on
                    // success and on a JSONException alike.
                    @Override
                    public void onSuccess(JSONObject response) {
                        Intent i = new Intent();
                        Resources resources = context.getResources();

                        try {
                            JSONObject mutationObject  = response.getJSONObject("mutation");
                            String mutationSerialXML = mutationObject.getString("serial");
                            // The reply's weight is read as an int and stored as the netto value
                            // with bruto and tarra 0, so a reply weight of 1500 gives netto 1500.
                            int mutationWeightXML = mutationObject.getInt("weight");
                            String mutationDateXML = mutationObject.getString("datetime");
                            String mutationURLXML = Utilities.checkJsonStringValue(context, mutationObject.getString("url"));

                            // Falls back to the current time when the datetime does not parse to a
                            // calendar.
                            GregorianCalendar mutationDate = DateTimeUtils.dateFromString(mutationDateXML);
                            if (mutationDate == null) {
                                mutationDate = new GregorianCalendar();
                            }

                            // Density falls back to 1 when absent. The unit is the caller's
                            // weightUnit, not the kilograms used for weighings.
                            double mutationDensity = mutationObject.optDouble("density", 1D);

                            Weighing mutationObj = new Weighing(mutationSerialXML, 0, 0, mutationWeightXML, waybillSerial, mutationDate, mutationURLXML, Weighing.WeighingType.Mutation, weightUnit, mutationDensity);
                            TripHistoryManager.saveWeighing(context, mutationObj);

                            // Set latest mutation serial and timestamp
                            PreferencesHelper.getInstance().saveLastWeighingMutationSerial(mutationSerialXML);
                            PreferencesHelper.getInstance().saveLastWeighingMutationTimeInMillis();

                            // Set partial mutation executed
                            if (originLocation || destinationLocation) {
                                // Set only for mutations sent with an origin or destination id.
                                PreferencesHelper.getInstance().setPartialMutationsExecuted(true);
                            }

                            // Fill intent for successful mutation
                            i.setAction("com.lanribex.grip.mutationsucceeded");
                            i.putExtra("weighing", mutationObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // Every call that can throw comes before the action and extras are
                            // set, so i is still empty here and reusing it gives the same result
                            // as a new Intent.
                            i.setAction("com.lanribex.grip.mutationfailed");
                            i.putExtra("error", resources.getString(R.string.mutation_error_json));
                            i.putExtra("code", "G412");
                        } finally {
                            context.sendBroadcast(i);
                        }
                    }

                    // Maps errors to mutationfailed broadcasts with codes G411 for I/O, G412 for
                    // JSON, G413 for other types, G414 and G415 for the two timeouts, and W plus
                    // the status for server errors.
                    @Override
                    public void onError(Error.ErrorType eType, int status, String reason) {
                        Intent i = new Intent();
                        Resources resources = context.getResources();

                        switch (eType) {
                            // Every server status is a failure here; no status gets the recovery
                            // that 133 gets in requestWeighing.
                            case ServerError:
                                i.setAction("com.lanribex.grip.mutationfailed");
                                i.putExtra("error", ErrorMessageBuilder.getCustomWNErrorMessage(context, status, reason));
                                i.putExtra("code", "W" + status);
                                break;
                            case ConnectionTimeoutError:
                                i.setAction("com.lanribex.grip.mutationfailed");
                                i.putExtra("error", resources.getString(R.string.request_connect_timeout_error));
                                i.putExtra("code", "G414");
                                break;
                            case SocketTimeoutError:
                                i.setAction("com.lanribex.grip.mutationfailed");
                                i.putExtra("error", resources.getString(R.string.request_socket_timeout_error));
                                i.putExtra("code", "G415");
                                break;
                            case IOError:
                                i.setAction("com.lanribex.grip.mutationfailed");
                                i.putExtra("error", resources.getString(R.string.request_error_io));
                                i.putExtra("code", "G411");
                                break;
                            case JSONError:
                                i.setAction("com.lanribex.grip.mutationfailed");
                                i.putExtra("error", resources.getString(R.string.mutation_error_json));
                                i.putExtra("code", "G412");
                                break;
                            default:
                                // Builds a new Intent rather than reusing i. Since i is still
                                // empty at this point, the effect is the same as in the other
                                // cases.
                                i = new Intent().setAction("com.lanribex.grip.mutationfailed");
                                i.putExtra("error", resources.getString(R.string.mutation_error_json));
                                i.putExtra("code", "G413");
                                break;
                        }
                        // Sent once for every error type, because every case sets the action.
                        context.sendBroadcast(i);
                    }
                });
    }

    /**
     * Fetches the AM weighing list for waybillSerial and stores one entry in trip history. With
     * weighingSerial given, it picks the entry with that serial; with null, it picks the first
     * entry not already stored. The outcome is broadcast only when sendIntent is true, but storing
     * happens either way.
     */
    public static void downloadWeighing(final Context context, final String weighingSerial, final String waybillSerial, final boolean sendIntent) {
        Map<String, String> queryParams = new HashMap<>(1);
        // Queries by waybill serial; weighingSerial is only used to pick from the returned list.
        queryParams.put("serial", waybillSerial);

        Map<String, String> URLParams = new HashMap<>(2);
        URLParams.put("format", "json");

        AMv2HttpClient.getInstance(context).get("list_weighings/", queryParams, URLParams,
        new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Gets an action only when an entry is chosen or parsing fails. When no entry is
                // chosen, the Intent broadcast in finally has no action or extras.
                Intent i = new Intent();

                try {
                    // In this listener reply the weighings array sits at the top level, with no
                    // reply or success wrapper around it.
                    JSONArray weighingsArray = response.getJSONArray("weighings");

                    // execute records that an entry was chosen. The four flags describe which
                    // parts of the chosen entry are filled and later decide its type. The -1
                    // values mark fields not yet read.
                    boolean execute = false;
                    String weighingSerialXML = null, weighingDateXML = null, weighingURLXML = null;
                    int weight1XML = -1, weight2XML = -1, nettoWeightXML = -1;
                    Weighing.WeighingType weighingType;
                    boolean fullWeighing = false, partialWeighing = false, weighbridgeWeighing = false, firstWeightSet = false;
                    double densityXML = -1;

                    String weighingDateTime1 = null;
                    String weighingDateTime2 = null;

                    // Picks by serial: the loop stops at the first entry whose serial equals
                    // weighingSerial exactly.
                    if (weighingSerial != null) {
                        for (int i1 = 0; i1 < weighingsArray.length(); i1++) {
                            JSONObject subWeighing = weighingsArray.getJSONObject(i1);
                            JSONObject weighingObject = subWeighing.getJSONObject("weighing");

                            JSONObject weighing1Object = weighingObject.getJSONObject("weighing1");
                            JSONObject weighing2Object = weighingObject.getJSONObject("weighing2");

                            String weighingSerialCheck = weighingObject.getString("serial");

                            if (weighingSerialCheck.equals(weighingSerial)) {
                                execute = true;
                                weighingSerialXML = weighingSerialCheck;
                                // optInt gives 0 for a missing or non-numeric weight. Netto,
                                // datetime, url and density are required and throw JSONException
                                // when absent.
                                weight1XML = weighing1Object.optInt("weight");
                                weight2XML = weighing2Object.optInt("weight");
                                nettoWeightXML = weighingObject.getInt("netto");
                                weighingDateXML = weighing2Object.getString("datetime");
                                weighingURLXML = Utilities.checkJsonStringValue(context, weighingObject.getString("url"));
                                densityXML = weighingObject.getDouble("density");

                                // Weighbridge, datetimes and first weight may be empty
                                String weighingBridge = Utilities.checkJsonStringValue(context, weighingObject.getString("weighbridge"), "");
                                // A non-empty weighbridge marks the entry as a bridge weighing.
                                if (!TextUtils.isEmpty(weighingBridge)) {
                                    weighbridgeWeighing = true;
                                }
                                // A filled first datetime sets partialWeighing and a filled second
                                // datetime sets fullWeighing. The type choice after the loop needs
                                // both to pick SecondWeighing.
                                weighingDateTime1 = Utilities.checkJsonStringValue(context, weighing1Object.getString("datetime"), "");
                                if (!TextUtils.isEmpty(weighingDateTime1)) {
                                    partialWeighing = true;
                                }
                                weighingDateTime2 = Utilities.checkJsonStringValue(context, weighing2Object.getString("datetime"), "");
                                if (!TextUtils.isEmpty(weighingDateTime2)) {
                                    fullWeighing = true;
                                }
                                // getString returns a numeric weight as text, so this only tests
                                // that a first weight is present and non-empty.
                                String weighing1Weight = Utilities.checkJsonStringValue(context, weighing1Object.getString("weight"), "");
                                if (!TextUtils.isEmpty(weighing1Weight)) {
                                    firstWeightSet = true;
                                }

                                break;
                            }
                        }
                    } else {
                        // Without a serial, entries are examined in list order and the first one
                        // that trip history does not already hold is chosen.
                        for (int i1 = 0; i1 < weighingsArray.length(); i1++) {
                            JSONObject subWeighing = weighingsArray.getJSONObject(i1);
                            JSONObject weighingObject = subWeighing.getJSONObject("weighing");

                            JSONObject weighing1Object = weighingObject.getJSONObject("weighing1");
                            JSONObject weighing2Object = weighingObject.getJSONObject("weighing2");

                            GregorianCalendar weighingDateCheck = DateTimeUtils.dateFromXmlString(weighing2Object.getString("datetime"));
                            // Serial and netto are overwritten for every entry examined. If none
                            // is chosen they hold the last entry's values, but execute stays false
                            // and they are not used.
                            weighingSerialXML = Utilities.checkJsonStringValue(context, weighingObject.getString("serial"));
                            nettoWeightXML = weighingObject.optInt("netto");
                            // Existence is judged by waybill serial, weighing2's parsed date and
                            // netto, not by the weighing serial.
                            boolean weighingExists = TripHistoryManager.doesWeighingExist(context, waybillSerial, weighingDateCheck, nettoWeightXML);
                            if (!weighingExists) {
                                execute = true;
                                weight1XML = weighing1Object.optInt("weight");
                                weight2XML = weighing2Object.optInt("weight");
                                nettoWeightXML = weighingObject.optInt("netto");
                                weighingDateXML = weighing2Object.getString("datetime");
                                weighingURLXML = Utilities.checkJsonStringValue(context, weighingObject.getString("url"));
                                densityXML = weighingObject.getDouble("density");

                                // Weighbridge, datetimes and first weight may be empty
                                String weighingBridge = Utilities.checkJsonStringValue(context, weighingObject.getString("weighbridge"), "");
                                if (!TextUtils.isEmpty(weighingBridge)) {
                                    weighbridgeWeighing = true;
                                }
                                weighingDateTime1 = Utilities.checkJsonStringValue(context, weighing1Object.getString("datetime"), "");
                                if (!TextUtils.isEmpty(weighingDateTime1)) {
                                    partialWeighing = true;
                                }
                                weighingDateTime2 = Utilities.checkJsonStringValue(context, weighing2Object.getString("datetime"), "");
                                if (!TextUtils.isEmpty(weighingDateTime2)) {
                                    fullWeighing = true;
                                }
                                String weighing1Weight = Utilities.checkJsonStringValue(context, weighing1Object.getString("weight"), "");
                                if (!TextUtils.isEmpty(weighing1Weight)) {
                                    firstWeightSet = true;
                                }

                                break;
                            }
                        }
                    }

                    if (execute) {
                        // Uses the XML date parser on weighing2's datetime, the same field the
                        // existence check used.
                        GregorianCalendar weighingDate = DateTimeUtils.dateFromXmlString(weighingDateXML);

                        // Both datetimes give SecondWeighing with the weights kept in order.
                        // Otherwise a first weight or a bridge gives Weighing, with weights
                        // reordered: weights 4200 and 16800 become bruto 16800 and tarra 4200.
                        // Anything else is a Mutation.
                        if (fullWeighing && partialWeighing) {
                            weighingType = Weighing.WeighingType.SecondWeighing;
                        } else if (firstWeightSet || weighbridgeWeighing) {
                            weighingType = Weighing.WeighingType.Weighing;
                            // Bruto is the larger weight, tarra the smaller one
                            int maxWeight = Math.max(weight1XML, weight2XML);
                            int minWeight = Math.min(weight1XML, weight2XML);
                            weight1XML = maxWeight;
                            weight2XML = minWeight;
                        } else {
                            weighingType = Weighing.WeighingType.Mutation;
                        }

                        // Unlike the weighing endpoint, the unit is kilograms but the density
                        // comes from the reply. With a serial given, no existence check runs
                        // before saving.
                        Weighing weighingObj = new Weighing(weighingSerialXML, weight1XML, weight2XML, nettoWeightXML, waybillSerial, weighingDate, weighingURLXML, weighingType, UnitTypes.UnitType.KILOGRAM, densityXML);

                        TripHistoryManager.saveWeighing(context, weighingObj);

                        // Fill intent for successful weighing
                        i.setAction("com.lanribex.grip.downloadweighingsucceeded");
                        i.putExtra("serial", weighingSerialXML);
                        i.putExtra("weight1", weight1XML);
                        i.putExtra("weight2", weight2XML);
                        i.putExtra("nettoweight", nettoWeightXML);
                        i.putExtra("datetime", weighingDateXML);
                        i.putExtra("url", weighingURLXML);
                        i.putExtra("density", densityXML);
                        i.putExtra("weighingtype", weighingType);
                        i.putExtra("weighing", weighingObj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // A malformed reply or entry gives a downloadweighingfailed Intent with code
                    // G422.
                    i = new Intent().setAction("com.lanribex.grip.downloadweighingfailed");
                    i.putExtra("error", context.getResources().getString(R.string.downloadweighing_error_json));
                    i.putExtra("code", "G422");
                } finally {
                    // Nothing is broadcast when sendIntent is false, failures included.
                    if (sendIntent) {
                        context.sendBroadcast(i);
                    }
                }
            }

            // Server errors use the AM message builder and an A-prefixed code, so status 404 gives
            // "A404". Other types use G421 for I/O, G422 for JSON, G423 for other types, and G424
            // and G425 for the timeouts.
            @Override
            public void onError(Error.ErrorType eType, int status, String reason) {
                Intent i;
                Resources resources = context.getResources();

                switch (eType) {
                    case ServerError:
                        i = new Intent().setAction("com.lanribex.grip.downloadweighingfailed");
                        i.putExtra("error", ErrorMessageBuilder.getCustomAMErrorMessage(context, status, reason));
                        i.putExtra("code", "A" + status);
                        break;
                    case ConnectionTimeoutError:
                        i = new Intent().setAction("com.lanribex.grip.downloadweighingfailed");
                        i.putExtra("error", resources.getString(R.string.request_connect_timeout_error));
                        i.putExtra("code", "G424");
                        break;
                    case SocketTimeoutError:
                        i = new Intent().setAction("com.lanribex.grip.downloadweighingfailed");
                        i.putExtra("error", resources.getString(R.string.request_socket_timeout_error));
                        i.putExtra("code", "G425");
                        break;
                    case IOError:
                        i = new Intent().setAction("com.lanribex.grip.downloadweighingfailed");
                        i.putExtra("error", resources.getString(R.string.request_error_io));
                        i.putExtra("code", "G421");
                        break;
                    case JSONError:
                        i = new Intent().setAction("com.lanribex.grip.downloadweighingfailed");
                        i.putExtra("error", resources.getString(R.string.downloadweighing_error_json));
                        i.putExtra("code", "G422");
                        break;
                    default:
                        i = new Intent().setAction("com.lanribex.grip.downloadweighingfailed");
                        i.putExtra("error", resources.getString(R.string.downloadweighing_error_json));
                        i.putExtra("code", "G423");
                        break;
                }

                if (sendIntent) {
                    context.sendBroadcast(i);
                }
            }

        });
    }

    /**
     * Fetches every AM weighing for the waybill, adds each to waybill, saves to trip history the
     * ones not yet stored, then calls listener.onSuccess. Failures go to listener.onError as an
     * Error instead of a broadcast, and listener may be null.
     */
    public static void downloadWaybillWeighings(final Context context, final Waybill waybill, final WaybillWeighingDownloadListener listener) {
        Map<String, String> queryParams = new HashMap<>(1);
        // Read once here so that the error message in onError can name the waybill.
        final String waybillSerial = waybill.getSerial();
        queryParams.put("serial", waybillSerial);

        Map<String, String> URLParams = new HashMap<>(2);
        URLParams.put("format", "json");

        AMv2HttpClient.getInstance(context).get("list_weighings/", queryParams, URLParams,
        new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray weighingsArray = response.getJSONArray("weighings");

                    // Every entry is converted, unlike downloadWeighing, which picks one. A
                    // JSONException on any entry stops the loop, leaves the earlier entries
                    // already added and saved, and goes to onError instead of onSuccess.
                    for (int x = 0; x < weighingsArray.length(); x++) {
                        JSONObject subWeighing = weighingsArray.getJSONObject(x);
                        JSONObject weighingObject = subWeighing.getJSONObject("weighing");

                        JSONObject weighing1Object = weighingObject.getJSONObject("weighing1");
                        JSONObject weighing2Object = weighingObject.getJSONObject("weighing2");

                        GregorianCalendar weighingDateCheck = DateTimeUtils.dateFromXmlString(weighing2Object.getString("datetime"));
                        String weighingSerialXML = Utilities.checkJsonStringValue(context, weighingObject.getString("serial"));
                        // Weights and netto fall back to 0. Serial, both datetimes, url and
                        // density are required.
                        int weight1XML = weighing1Object.optInt("weight");
                        int weight2XML = weighing2Object.optInt("weight");
                        int nettoWeightXML = weighingObject.optInt("netto");
                        String weighingDateXML = weighing2Object.getString("datetime");
                        String weighingURLXML = Utilities.checkJsonStringValue(context, weighingObject.getString("url"));
                        double densityXML = weighingObject.getDouble("density");
                        boolean fullWeighing = false, partialWeighing = false, weighbridgeWeighing = false, firstWeightSet = false;

                        // Weighbridge, datetimes and first weight may be empty
                        String weighingBridge = Utilities.checkJsonStringValue(context, weighingObject.getString("weighbridge"), "");
                        if (!TextUtils.isEmpty(weighingBridge)) {
                            weighbridgeWeighing = true;
                        }
                        String weighingDateTime1 = Utilities.checkJsonStringValue(context, weighing1Object.getString("datetime"), "");
                        if (!TextUtils.isEmpty(weighingDateTime1)) {
                            partialWeighing = true;
                        }
                        String weighingDateTime2 = Utilities.checkJsonStringValue(context, weighing2Object.getString("datetime"), "");
                        if (!TextUtils.isEmpty(weighingDateTime2)) {
                            fullWeighing = true;
                        }
                        String weighing1Weight = Utilities.checkJsonStringValue(context, weighing1Object.getString("weight"), "");
                        if (!TextUtils.isEmpty(weighing1Weight)) {
                            firstWeightSet = true;
                        }

                        GregorianCalendar weighingDate = DateTimeUtils.dateFromXmlString(weighingDateXML);
                        Weighing.WeighingType weighingType;

                        // Same type rule as downloadWeighing: both datetimes give SecondWeighing,
                        // a first weight or a bridge gives Weighing with the larger weight as
                        // bruto, otherwise Mutation.
                        if (fullWeighing && partialWeighing) {
                            weighingType = Weighing.WeighingType.SecondWeighing;
                        } else if (firstWeightSet || weighbridgeWeighing) {
                            weighingType = Weighing.WeighingType.Weighing;
                            // Bruto is the larger weight, tarra the smaller one
                            int maxWeight = Math.max(weight1XML, weight2XML);
                            int minWeight = Math.min(weight1XML, weight2XML);
                            weight1XML = maxWeight;
                            weight2XML = minWeight;
                        } else {
                            weighingType = Weighing.WeighingType.Mutation;
                        }

                        Weighing weighingObj = new Weighing(weighingSerialXML, weight1XML, weight2XML, nettoWeightXML, waybill.getSerial(), weighingDate, weighingURLXML, weighingType, UnitTypes.UnitType.KILOGRAM, densityXML);
                        // Added to waybill for every entry, including those already in trip
                        // history.
                        waybill.addWeighing(weighingObj);

                        // Save only weighings not yet in the trip history
                        boolean weighingExists = TripHistoryManager.doesWeighingExist(context, waybill.getSerial(), weighingDateCheck, nettoWeightXML);
                        if (!weighingExists) {
                            TripHistoryManager.saveWeighing(context, weighingObj);
                        }
                    }

                    // Finally notify listener
                    if (listener != null) {
                        // Runs once, after every entry has been processed.
                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // A parse failure becomes a JSONError with code G432, matching the code
                    // onError gives a JSONError.
                    Error jsonError = new Error(Error.ErrorType.JSONError, "G432", context.getResources().getString(R.string.waybill_check_error_json));
                    Log.e(Waybill.class.getName(), jsonError.toString());
                    if (listener != null) {
                        listener.onError(jsonError);
                    }
                }
            }

            @Override
            public void onError(Error.ErrorType eType, int status, String reason) {
                // The three transport failures share one message and code G431 here, unlike the
                // separate timeout codes elsewhere. A server error keeps the raw reason and adds
                // the waybill serial, so "Not found" becomes "Not found (waybill: " plus the
                // serial plus ")".
                String message, code;
                switch (eType) {
                    case ServerError:
                        message = reason + " (waybill: " + waybillSerial + ")";
                        code = "A" + status;
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        message = context.getResources().getString(R.string.request_error_io);
                        code = "G431";
                        break;
                    case JSONError:
                        message = context.getResources().getString(R.string.waybill_check_error_json);
                        code = "G432";
                        break;
                    default:
                        message = context.getResources().getString(R.string.waybill_check_error_json);
                        code = "G433";
                        break;
                }
                // Keeps eType in the Error so listeners can branch on the kind of failure.
                Error listError = new Error(eType, code, message);
                Log.e(Waybill.class.getName(), listError.toString());

                if (listener != null) {
                    listener.onError(listError);
                }
            }
        });
    }

    /**
     * Callback for downloadWaybillWeighings. Each reply from the client leads to onSuccess after
     * all entries are stored, or to onError with the built Error.
     */
    public interface WaybillWeighingDownloadListener {
        void onSuccess();
        void onError(Error listError);
    }

    /**
     * Asks WN for weighbridges near currentLocation and broadcasts gpsbridgessucceeded with a list
     * of WeighBridge, or gpsbridgesfailed. currentLocation must be non-null, because its
     * coordinates are read before the request.
     */
    public static void getNearbyBridges(final Context context, final Location currentLocation) {
        Map<String, String> queryParams = new HashMap<>(2);
        // Coordinates are sent as query parameters, not through createQueryParams as the other WN
        // requests do.
        queryParams.put("latitude", String.valueOf(currentLocation.getLatitude()));
        queryParams.put("longitude", String.valueOf(currentLocation.getLongitude()));

        Map<String, String> URLParams = new HashMap<>(2);
        URLParams.put("format", "json");

        WNHttpClient.getInstance(context).get("gps_bridge/", queryParams, URLParams,
                new GripV2HttpClient.GripHttpRequestListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Intent i = new Intent();
                        Resources resources = context.getResources();

                        try {
                            JSONObject bridgesObject = response.getJSONObject("bridges");
                            JSONArray bridgeArray = bridgesObject.getJSONArray("bridge");
                            // An empty bridge list is reported as a failure with code G434, the
                            // code onError also uses for connection timeouts.
                            if (bridgeArray.length() > 0) {
                                ArrayList<WeighBridge> bridgeList = new ArrayList<>();
                                for (int i1 = 0; i1 < bridgeArray.length(); i1++) {
                                    JSONObject bridgeObject  = bridgeArray.getJSONObject(i1);
                                    String locationCode = Utilities.checkJsonStringValue(context, bridgeObject.getString("locationcode"));
                                    // distance arrives as text and is converted by
                                    // checkJsonIntValue. locationcode, distance_type and owner are
                                    // required, while address, postal code and city use optString
                                    // and may be missing.
                                    int distance = Utilities.checkJsonIntValue(context, bridgeObject.getString("distance"));
                                    String distanceType = Utilities.checkJsonStringValue(context, bridgeObject.getString("distance_type"));
                                    String owner = Utilities.checkJsonStringValue(context, bridgeObject.getString("owner"));
                                    String address = Utilities.checkJsonStringValue(context, bridgeObject.optString("address"));
                                    String postalCode = Utilities.checkJsonStringValue(context, bridgeObject.optString("postalcode"));
                                    String city = Utilities.checkJsonStringValue(context, bridgeObject.optString("city"));

                                    WeighBridge weighBridge = new WeighBridge(locationCode, distance, distanceType, owner, address, postalCode, city);
                                    bridgeList.add(weighBridge);
                                }
                                i = new Intent().setAction("com.lanribex.grip.gpsbridgessucceeded");
                                // ArrayList is Serializable, so the list goes through the
                                // Serializable overload of putExtra.
                                i.putExtra("bridges", bridgeList);
                            } else {
                                i = new Intent().setAction("com.lanribex.grip.gpsbridgesfailed");
                                i.putExtra("code", "G434");
                                i.putExtra("error", resources.getString(R.string.gpsbridges_error_json));
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // A malformed reply fails with G432, the code onError also gives a
                            // JSONError.
                            i = new Intent().setAction("com.lanribex.grip.gpsbridgesfailed");
                            i.putExtra("error", resources.getString(R.string.gpsbridges_error_json));
                            i.putExtra("code", "G432");
                        } finally {
                            // Sends exactly one Intent, whichever branch above ran.
                            context.sendBroadcast(i);
                        }
                    }

                    @Override
                    public void onError(Error.ErrorType eType, int status, String reason) {
                        Intent i;
                        Resources resources = context.getResources();

                        // Codes are G431 for I/O, G432 for JSON, G433 for other types, and G434
                        // and G435 for the timeouts. Server errors use W plus the status with the
                        // WN message.
                        switch (eType) {
                            case ServerError:
                                i = new Intent().setAction("com.lanribex.grip.gpsbridgesfailed");
                                i.putExtra("error", ErrorMessageBuilder.getCustomWNErrorMessage(context, status, reason));
                                i.putExtra("code", "W" + status);
                                break;
                            case ConnectionTimeoutError:
                                i = new Intent().setAction("com.lanribex.grip.gpsbridgesfailed");
                                i.putExtra("error", resources.getString(R.string.request_connect_timeout_error));
                                i.putExtra("code", "G434");
                                break;
                            case SocketTimeoutError:
                                i = new Intent().setAction("com.lanribex.grip.gpsbridgesfailed");
                                i.putExtra("error", resources.getString(R.string.request_socket_timeout_error));
                                i.putExtra("code", "G435");
                                break;
                            case IOError:
                                i = new Intent().setAction("com.lanribex.grip.gpsbridgesfailed");
                                i.putExtra("error", resources.getString(R.string.request_error_io));
                                i.putExtra("code", "G431");
                                break;
                            case JSONError:
                                i = new Intent().setAction("com.lanribex.grip.gpsbridgesfailed");
                                i.putExtra("error", resources.getString(R.string.gpsbridges_error_json));
                                i.putExtra("code", "G432");
                                break;
                            default:
                                i = new Intent().setAction("com.lanribex.grip.gpsbridgesfailed");
                                i.putExtra("error", resources.getString(R.string.gpsbridges_error_json));
                                i.putExtra("code", "G433");
                                break;
                        }
                        context.sendBroadcast(i);
                    }
                });
    }
}
