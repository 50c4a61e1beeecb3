/*
 * Keeps a local copy of trucks and trailers in step with the "list_material/" endpoint, and reads
 * and clears that copy. Each download method sends the stored sync date. Its success callback then
 * walks the returned "material" array and inserts, updates or deletes one database row per
 * element. It copies changes to the currently selected vehicle into preferences, broadcasts a
 * share of sync progress per element, saves the new sync date and finally broadcasts one success
 * or failure intent. The error callback turns the error type into a message and a prefixed code
 * and broadcasts a failure; the read methods map cursor columns by position into sorted lists.
 */
package com.lanribex.grip.data;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.Trailer;
import com.lanribex.grip.models.Truck;
import com.lanribex.grip.network.AMv2HttpClient;
import com.lanribex.grip.network.GripV2HttpClient;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.persistence.TrailerDbAdapter;
import com.lanribex.grip.persistence.TruckDbAdapter;
import com.lanribex.library.ErrorMessageBuilder;
import com.lanribex.library.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so every method creates, opens and closes its own
 * database adapter rather than sharing one.
 */
public class MaterialManager {

    /**
     * Returns at once; the outcome reaches the app only through broadcasts sent from the listener
     * callbacks, so callers must register receivers for the truck sync succeeded/failed actions
     * and the progress action.
     */
    public static void downloadTrucks(final Context context) {
        Map<String,String> params = new HashMap<>(2);
        params.put("type", "1");
        // The stored sync date is sent so the server can limit the answer; it is replaced only
        // after a successful parse (see the "syncdate" read below), so a failed sync resends the
        // old date next time.
        params.put("syncdate", PreferencesHelper.getInstance().getTrucksSyncDate());
        AMv2HttpClient.getInstance(context).get("list_material/", params, null, new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // Starts with no action; exactly one of the success or failure paths sets the
                // action, and the finally block always broadcasts it, so each success callback
                // ends in one outcome broadcast.
                Intent intent = new Intent();
                Resources res = context.getResources();
                TruckDbAdapter truckDbAdapter = null;
                // Lets the finally block close the adapter only once openWritable has returned; if
                // reading "material" throws first, the adapter is still null and nothing is
                // closed.
                boolean adapterOpened = false;
                try {
                    // Each sync task owns 100 / numberOfSyncTasks percent of the progress bar. For
                    // example, with 4 tasks that is 25; with 10 trucks, each element then
                    // broadcasts 2.5; with an empty array, the else branch broadcasts the full 25
                    // once, so the task's share always adds up to the same total.
                    double progressIncrement = 100.0 / Grip.numberOfSyncTasks;
                    JSONArray trucksArray = response.getJSONArray("material");
                    truckDbAdapter = new TruckDbAdapter(context);
                    truckDbAdapter.openWritable();
                    adapterOpened = true;
                    if(trucksArray.length() > 0) {
                        progressIncrement = progressIncrement / trucksArray.length();
                        for (int i = 0; i < trucksArray.length(); i++) {
                            // A malformed element is logged and skipped without aborting the loop;
                            // its progress share is still broadcast below, so the progress total
                            // stays correct.
                            try {
                                JSONObject truckObject = trucksArray.getJSONObject(i);
                                // Only a value of exactly 0 keeps or updates the truck; any other
                                // value deletes it locally.
                                int deleted = truckObject.getInt("deleted");
                                // The id is read as a string and converted through Utilities, so
                                // both numeric and quoted ids from the server end up as an int.
                                int truckId = Utilities.checkJsonIntValue(context, truckObject.getString("id"));
                                String license, brand, model;
                                int weight;
                                if (deleted == 0) {
                                    license = Utilities.checkJsonStringValue(context, truckObject.getString("license"), "");
                                    brand = Utilities.checkJsonStringValue(context, truckObject.getString("brand"), "");
                                    model = Utilities.checkJsonStringValue(context, truckObject.getString("model"), "");
                                    weight = Utilities.checkJsonIntValue(context, truckObject.getString("tarra"));
                                    String reference = Utilities.checkJsonStringValue(context, truckObject.getString("reference"), "");
                                    double volume = Utilities.checkJsonDoubleValue(context, truckObject.getString("volume"));
                                    double tonnage = Utilities.checkJsonDoubleValue(context, truckObject.getString("max_tonnage"));
                                    // optString yields an empty string when the key is absent, so
                                    // a missing or empty country code both fall back to "NL".
                                    String countryCode = truckObject.optString("countrycode");
                                    if (countryCode.equals("")) countryCode = "NL";
                                    Truck truck = new Truck(truckId, model, brand, weight, reference, license, countryCode);
                                    truck.setVolume(volume);
                                    truck.setTonnage(tonnage);
                                    // Upserts by id, so receiving the same truck twice leaves one
                                    // row holding the latest values.
                                    truckDbAdapter.createOrUpdateTruck(truck);
                                    // When the updated truck is the one currently selected, its
                                    // cached fields in preferences are refreshed so the selection
                                    // matches the database; brand and model are not stored there.
                                    if(PreferencesHelper.getInstance().getTruckId() == truckId) {
                                        PreferencesHelper.getInstance().setTruckLicense(license);
                                        PreferencesHelper.getInstance().setTruckWeight(weight);
                                        PreferencesHelper.getInstance().setTruckReference(reference);
                                        PreferencesHelper.getInstance().setTruckVolume(volume);
                                        PreferencesHelper.getInstance().setTruckTonnage(tonnage);
                                        PreferencesHelper.getInstance().setTruckCountryCode(countryCode);
                                    }
                                } else {
                                    // A deleted truck is removed from the table, and if it was the
                                    // selected one the selection in preferences is reset as well.
                                    truckDbAdapter.deleteTruck(truckId);
                                    if (PreferencesHelper.getInstance().getTruckId() == truckId) {
                                        PreferencesHelper.getInstance().resetTruck();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            // Sent after each element, whether it was parsed, deleted or skipped
                            // by the inner catch.
                            Intent loadingProgressIntent = new Intent().setAction("com.lanribex.grip.updatesyncprogress").putExtra("progressupdate", progressIncrement);
                            context.sendBroadcast(loadingProgressIntent);
                        }
                    } else {
                        Intent loadingProgressIntent = new Intent().setAction("com.lanribex.grip.updatesyncprogress").putExtra("progressupdate", progressIncrement);
                        context.sendBroadcast(loadingProgressIntent);
                    }
                    // Read only after the loop; if "syncdate" is missing, the outer catch reports
                    // failure even though the rows above were already written, and the old sync
                    // date is kept.
                    String trucksSyncDate = response.getString("syncdate");
                    PreferencesHelper.getInstance().setTrucksSyncDate(trucksSyncDate);
                    intent.setAction("com.lanribex.grip.trucksyncsucceeded");
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    String errorMessage = res.getString(R.string.trucksync_error_json);
                    int errorCode = 212;
                    intent.setAction("com.lanribex.grip.trucksyncfailed");
                    intent.putExtra("error", errorMessage);
                    intent.putExtra("code", "G" + errorCode);
                } finally {
                    // Closes the adapter before the outcome broadcast, so receivers that reread
                    // the table find it already closed by this call.
                    if(truckDbAdapter != null && adapterOpened) {
                        truckDbAdapter.close();
                    }
                    context.sendBroadcast(intent);
                }
            }

            @Override
            public void onError(com.lanribex.grip.models.Error.ErrorType errorType, int info, String message) {
                Resources res = context.getResources();
                String errorMessage;
                int errorCode;
                Intent intent;
                switch(errorType) {
                    case IOError:
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                        errorMessage = res.getString(R.string.request_error_io);
                        errorCode = 211;
                        intent = new Intent().setAction("com.lanribex.grip.trucksyncfailed");
                        intent.putExtra("error", errorMessage);
                        intent.putExtra("code", "G" + errorCode);
                        break;
                    case ServerError:
                        // For server errors, the info number from the listener is both passed to
                        // the message builder and used as the code, e.g. info 404 becomes "A404".
                        errorMessage = ErrorMessageBuilder.getCustomAMErrorMessage(context, info, message);
                        errorCode = info;
                        intent = new Intent().setAction("com.lanribex.grip.trucksyncfailed");
                        intent.putExtra("error", errorMessage);
                        intent.putExtra("code", "A" + errorCode);
                        break;
                    case JSONError:
                        errorMessage = res.getString(R.string.trucksync_error_json);
                        errorCode = 212;
                        intent = new Intent().setAction("com.lanribex.grip.trucksyncfailed");
                        intent.putExtra("error", errorMessage);
                        intent.putExtra("code", "G" + errorCode);
                        break;
                    default:
                        errorMessage = res.getString(R.string.trucksync_error_json);
                        errorCode = 213;
                        intent = new Intent().setAction("com.lanribex.grip.trucksyncfailed");
                        intent.putExtra("error", errorMessage);
                        intent.putExtra("code", "G" + errorCode);
                        break;
                }
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Works like downloadTrucks, but with the "6" type parameter, the trailer sync date, the
     * trailer table and trailer preferences, trailer sync actions and codes G221 to G223. It
     * shares the same progress action, so its share of the bar is also 100 / numberOfSyncTasks.
     */
    public static void downloadTrailers(final Context context) {
        Map<String,String> params = new HashMap<>(2);
        params.put("type", "6");
        params.put("syncdate", PreferencesHelper.getInstance().getTrailerssSyncDate());
        AMv2HttpClient.getInstance(context).get("list_material/", params, null, new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                Intent intent = new Intent();
                Resources res = context.getResources();
                TrailerDbAdapter trailerDbAdapter = null;
                boolean adapterOpened = false;
                try {
                    double progressIncrement = 100.0 / Grip.numberOfSyncTasks;
                    JSONArray trailersArray = response.getJSONArray("material");
                    trailerDbAdapter = new TrailerDbAdapter(context);
                    trailerDbAdapter.openWritable();
                    adapterOpened = true;

                    if (trailersArray.length() > 0) {
                        progressIncrement = progressIncrement / trailersArray.length();
                        for (int i = 0; i < trailersArray.length(); i++) {
                            try {
                                JSONObject truckObject = trailersArray.getJSONObject(i);
                                // As for trucks, only a value of 0 keeps the trailer; any other
                                // value removes it and, if it is the selected trailer, resets that
                                // selection.
                                int deleted = truckObject.getInt("deleted");
                                int trailerId = Utilities.checkJsonIntValue(context, truckObject.getString("id"));
                                String license, brand, model;
                                int weight;
                                if(deleted == 0) {
                                    license = Utilities.checkJsonStringValue(context, truckObject.getString("license"), "");
                                    brand = Utilities.checkJsonStringValue(context, truckObject.getString("brand"), "");
                                    model = Utilities.checkJsonStringValue(context, truckObject.getString("model"), "");
                                    weight = Utilities.checkJsonIntValue(context, truckObject.getString("tarra"));
                                    String reference = Utilities.checkJsonStringValue(context, truckObject.getString("reference"), "");
                                    double volume = Utilities.checkJsonDoubleValue(context, truckObject.getString("volume"));
                                    double tonnage = Utilities.checkJsonDoubleValue(context, truckObject.getString("max_tonnage"));
                                    String countryCode = truckObject.optString("countrycode");
                                    // An absent or empty country code falls back to "NL", as in
                                    // the truck sync.
                                    if(countryCode.equals("")) countryCode = "NL";
                                    Trailer trailer = new Trailer(trailerId, model, brand, weight, reference, license, countryCode);
                                    trailer.setVolume(volume);
                                    trailer.setTonnage(tonnage);
                                    trailerDbAdapter.createOrUpdateTrailer(trailer);
                                    // Refreshes the cached fields of the selected trailer so
                                    // preferences stay consistent with the row just written.
                                    if(PreferencesHelper.getInstance().getTrailerId() == trailerId) {
                                        PreferencesHelper.getInstance().setTrailerLicense(license);
                                        PreferencesHelper.getInstance().setTrailerWeight(weight);
                                        PreferencesHelper.getInstance().setTrailerReference(reference);
                                        PreferencesHelper.getInstance().setTrailerVolume(volume);
                                        PreferencesHelper.getInstance().setTrailerTonnage(tonnage);
                                        PreferencesHelper.getInstance().setTrailerCountryCode(countryCode);
                                    }
                                } else {
                                    trailerDbAdapter.deleteTrailer(trailerId);
                                    if (PreferencesHelper.getInstance().getTrailerId() == trailerId) {
                                        PreferencesHelper.getInstance().resetTrailer();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            // One progress share per element, including elements skipped because
                            // of a JSONException.
                            Intent loadingProgressIntent = new Intent().setAction("com.lanribex.grip.updatesyncprogress").putExtra("progressupdate", progressIncrement);
                            context.sendBroadcast(loadingProgressIntent);
                        }
                    } else {
                        Intent loadingProgressIntent = new Intent().setAction("com.lanribex.grip.updatesyncprogress").putExtra("progressupdate", progressIncrement);
                        context.sendBroadcast(loadingProgressIntent);
                    }

                    // A missing "syncdate" turns the whole sync into a G222 failure after rows
                    // were already changed, and the previous trailer sync date is kept.
                    String trailersSyncDate = response.getString("syncdate");
                    PreferencesHelper.getInstance().setTrailerssSyncDate(trailersSyncDate);
                    intent.setAction("com.lanribex.grip.trailersyncsucceeded");
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    String errorMessage = res.getString(R.string.trailersync_error_json);
                    int errorCode = 222;
                    intent.setAction("com.lanribex.grip.trailersyncfailed");
                    intent.putExtra("error", errorMessage);
                    intent.putExtra("code", "G" + errorCode);
                } finally {
                    // Closes the adapter only if it was opened, then always sends the outcome
                    // intent.
                    if(trailerDbAdapter != null && adapterOpened) trailerDbAdapter.close();
                    context.sendBroadcast(intent);
                }
            }

            @Override
            public void onError(com.lanribex.grip.models.Error.ErrorType errorType, int info, String message) {
                Resources res = context.getResources();
                String errorMessage;
                int errorCode;
                Intent intent;
                switch(errorType) {
                    case IOError:
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                        errorMessage = res.getString(R.string.request_error_io);
                        errorCode = 221;
                        intent = new Intent().setAction("com.lanribex.grip.trailersyncfailed");
                        intent.putExtra("error", errorMessage);
                        intent.putExtra("code", "G" + errorCode);
                        break;
                    case ServerError:
                        errorMessage = ErrorMessageBuilder.getCustomAMErrorMessage(context, info, message);
                        errorCode = info;
                        intent = new Intent().setAction("com.lanribex.grip.trailersyncfailed");
                        intent.putExtra("error", errorMessage);
                        intent.putExtra("code", "A" + errorCode);
                        break;
                    case JSONError:
                        errorMessage = res.getString(R.string.trailersync_error_json);
                        errorCode = 222;
                        intent = new Intent().setAction("com.lanribex.grip.trailersyncfailed");
                        intent.putExtra("error", errorMessage);
                        intent.putExtra("code", "G" + errorCode);
                        break;
                    default:
                        errorMessage = res.getString(R.string.trailersync_error_json);
                        errorCode = 223;
                        intent = new Intent().setAction("com.lanribex.grip.trailersyncfailed");
                        intent.putExtra("error", errorMessage);
                        intent.putExtra("code", "G" + errorCode);
                        break;
                }
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Runs synchronously on the calling thread and returns a new list; an empty table gives an
     * empty list.
     */
    public static ArrayList<Truck> getAllTrucks(Context context) {
        ArrayList<Truck> trucks = new ArrayList<>();
        TruckDbAdapter truckDbAdapter = new TruckDbAdapter(context);
        truckDbAdapter.openReadable();
        Cursor cursor = truckDbAdapter.fetchAllTrucks();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
        // runs.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            // Columns are read by fixed position 1 to 9 and column 0 is never read, so this
            // mapping depends on the column order returned by fetchAllTrucks; changing that order
            // silently mixes up the fields.
            String brand = cursor.getString(1);
            String model = cursor.getString(2);
            String license = cursor.getString(3);
            String countryCode = cursor.getString(4);
            String reference = cursor.getString(5);
            int weight = cursor.getInt(6);
            double volume = cursor.getDouble(7);
            double tonnage = cursor.getDouble(8);
            // The id comes from position 9, the last column read, not from the first column.
            int id = cursor.getInt(9);
            Truck truck = new Truck(id, model, brand, weight, reference, license, countryCode);
            truck.setVolume(volume);
            truck.setTonnage(tonnage);
            trucks.add(truck);
            cursor.moveToNext();
        }
        // The cursor is closed before its adapter, and neither is closed if reading a row throws.
        cursor.close();
        truckDbAdapter.close();
        // Sorts with Truck's natural ordering, so Truck must be Comparable; the order shown to
        // callers is whatever its compareTo defines.
        Collections.sort(trucks);
        return trucks;
    }

    /**
     * Same positional mapping and sorting as getAllTrucks, applied to the trailer table and
     * Trailer's natural ordering.
     */
    public static ArrayList<Trailer> getAllTrailers(Context context) {
        ArrayList<Trailer> trailers = new ArrayList<>();
        TrailerDbAdapter trailerDbAdapter = new TrailerDbAdapter(context);
        trailerDbAdapter.openReadable();
        Cursor cursor = trailerDbAdapter.fetchAllTrailers();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            // Depends on fetchAllTrailers returning columns in the same order as the truck query,
            // with the id at position 9.
            String brand = cursor.getString(1);
            String model = cursor.getString(2);
            String license = cursor.getString(3);
            String countryCode = cursor.getString(4);
            String reference = cursor.getString(5);
            int weight = cursor.getInt(6);
            double volume = cursor.getDouble(7);
            double tonnage = cursor.getDouble(8);
            int id = cursor.getInt(9);
            Trailer trailer = new Trailer(id, model, brand, weight, reference, license, countryCode);
            trailer.setVolume(volume);
            trailer.setTonnage(tonnage);
            trailers.add(trailer);
            cursor.moveToNext();
        }
        cursor.close();
        trailerDbAdapter.close();
        Collections.sort(trailers);
        return trailers;
    }

    /**
     * Removes every truck row but leaves the truck sync date and the selected truck in preferences
     * as they are, so the next downloadTrucks still sends the previous sync date.
     */
    public static void deleteAllTrucks(Context context) {
        TruckDbAdapter truckDbAdapter = new TruckDbAdapter(context);
        truckDbAdapter.openWritable();
        truckDbAdapter.deleteAllTrucks();
        truckDbAdapter.close();
    }

    /**
     * Clears every trailer row; the trailer sync date and the trailer selection in preferences are
     * left unchanged.
     */
    public static void deleteAllTrailers(Context context) {
        TrailerDbAdapter trailerDbAdapter = new TrailerDbAdapter(context);
        trailerDbAdapter.openWritable();
        trailerDbAdapter.deleteAllTrailers();
        trailerDbAdapter.close();
    }
}
