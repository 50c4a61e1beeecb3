/*
 * Connects the app to its remote service for transport templates and for the waybills deployed
 * from them. Template lists are fetched page by page into the local template database and read
 * back as ListTemplate objects. Details of one template are fetched on demand and built into a
 * Template with fixed locations or a planning. Deploying a template turns the server reply into a
 * Waybill, and later calls finish, abort, sign or edit that waybill by serial. Results go back
 * through listener interfaces, broadcast Intents with "error" and "code" extras, or, for the two
 * blocking lookups, return values, while PreferencesHelper holds the shared deploy note id and
 * current waybill origin and destination.
 */
package com.lanribex.grip.data;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.ListTemplate;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.Planning;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.Template;
import com.lanribex.grip.models.Coordinate;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.models.Error.ErrorType;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.network.AMv2HttpClient;
import com.lanribex.grip.network.AMv3HttpClient;
import com.lanribex.grip.network.GripV2HttpClient;
import com.lanribex.grip.network.GripV3HttpClient;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.persistence.TemplateDbAdapter;
import com.lanribex.grip.service.SyncService;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.ErrorMessageBuilder;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and constants, so there is no per-instance state. Each asynchronous
 * method builds a query map, starts the request and returns at once. Its real effects (database
 * writes, preference updates, broadcasts, listener calls) happen later inside the anonymous
 * request listener.
 */
public class TemplateManager
{
    /**
     * Page size sent as "limit". With a server count of 900, pages start at offsets 0, 400 and
     * 800. The third page is the last because 900 is not greater than 800 + 400.
     */
    private static final int TEMPLATES_PAGE_SIZE = 400;

    /**
     * Internal callback for the paged download. onSuccess fires once, after the last page has been
     * stored. onError carries a code string and a display message, which the public entry point
     * copies into a broadcast.
     */
    private interface DownloadTemplatesListener {
		void onSuccess();
		void onError(String errorCode, String errorMessage);
	}

    /**
     * Public entry point that starts paging at offset 0, which also makes the first page wipe the
     * stored templates and relation locations. Completion is reported only by broadcast. On
     * success the sync date is saved and templatesyncsucceeded is sent; on failure
     * templatesyncfailed carries the message under "error" and the code under "code".
     */
    public static void downloadTemplates(final Context context)
    {
        downloadTemplates(context, TEMPLATES_PAGE_SIZE, 0, new DownloadTemplatesListener() {
            @Override
            public void onSuccess() {
                // The sync date is taken from the clock when the last page has been stored, not
                // when the download started, and it is saved before the success broadcast goes
                // out.
                PreferencesHelper.getInstance().saveTemplatesSyncDate(DateTimeUtils.stringFromDate(new GregorianCalendar()));
                Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.templatesyncsucceeded");
                context.sendBroadcast(broadcastIntent);
            }

            @Override
            public void onError(String errorCode, String errorMessage) {
                Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.templatesyncfailed");
                broadcastIntent.putExtra("error", errorMessage);
                broadcastIntent.putExtra("code", errorCode);
                context.sendBroadcast(broadcastIntent);
            }
        });
    }

	/**
	 * Fetches one page of template/all and stores it, then calls itself for the next page while
	 * the reported total exceeds offset + limit. Only the call for the final page reaches
	 * listener.onSuccess. Each earlier call returns right after starting the next request. A
	 * failure on any page reports through the same listener and stops the chain, and pages already
	 * stored stay in the database.
	 */
	private static void downloadTemplates(final Context context, final int limit, final int offset, final DownloadTemplatesListener listener)
	{
		// Capacity 2 fits the two paging arguments, limit and offset, both sent as decimal
		// strings.
		Map<String, String> getArguments = new HashMap<String, String>(2);
        getArguments.put("limit", String.valueOf(limit));
        getArguments.put("offset", String.valueOf(offset));

		// Goes through the v3 client. Everything after this call runs in the callbacks, so this
		// method returns before any page data is stored.
		AMv3HttpClient.getInstance(context).get("template/all", getArguments, new GripV3HttpClient.GripV3HttpRequestListener() {
			@Override
			public void onSuccess(JSONObject reply) {
                int numberOfTemplates = 0;
                TemplateDbAdapter dbHelper = null;
                // success stays true unless the outer parse fails. It decides whether onSuccess
                // runs after the try block, which is why a page that starts the next request must
                // return early instead of falling through.
                boolean success = true;
                try {
                    // Get number of templates for progress
                    String countString = reply.optString("count", "0");
                    // The total count is read from every page, but it only sets the progress share
                    // and decides whether another page follows. A missing count defaults to "0",
                    // which ends paging after this page.
                    numberOfTemplates = Utilities.checkJsonIntValue(context, countString);

                    // Share of the overall sync progress bar for this task. For example, with 4
                    // sync tasks each task is worth 25.0 percent, spread across the templates of
                    // all pages below.
                    double progressPerSyncTask = 100.0 / Grip.numberOfSyncTasks;

                    // Remove previous templates and relation locations
                    dbHelper = new TemplateDbAdapter(context);
                    // The adapter is opened writable before any branch, so it is opened even when
                    // the page holds no templates. It is closed further down on both the normal
                    // path and the JSON failure path.
                    dbHelper.openWritable();

                    // Only the first page clears old data, so later pages add to what earlier
                    // pages stored. Because the wipe happens before the items are parsed, a page-0
                    // failure leaves the template table empty.
                    if (offset == 0) {
                        dbHelper.deleteAllTemplates();
                        dbHelper.deleteAllRelationLocations();
                    }

                    // If an array was received, save it in the database
                    if(!reply.isNull("templates")) {
                        // Reached only when "templates" is present and not JSON null. When it is
                        // missing, this page stores nothing and sends no progress, but paging and
                        // success still go ahead.
                        JSONArray jsonArray = reply.getJSONArray("templates");

                        // If no items were downloaded, send progressupdate anyways
                        if(jsonArray.length() <= 0) {
                            // An empty page still advances the bar by the whole task share, e.g.
                            // 25.0 with 4 tasks, so the bar is not left short for this task.
                            Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.updatesyncprogress").putExtra("progressupdate", progressPerSyncTask);
                            context.sendBroadcast(broadcastIntent);
                        }
                        else {
                            // Save or update the templates
                            double progressPerItem = (numberOfTemplates == 0) ? progressPerSyncTask / jsonArray.length() : progressPerSyncTask / numberOfTemplates;
                            // Per-item share. With count 1000 and a 25.0 task share, each template
                            // adds 0.025, so all pages together add 25.0. If count is 0, the share
                            // is split over this page alone, e.g. 50 items give 0.5 each.
                            for(int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    // Each item is parsed in its own try. A malformed template is
                                    // recorded to Crashlytics and skipped, while the rest of the
                                    // page is still stored and paging continues.
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                                    // The short keys ref, sn, prod and asn fill reference, serial,
                                    // product and asn. optString yields an empty string for a
                                    // missing key before checkJsonStringValue sees it.
                                    String reference = Utilities.checkJsonStringValue(context, jsonObj.optString("ref"));
                                    String serial = Utilities.checkJsonStringValue(context, jsonObj.optString("sn"));
                                    String product = Utilities.checkJsonStringValue(context, jsonObj.optString("prod"));
                                    String asn = Utilities.checkJsonStringValue(context, jsonObj.optString("asn"));
                                    // ListTemplate takes its arguments in the order serial,
                                    // reference, asn, product, which differs from the order they
                                    // were read above.
                                    ListTemplate listTemplate = new ListTemplate(serial, reference, asn, product);

                                    // Origin
                                    JSONObject originObj = jsonObj.optJSONObject("orig");
                                    // The "orig" object is optional, and without it no origin is
                                    // set. A name is kept even when coordinates are missing; in
                                    // that case originGps stays null and the origin is stored with
                                    // a name only.
                                    if (originObj != null) {
                                        String originName = Utilities.checkJsonStringValue(context, originObj.optString("name"));
                                        Coordinate originGps = null;
                                        if (originObj.has("gps")) {
                                            // getJSONObject throws if "gps" exists but is not an
                                            // object. That lands in the per-item catch and drops
                                            // the whole template, not just its origin.
                                            JSONObject gpsObject = originObj.getJSONObject("gps");
                                            String latitude = gpsObject.optString("lat");
                                            String longitude = gpsObject.optString("lng");
                                            // Coordinates are used only when both lat and lng are
                                            // non-empty and not the text "null", which optString
                                            // returns for a JSON null. If one half is missing, the
                                            // whole coordinate is dropped, e.g. lat "52.1" with
                                            // lng null gives no coordinate.
                                            if (!TextUtils.isEmpty(latitude) && !latitude.equals("null"))
                                            {
                                                if (!TextUtils.isEmpty(longitude) && !longitude.equals("null"))
                                                {
                                                    double checkedLatitude = Utilities.checkJsonGpsValue(context, latitude);
                                                    double checkedLongitude = Utilities.checkJsonGpsValue(context, longitude);
                                                    originGps = new Coordinate(checkedLatitude, checkedLongitude);
                                                }
                                            }
                                        }
                                        listTemplate.setOrigin(originName, originGps);
                                    }

                                    // Destination
                                    JSONObject destinationObj = jsonObj.optJSONObject("dest");
                                    // Destination follows the same rules as the origin. It is
                                    // optional, its name survives without coordinates, and a
                                    // non-object "gps" drops the template through the per-item
                                    // catch.
                                    if (destinationObj != null) {
                                        String destinationName = Utilities.checkJsonStringValue(context, destinationObj.optString("name"));
                                        Coordinate destinationGps = null;
                                        boolean hasDestinationCoordinates = destinationObj.has("gps");
                                        if (hasDestinationCoordinates) {
                                            JSONObject gpsObject = destinationObj.getJSONObject("gps");
                                            String latitude = gpsObject.optString("lat");
                                            String longitude = gpsObject.optString("lng");
                                            if (!TextUtils.isEmpty(latitude) && !latitude.equals("null"))
                                            {
                                                if (!TextUtils.isEmpty(longitude) && !longitude.equals("null"))
                                                {
                                                    double checkedLatitude = Utilities.checkJsonGpsValue(context, latitude);
                                                    double checkedLongitude = Utilities.checkJsonGpsValue(context, longitude);
                                                    destinationGps = new Coordinate(checkedLatitude, checkedLongitude);
                                                }
                                            }
                                        }
                                        // Set even when destinationGps is null, so the template
                                        // keeps the destination name with no coordinate.
                                        listTemplate.setDestination(destinationName, destinationGps);
                                    }

                                    // Reached only when origin and destination parsed without a
                                    // JSONException. Otherwise the catch below skips the write for
                                    // this item.
                                    dbHelper.createOrUpdateTemplate(listTemplate);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }

                                // Send progress update
                                Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.updatesyncprogress").putExtra("progressupdate", progressPerItem);
                                // Sent after every item, including items that failed to parse, so
                                // each entry of the page advances the bar by the same amount.
                                context.sendBroadcast(broadcastIntent);
                            }
                        }
                    }

                    // Closed before deciding on another page. Each recursive call opens its own
                    // adapter, so none stays open while the next request is in flight.
                    dbHelper.close();

                    // Example with count 900 and limit 400: at offset 400, 900 > 800, so offset
                    // 800 is requested. There, 900 > 1200 is false, and this call falls through to
                    // onSuccess.
                    if (numberOfTemplates > offset + limit) {
                        downloadTemplates(context, limit, offset + limit, listener);
                        // Returning here keeps intermediate pages from reporting success. Only the
                        // call for the last page reaches listener.onSuccess.
                        return;
                    }
                }
                catch (JSONException e) {
                    // A failure of the outer parse ends paging, for example "templates" present
                    // but not an array, or an element that is not an object. The adapter is closed
                    // and the error recorded, and success is set false so onSuccess is skipped
                    // after G202 is reported.
                    success = false;
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                    if (listener != null) {
                        listener.onError("G202", context.getResources().getString(R.string.templatesync_error_json));
                    }
                }

                // Reached after a normal last page, or after a JSON failure with success false. In
                // the failure case only onError has run.
                if (success && listener != null) {
                    listener.onSuccess();
                }
			}

			@Override
			public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                // Maps transport failures to codes. ServerError becomes "A" plus the server's
                // number, with its message from ErrorMessageBuilder. The three timeout and IO
                // kinds share G201, JSONError gives G202, and any other kind gives G203 with the
                // same JSON message.
                Resources resources = context.getResources();

                switch (errorType) {
                    case ServerError:
                        if (listener != null) {
                            listener.onError("A" + errorCode, ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                        }
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        if (listener != null) {
                            listener.onError("G201", resources.getString(R.string.request_error_io));
                        }
                        break;
                    case JSONError:
                        if (listener != null) {
                            listener.onError("G202", resources.getString(R.string.templatesync_error_json));
                        }
                        break;
                    default:
                        if (listener != null) {
                            listener.onError("G203", resources.getString(R.string.templatesync_error_json));
                        }
                        break;
                }
			}
		});
	}

    /**
     * Callback for getTemplateDetails. Unlike the download listener, errors arrive as Error
     * objects that carry an ErrorType, a code string and a message.
     */
    public interface TemplateDetailsListener {
        void onSuccess(Template template);
        void onError(Error error);
    }

	/**
	 * Requests template/details for the serial of the list template and builds a full Template.
	 * The reply's "template" object supplies key, relation, repetition, unit type and locations.
	 * Serial, reference, asn and product are copied from the ListTemplate passed in. Non-planned
	 * templates get at most one fixed origin and one fixed destination; planned templates get a
	 * single Planning holding every listed location.
	 */
	public static void getTemplateDetails(final Context context, final ListTemplate listTemplate, final TemplateDetailsListener listener)
	{
		Map<String, String> getArguments = new HashMap<String, String>(1);
        getArguments.put("serial", listTemplate.getSerial());

		// The same v3 client as the paged download. Parsing and listener calls happen only in the
		// callbacks below.
		AMv3HttpClient.getInstance(context).get("template/details", getArguments, new GripV3HttpClient.GripV3HttpRequestListener() {
			@Override
			public void onSuccess(JSONObject reply) {
                Template template = null;
                // "template" and its "key" are mandatory through getJSONObject and getString. If
                // either is missing, the catch below reports G212 and the listener gets no
                // Template.
                try {
                    // Get the template details object
                    JSONObject templateDetailsObject = reply.getJSONObject("template");

                    // Get object contents
                    String key = Utilities.checkJsonStringValue(context, templateDetailsObject.getString("key"));
                    int relationId = templateDetailsObject.optInt("relation_id");
                    // repetitive is true only for the integer 1. A missing value reads as 0 and
                    // gives false.
                    boolean repetitive = templateDetailsObject.optInt("repetitive") == 1;
                    // When "unit_type" is absent, the kilogram code is used as the default.
                    int unitTypeCode = Utilities.checkJsonIntValue(context, templateDetailsObject.optString("unit_type"), UnitTypes.UnitType.KILOGRAM.getValue());

                    UnitTypes.UnitType unitType = UnitTypes.UnitType.fromInt(unitTypeCode);
                    // An unrecognised code that fromInt maps to UNKNOWN is replaced by kilogram,
                    // so UNKNOWN never reaches the Template.
                    if (unitType == UnitTypes.UnitType.UNKNOWN) {
                        unitType = UnitTypes.UnitType.KILOGRAM;
                    }

                    // Set the origin and destination
                    boolean templateIsPlanning = templateDetailsObject.optInt("planned", 0) == 1;

                    // -1 marks "no fixed location". The ids stay -1 for planned templates and for
                    // any side whose array is empty.
                    int originLocationId = -1;
                    int destinationLocationId = -1;

                    TBLocation originLocation = null;
                    TBLocation destinationLocation = null;

                    // For non-planned templates only the first entry of "orig" and "dest" is used,
                    // and further entries are ignored. Both arrays must exist, since getJSONArray
                    // throws when a key is missing, which ends in G212.
                    if (!templateIsPlanning) {
                        JSONArray originLocationsArray = templateDetailsObject.getJSONArray("orig");
                        JSONObject originLocationObject = (originLocationsArray.length() > 0) ? originLocationsArray.getJSONObject(0) : null;
                        if (originLocationObject != null) {
                            originLocation = locationFromJSON(context, originLocationObject);
                            // The location is tagged with the template serial and with its role,
                            // origin true and destination false. Its id becomes originLocationId
                            // for the Template constructor.
                            originLocation.setTemplateSerial(listTemplate.getSerial());
                            originLocationId = originLocation.getLocationId();
                            originLocation.setOrigin(true);
                            originLocation.setDestination(false);
                        }

                        JSONArray destinationLocationsArray = templateDetailsObject.getJSONArray("dest");
                        JSONObject destinationLocationObject = (destinationLocationsArray.length() > 0) ? destinationLocationsArray.getJSONObject(0) : null;
                        if (destinationLocationObject != null) {
                            // Mirror of the origin handling with the role flags reversed. A bad
                            // location object here also ends the whole request with G212.
                            destinationLocation = locationFromJSON(context, destinationLocationObject);
                            destinationLocation.setTemplateSerial(listTemplate.getSerial());
                            destinationLocationId = destinationLocation.getLocationId();
                            destinationLocation.setOrigin(false);
                            destinationLocation.setDestination(true);
                        }
                    }

                    // The two ids are -1 when no fixed location was found. relationId comes from
                    // optInt and is 0 when absent.
                    template = new Template(key, listTemplate.getSerial(), listTemplate.getReference(), listTemplate.getAsn(), originLocationId, destinationLocationId, relationId, unitType);
                    template.setProduct(listTemplate.getProduct());
                    template.setRepetitive(repetitive);
                    template.setOriginLocation(originLocation);
                    // chooseOrigin is true whenever no fixed origin was found. That covers every
                    // planned template and any non-planned one with an empty "orig" array. The
                    // same rule sets chooseDestination.
                    template.setChooseOrigin(originLocation == null);
                    template.setDestinationLocation(destinationLocation);
                    template.setChooseDestination(destinationLocation == null);

                    // Planned templates keep their candidate locations in one Planning built from
                    // the full "orig" and "dest" arrays. Both Planning constructor arguments are
                    // null.
                    if (templateIsPlanning) {
                        Planning newPlanning = new Planning(null, null);

                        JSONArray originLocationsArray = templateDetailsObject.getJSONArray("orig");
                        if (originLocationsArray != null) {
                            // Each element goes through locationFromJSON. One malformed location
                            // aborts the whole details request with G212.
                            ArrayList<TBLocation> originLocations = locationsFromJSON(context, originLocationsArray);
                            newPlanning.setOriginLocations(originLocations);
                        }

                        JSONArray destinationLocationsArray = templateDetailsObject.getJSONArray("dest");
                        if (destinationLocationsArray != null) {
                            ArrayList<TBLocation> destinationLocations = locationsFromJSON(context, destinationLocationsArray);
                            newPlanning.setDestinationLocations(destinationLocations);
                        }

                        ArrayList<Planning> plannings = new ArrayList<Planning>();
                        plannings.add(newPlanning);

                        // Stored as a one-element list. deployTemplate later reads it back through
                        // hasPlannings and getCurrentPlanning.
                        template.setPlannings(plannings);
                    }

                    if (listener != null) {
                        listener.onSuccess(template);
                    }
                }
                catch (JSONException e) {
                    // Reached when a mandatory key is missing or has the wrong type. The listener
                    // gets a JSONError with code G212 and never a partial template.
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                    if (listener != null) {
                        listener.onError(new Error(ErrorType.JSONError, "G212", context.getResources().getString(R.string.templatedetails_error_json)));
                    }
                }
			}

			@Override
			public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();

                // Maps transport failures into Error objects. The timeout kinds are folded into
                // IOError with G211, JSONError gives G212, and unlisted kinds become UnknownError
                // with G213. ServerError keeps the server number as "A" plus the code.
                switch (errorType) {
                    case ServerError:
                        if (listener != null) {
                            listener.onError(new Error(ErrorType.ServerError, "A" + errorCode, ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage)));
                        }
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        if (listener != null) {
                            listener.onError(new Error(ErrorType.IOError, "G211", resources.getString(R.string.request_error_io)));
                        }
                        break;
                    case JSONError:
                        if (listener != null) {
                            listener.onError(new Error(ErrorType.JSONError, "G212", resources.getString(R.string.templatedetails_error_json)));
                        }
                        break;
                    default:
                        if (listener != null) {
                            listener.onError(new Error(ErrorType.UnknownError, "G213", resources.getString(R.string.templatedetails_error_json)));
                        }
                        break;
                }
			}
		});
	}

    /**
     * Builds a TBLocation from one location object. Every field except relation_id is required:
     * getString and getJSONObject throw JSONException when id, name, street, housenr, postalcode,
     * city, gps, lat, lng or email is missing, and the caller turns that into G212. relation_id
     * falls back to 0.
     */
    private static TBLocation locationFromJSON(Context context, JSONObject locationJSONObject) throws JSONException
    {
    	int id = Utilities.checkJsonIntValue(context, locationJSONObject.getString("id"));
        String name = Utilities.checkJsonStringValue(context, locationJSONObject.getString("name"));
        String street = Utilities.checkJsonStringValue(context, locationJSONObject.getString("street"));
        String houseNumber = Utilities.checkJsonStringValue(context, locationJSONObject.getString("housenr"));
        String postalCode = Utilities.checkJsonStringValue(context, locationJSONObject.getString("postalcode"));
        String city = Utilities.checkJsonStringValue(context, locationJSONObject.getString("city"));
        JSONObject gpsObject = locationJSONObject.getJSONObject("gps");
        double latitude = Utilities.checkJsonGpsValue(context, gpsObject.getString("lat"));
        double longitude = Utilities.checkJsonGpsValue(context, gpsObject.getString("lng"));
        String email = Utilities.checkJsonStringValue(context, locationJSONObject.getString("email"));
        int relationId = locationJSONObject.optInt("relation_id");

        // Three text slots and the boolean slot are filled with fixed values ("" and false), not
        // read from the reply. The id is set afterwards through setLocationId.
        TBLocation location = new TBLocation(name, street, houseNumber, postalCode, city, "", "", latitude, longitude, "", false, email, relationId);
        location.setLocationId(id);
        return location;
    }

    /**
     * Converts each element in array order, so the list keeps the server order. An empty array
     * yields an empty list. One bad element throws, and the whole list is discarded by the
     * caller's catch.
     */
    private static ArrayList<TBLocation> locationsFromJSON(Context context, JSONArray locationJSONArray) throws JSONException
    {
        ArrayList<TBLocation> locations = new ArrayList<TBLocation>();

        for (int i = 0; i < locationJSONArray.length(); i++) {
            locations.add(locationFromJSON(context, locationJSONArray.getJSONObject(i)));
        }

        return locations;
    }

	/**
	 * Reads every stored template from the local database, converting each row with
	 * getTemplateFromCursor. The result is sorted by ListTemplate's natural ordering. It runs
	 * synchronously on the calling thread, and both cursor and adapter are closed before sorting.
	 */
	public static ArrayList<ListTemplate> getAllTemplates(final Context context)
	{
		ArrayList<ListTemplate> result = new ArrayList<ListTemplate>();

		// Open the local database and get all templates from the database
		TemplateDbAdapter dbHelper = new TemplateDbAdapter(context);
		// Read-only access is enough, since this method never writes.
		dbHelper.openReadable();

		Cursor c = dbHelper.fetchAllTemplates();
		// moveToFirst returns false on an empty table, which leaves the result empty and skips the
		// loop.
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
                result.add(getTemplateFromCursor(c));
				c.moveToNext();
			}
		}
		c.close();

		// The cursor is closed before the adapter, and both are closed before sorting, so the
		// database is released as soon as the rows are copied.
		dbHelper.close();

		// Sort all templates
		Collections.sort(result);

		// Return the sorted list
		return result;
	}

    /**
     * Maps one row of fetchAllTemplates to a ListTemplate by column position: 1 serial, 2 product,
     * 3 reference, 4 asn, 5 to 7 origin name, latitude and longitude, 8 to 10 the same for
     * destination. Column 0 is not read. The cursor must already be on a row, and any change to
     * the query's column order breaks this mapping.
     */
    public static ListTemplate getTemplateFromCursor(Cursor cursor)
    {
        String serial = cursor.getString(1);
        String product = cursor.getString(2);
        String reference = cursor.getString(3);
        String asn = cursor.getString(4);
        String originName = cursor.getString(5);
        double originLatitude = cursor.getDouble(6);
        double originLongitude = cursor.getDouble(7);
        String destinationName = cursor.getString(8);
        double destinationLatitude = cursor.getDouble(9);
        double destinationLongitude = cursor.getDouble(10);

        ListTemplate template = new ListTemplate(serial, reference, asn, product);

        // An empty or null name means no origin at all. A name with either coordinate equal to
        // -1000.0 keeps the name with a null coordinate. For example, latitude 52.1 with longitude
        // -1000.0 stores the name only.
        if (!TextUtils.isEmpty(originName)) {
            if (originLatitude != -1000.0 && originLongitude != -1000.0) {
                template.setOrigin(originName, new Coordinate(originLatitude, originLongitude));
            }
            else {
                template.setOrigin(originName, null);
            }
        }

        // Same rule as the origin. Both coordinates must differ from -1000.0 for a Coordinate to
        // be built.
        if (!TextUtils.isEmpty(destinationName)) {
            if (destinationLatitude != -1000.0 && destinationLongitude != -1000.0) {
                template.setDestination(destinationName, new Coordinate(destinationLatitude, destinationLongitude));
            }
            else {
                template.setDestination(destinationName, null);
            }
        }

        return template;
    }

    /**
     * Shared value for every text field of the placeholder built below.
     */
    private static final String LOCATION_STRING_EMPTY = "";

    /**
     * Builds a placeholder TBLocation: all text fields set to LOCATION_STRING_EMPTY, both
     * coordinates -1000.0, the boolean false and relation 0. The coordinate value matches the
     * -1000.0 check in getTemplateFromCursor.
     */
    public static TBLocation createEmptyLocation()
    {
        return new TBLocation(LOCATION_STRING_EMPTY, LOCATION_STRING_EMPTY, LOCATION_STRING_EMPTY, LOCATION_STRING_EMPTY, LOCATION_STRING_EMPTY, LOCATION_STRING_EMPTY, LOCATION_STRING_EMPTY, -1000.0, -1000.0, LOCATION_STRING_EMPTY, false, LOCATION_STRING_EMPTY, 0);
    }

    /**
     * Callback for deployTemplate. Success delivers the Waybill built from the reply; failure
     * delivers a code and message in the same scheme as the download listener.
     */
    public interface DeployTemplateListener {
        public void onSuccess(Waybill waybill);
        public void onError(String errorCode, String errorMessage);
    }

    /**
     * Asks the server to create a waybill from the template for the given vehicle, then builds a
     * Waybill from the reply. The request carries start and end dates, an optional note chosen
     * earlier in preferences, and, for planned templates, the origin and destination stored in
     * preferences. GPS data goes in postArguments when a location is given. On success the note is
     * linked and its id cleared, and in driver-template mode the waybill is saved before the
     * listener is told.
     */
    public static void deployTemplate(final Context context, final int vehicleId, final Template template, final Location location, final ActivityTemplateList.Mode templateListMode, final DeployTemplateListener listener)
    {
        // Both calendars start at the current time. endDate may move a day ahead below and is
        // reused later as the waybill's delivery date.
        final GregorianCalendar startDate = new GregorianCalendar();
        final GregorianCalendar endDate = new GregorianCalendar();

        Map<String, String> arguments = new HashMap<String, String>(6);
        arguments.put("serial", template.getSerial());
        arguments.put("vehicle_id", String.valueOf(vehicleId));
        arguments.put("start_date", DateTimeUtils.invertedDateStringFromDate(startDate));

        // Cut-off hour. A deploy at 15:59 gets today as end date, and one at 16:00 or later gets
        // tomorrow. GregorianCalendar.add rolls over month and year, so 31 December after 16:00
        // becomes 1 January.
        final int deployHour = 16;
        if (endDate.get(GregorianCalendar.HOUR_OF_DAY) >= deployHour) {
            endDate.add(GregorianCalendar.DATE, 1);
        }

        arguments.put("end_date", DateTimeUtils.invertedDateStringFromDate(endDate));

        Note note = null;
        // A stored deploy note id of 0 or more means a note is attached. Its text is URL-encoded
        // as UTF-8, so spaces become "+" and "&" becomes "%26", before going into the query map.
        if (PreferencesHelper.getInstance().getDeployNoteId() >= 0) {
            note = NoteManager.getNoteById(context, PreferencesHelper.getInstance().getDeployNoteId());
            try {
                arguments.put("note", URLEncoder.encode(note.getNoteText(), "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Effectively final copy, so the anonymous listener can mark this same note as synced.
        final Note finalNote = note;

        // Planned templates add origin_id or destination_id only when the current planning lists
        // candidates on that side and a choice is stored in preferences. Otherwise that argument
        // is left out.
        if (template.hasPlannings()) {

            if (!template.getCurrentPlanning().getOriginLocations().isEmpty()) {
                TBLocation origin = PreferencesHelper.getInstance().getCurrentWaybillOriginLocation();
                if (origin != null) {
                    arguments.put("origin_id", String.valueOf(origin.getLocationId()));
                }
            }

            if (!template.getCurrentPlanning().getDestinationLocations().isEmpty()) {
                TBLocation destination = PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation();
                if (destination != null) {
                    arguments.put("destination_id", String.valueOf(destination.getLocationId()));
                }
            }
        }

        // With no location, an empty map is passed instead of GPS parameters.
        Map<String, String> postArguments = (location != null) ? AMv2HttpClient.createQueryParams(location) : new HashMap<String, String>(1);

		// Sent through the v2 client's get with both the query arguments and the GPS map. The
		// reply handed to onSuccess is parsed below.
		AMv2HttpClient.getInstance(context).get("deploy_template/", arguments, postArguments, new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject reply) {
                // Created before parsing, with no action or extras. The finally block broadcasts
                // it after either the success or the failure path.
                Intent broadcastIntent = new Intent();
                Resources resources = context.getResources();

                Waybill waybill = null;
                // Every getString field is mandatory. If dispensation, serial, UUID,
                // referencenumber, verwerkingsmethode, euralcode, key, amount,
                // goods_item_designation, "signatures" or any of its four entries is missing, the
                // catch reports G302 and no waybill is delivered.
                try {
                    // Handle the response here!
                    String dispensation = Utilities.checkJsonStringValue(context, reply.getString("dispensation"));
                    String serial = Utilities.checkJsonStringValue(context, reply.getString("serial"));
                    String guid = Utilities.checkJsonStringValue(context, reply.getString("UUID"));
                    String referenceNumber = Utilities.checkJsonStringValue(context, reply.getString("referencenumber"));
                    String processingMethodCode = Utilities.checkJsonStringValue(context, reply.getString("verwerkingsmethode"));
                    String euralCode = Utilities.checkJsonStringValue(context, reply.getString("euralcode"));
                    String key = Utilities.checkJsonStringValue(context, reply.getString("key"));
                    String estimatedAmount = Utilities.checkJsonStringValue(context, reply.getString("amount"));
                    // freetrack falls back to the relation setting from ConfigurationHelper when
                    // the reply omits it, and only the integer 1 counts as true. The settings
                    // below repeat this pattern: reply value, else configured default, compared
                    // with 1.
                    boolean useFreetrack = reply.optInt("freetrack", ConfigurationHelper.getInstance().getRelationUseFreetrack() ? 1 : 0) == 1;
                    String designation = Utilities.checkJsonStringValue(context, reply.getString("goods_item_designation"));

                    // Signatures
                    JSONObject signatureObj = reply.getJSONObject("signatures");
                    // signature1 to signature4 map in order to sender, contractor, transporter and
                    // recipient.
                    String sender = Utilities.checkJsonStringValue(context, signatureObj.getString("signature1"));
                    String contractor = Utilities.checkJsonStringValue(context, signatureObj.getString("signature2"));
                    String transporter = Utilities.checkJsonStringValue(context, signatureObj.getString("signature3"));
                    String recipient = Utilities.checkJsonStringValue(context, signatureObj.getString("signature4"));

                    // Check load on/off
                    boolean checkLoadOn = reply.optInt("checkload", 0) == 1;

                    // Update the note's weighbill serial
                    if (PreferencesHelper.getInstance().getDeployNoteId() >= 0) {
                        // Runs before "settings" is parsed. If a later field is missing, the note
                        // is already linked to this serial and its id reset, even though G302 is
                        // reported. Resetting to -1 keeps the note from being attached to the next
                        // deploy.
                        NoteManager.updateWeighbillSerialForNote(context, serial, PreferencesHelper.getInstance().getDeployNoteId());
                        NoteManager.updateSyncStateForNote(context, finalNote, true);
                        PreferencesHelper.getInstance().saveDeployNoteId(-1);
                    }

                    // Settings!
                    JSONObject settingsObj = reply.getJSONObject("settings");

                    // "settings" itself is mandatory, but each key inside falls back to its
                    // configured default. For example, a missing "autofinishgpsdistance" takes
                    // getDefaultAutoFinishOnGpsDistance.
                    boolean autoFinishOnGps = settingsObj.optInt("autofinishgps", ConfigurationHelper.getInstance().getDefaultAutoFinishOnGps() ? 1 : 0) == 1;
                    int autoFinishOnGpsDistance = settingsObj.optInt("autofinishgpsdistance", ConfigurationHelper.getInstance().getDefaultAutoFinishOnGpsDistance());
                    String weighingType = settingsObj.optString("weighingtype", ConfigurationHelper.getInstance().getDefaultWeighingType());
                    int weighingMoment = settingsObj.optInt("originweighing", ConfigurationHelper.getInstance().getDefaultWeighingMoment());
                    boolean oneTimeNewLocation = settingsObj.optInt("newlocationsingleuse", ConfigurationHelper.getInstance().getDefaultNewLocationSingleUse() ? 1 : 0) == 1;
                    boolean largeShipments = settingsObj.optInt("large_shipment", ConfigurationHelper.getInstance().getDefaultLargeShipments() ? 1 : 0) == 1;
                    boolean noEndDate = settingsObj.optInt("no_end_date", ConfigurationHelper.getInstance().getDefaultNoEndDate() ? 1 : 0) == 1;
                    boolean estimateTonnage = settingsObj.optInt("estimate_weight", ConfigurationHelper.getInstance().getDefaultEstimateWeight() ? 1 : 0) == 1;

                    boolean manualMutationOn = ConfigurationHelper.getInstance().getDefaultManualMutation();
                    boolean waitForWeighingOn = ConfigurationHelper.getInstance().getDefaultWaitForWeighing();
                    boolean executeWeighingOn = ConfigurationHelper.getInstance().getDefaultExecuteWeighing();
                    boolean combinationOn = ConfigurationHelper.getInstance().getDefaultCombinationMutation();
                    boolean tonnageMutationOn = ConfigurationHelper.getInstance().getDefaultTonnageMutation();

                    // Each key present in finishtype overrides only its own default. For example,
                    // {"tonnagemutation":1} sets tonnageMutationOn to true and leaves the other
                    // four at their configured defaults.
                    JSONObject finishTypeObj = settingsObj.optJSONObject("finishtype");
                    if (finishTypeObj != null) {
                        manualMutationOn = finishTypeObj.optInt("manualmutation", manualMutationOn ? 1 : 0) == 1;
                        waitForWeighingOn = finishTypeObj.optInt("waitforweighing", waitForWeighingOn ? 1 : 0) == 1;
                        executeWeighingOn = finishTypeObj.optInt("executeweighing", executeWeighingOn ? 1 : 0) == 1;
                        combinationOn = finishTypeObj.optInt("combinationmutation", combinationOn ? 1 : 0) == 1;
                        tonnageMutationOn = finishTypeObj.optInt("tonnagemutation", tonnageMutationOn ? 1 : 0) == 1;
                    }

                    boolean sign2Enabled = ConfigurationHelper.getInstance().getDefaultSignBegeleidingsbrief2();
                    boolean sign4Enabled = ConfigurationHelper.getInstance().getDefaultSignBegeleidingsbrief4();

                    // Same per-key override, limited to signatures 2 and 4. The other two
                    // signature positions have no setting here.
                    JSONObject signBegeleidingsbriefObj = settingsObj.optJSONObject("signbegeleidingsbrief");
                    if (signBegeleidingsbriefObj != null) {
                        sign2Enabled = signBegeleidingsbriefObj.optInt("signature2", sign2Enabled ? 1 : 0) == 1;
                        sign4Enabled = signBegeleidingsbriefObj.optInt("signature4", sign4Enabled ? 1 : 0) == 1;
                    }

                    boolean overridableOrigin = ConfigurationHelper.getInstance().getDefaultOverridableOrigin();
                    boolean overridableDestination = ConfigurationHelper.getInstance().getDefaultOverridableDestination();

                    // Same per-key override for the two overridable flags, read from
                    // overridable_herkomst and overridable_bestemming.
                    JSONObject overridableLocationObj = settingsObj.optJSONObject("overridablelocation");
                    if (overridableLocationObj != null) {
                        overridableOrigin = overridableLocationObj.optInt("overridable_herkomst", overridableOrigin ? 1 : 0) == 1;
                        overridableDestination = overridableLocationObj.optInt("overridable_bestemming", overridableDestination ? 1 : 0) == 1;
                    }

                    // Create the settings object
                    Waybill.Settings weighbillSettings = new Waybill.Settings(autoFinishOnGps, autoFinishOnGpsDistance, weighingType, weighingMoment, oneTimeNewLocation, largeShipments, noEndDate, estimateTonnage, manualMutationOn, waitForWeighingOn, executeWeighingOn, combinationOn, tonnageMutationOn, sign2Enabled, sign4Enabled, overridableOrigin, overridableDestination);

                    // Create the waybill object
                    waybill = new Waybill(template, serial, guid, referenceNumber, key, dispensation, euralCode, processingMethodCode, checkLoadOn, useFreetrack, estimatedAmount, designation, sender, contractor, transporter, recipient, weighbillSettings);
                    // endDate is the end_date sent in the request. With noEndDate false, the
                    // delivery date matches what the server received, e.g. tomorrow for a deploy
                    // at 17:00.
                    if (!noEndDate) {
                        waybill.setDeliveryDate(endDate);
                    }

                    // For planned templates, the stored origin and destination choices are copied
                    // onto the waybill. Each is read from preferences again rather than reused
                    // from the request.
                    if (template.hasPlannings()) {
                        if (PreferencesHelper.getInstance().getCurrentWaybillOriginLocation() != null) {
                            waybill.setOrigin(PreferencesHelper.getInstance().getCurrentWaybillOriginLocation());
                        }
                        if (PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation() != null) {
                            waybill.setDestination(PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation());
                        }
                    }

                    // Save driver template
                    if (templateListMode == ActivityTemplateList.Mode.DRIVER_TEMPLATES) {
                        // Only driver-template mode saves the waybill here. In other modes the
                        // listener receives a waybill that this method has not saved.
                        waybill.save(context);
                    }

                    // The listener is called inside the try, before the finally broadcast is sent.
                    if (listener != null) {
                        listener.onSuccess(waybill);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                    if (listener != null) {
                        listener.onError("G302", resources.getString(R.string.deploytemplate_error_json));
                    }
                }
                finally {
                    // The broadcast is always sent, also when parsing failed
                    context.sendBroadcast(broadcastIntent);
                }
            }

            @Override
            public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();

                // ServerError passes the server number as "A" plus the code. The timeout and IO
                // kinds give G301, JSONError G302, and anything else G303.
                switch (errorType) {
                    case ServerError:
                        if (listener != null) {
                            listener.onError("A" + errorCode, ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                        }

                        // Server error 104 starts the sync service
                        if (errorCode == 104) {
                            // Started only for server code 104, after the listener has already
                            // received the error. The listener is not told that the service was
                            // started.
                            Intent syncIntent = new Intent(context, SyncService.class);
                            context.startService(syncIntent);
                        }
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        if (listener != null) {
                            listener.onError("G301", resources.getString(R.string.request_error_io));
                        }
                        break;
                    case JSONError:
                        if (listener != null) {
                            listener.onError("G302", resources.getString(R.string.deploytemplate_error_json));
                        }
                        break;
                    default:
                        if (listener != null) {
                            listener.onError("G303", resources.getString(R.string.deploytemplate_error_json));
                        }
                        break;
                }
            }
		});
	}

    /**
     * Tells the server to finish the waybill with the given serial, attaching GPS parameters when
     * a location is given. The outcome is broadcast as finishweighbillsucceeded, or as
     * finishweighbillfailed with "error" and "code" extras.
     */
    public static void finishWeighbill(final Context context, final String weighbillSerial, final Location location)
    {
        Map<String, String> arguments = new HashMap<String, String>(1);
        arguments.put("serial", weighbillSerial);

        // null rather than an empty map when there is no location, unlike deployTemplate.
        Map<String, String> postArguments = (location != null) ? AMv2HttpClient.createQueryParams(location) : null;

        // The success reply's content is not read. Any reply that reaches onSuccess counts as
        // finished.
        AMv2HttpClient.getInstance(context).get("finish_begeleidingsbrief/", arguments, postArguments, new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject reply) {
                Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.finishweighbillsucceeded");
                context.sendBroadcast(broadcastIntent);
            }

            @Override
            public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();
                Intent broadcastIntent = new Intent();

                // Every branch below sets an action, so the single broadcast at the end always has
                // one. ServerError codes other than 55 use G314. The timeout and IO kinds use
                // G311, JSONError G312, and other kinds G313.
                switch (errorType) {
                    case ServerError:
                        if (errorCode == 55) {
                            // For server error 55, the current status is fetched with the blocking
                            // getWaybillStatus call before deciding. Status 2 is reported as
                            // success. Status 6 fails with G315 and the already-aborted text. Any
                            // other status, including -1 from a failed lookup, fails with "A55".
                            int waybillStatus = TemplateManager.getWaybillStatus(context, weighbillSerial);
                            if (waybillStatus == 2) {
                                // The waybill was already finished, so we consider it successful!
                                broadcastIntent.setAction("com.lanribex.grip.finishweighbillsucceeded");
                            }
                            else {
                                broadcastIntent.setAction("com.lanribex.grip.finishweighbillfailed");

                                String error;
                                if (waybillStatus == 6) {
                                    error = resources.getString(R.string.weighbillalreadyaborted);
                                    broadcastIntent.putExtra("code", "G315");
                                }
                                else {
                                    error = ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage);
                                    broadcastIntent.putExtra("code", "A" + errorCode);
                                }
                                broadcastIntent.putExtra("error", error);
                            }
                        }
                        else {
                            broadcastIntent.setAction("com.lanribex.grip.finishweighbillfailed");
                            broadcastIntent.putExtra("error", ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                            broadcastIntent.putExtra("code", "G314");
                        }
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        broadcastIntent.setAction("com.lanribex.grip.finishweighbillfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_error_io));
                        broadcastIntent.putExtra("code", "G311");
                        break;
                    case JSONError:
                        broadcastIntent.setAction("com.lanribex.grip.finishweighbillfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.finishweighbill_error_json));
                        broadcastIntent.putExtra("code", "G312");
                        break;
                    default:
                        broadcastIntent.setAction("com.lanribex.grip.finishweighbillfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.finishweighbill_error_json));
                        broadcastIntent.putExtra("code", "G313");
                        break;
                }

                // One broadcast per failure, sent after the switch has chosen action and extras.
                context.sendBroadcast(broadcastIntent);
            }
        });
    }

    /**
     * Mirror of finishWeighbill for aborting. The outcome is broadcast as abortweighbillsucceeded
     * or abortweighbillfailed, with the roles of statuses 2 and 6 swapped.
     */
    public static void abortWeighbill(final Context context, final String weighbillSerial, final Location location)
    {
        Map<String, String> arguments = new HashMap<String, String>(1);
        arguments.put("serial", weighbillSerial);

        Map<String, String> postArguments = (location != null) ? AMv2HttpClient.createQueryParams(location) : null;

        AMv2HttpClient.getInstance(context).get("abort_begeleidingsbrief/", arguments, postArguments, new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject reply) {
                Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.abortweighbillsucceeded");
                context.sendBroadcast(broadcastIntent);
            }

            @Override
            public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();
                Intent broadcastIntent = new Intent();

                // ServerError codes other than 55 use G334. The timeout and IO kinds use G331,
                // JSONError G332, and other kinds G333.
                switch (errorType) {
                    case ServerError:
                        if (errorCode == 55) {
                            // For server error 55, status 6 is reported as success. Status 2 fails
                            // with G335 and the already-finished text. Any other status, including
                            // -1, fails with "A55".
                            int weighbillStatus = TemplateManager.getWaybillStatus(context, weighbillSerial);
                            if (weighbillStatus == 6) {
                                // The waybill was already aborted, so we consider it successful!
                                broadcastIntent.setAction("com.lanribex.grip.abortweighbillsucceeded");
                            }
                            else {
                                broadcastIntent.setAction("com.lanribex.grip.abortweighbillfailed");

                                String error;
                                if (weighbillStatus == 2) {
                                    error = resources.getString(R.string.weighbillalreadyfinished);
                                    broadcastIntent.putExtra("code", "G335");
                                }
                                else {
                                    error = ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage);
                                    broadcastIntent.putExtra("code", "A" + errorCode);
                                }
                                broadcastIntent.putExtra("error", error);
                            }
                        }
                        else {
                            broadcastIntent.setAction("com.lanribex.grip.abortweighbillfailed");
                            broadcastIntent.putExtra("error", ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                            broadcastIntent.putExtra("code", "G334");
                        }
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        broadcastIntent.setAction("com.lanribex.grip.abortweighbillfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_error_io));
                        broadcastIntent.putExtra("code", "G331");
                        break;
                    case JSONError:
                        broadcastIntent.setAction("com.lanribex.grip.abortweighbillfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.abortweighbill_error_json));
                        broadcastIntent.putExtra("code", "G332");
                        break;
                    default:
                        broadcastIntent.setAction("com.lanribex.grip.abortweighbillfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.abortweighbill_error_json));
                        broadcastIntent.putExtra("code", "G333");
                        break;
                }

                context.sendBroadcast(broadcastIntent);
            }
        });
    }

    /**
     * Synchronous lookup through search_begeleidingsbrief/, using the serial as search text, so it
     * blocks the calling thread until the reply arrives. Returns the integer "status" from
     * reply.success. Returns -1 when the reply is null, success is missing or null, status is
     * missing, or the request or parse fails.
     */
    public static int getWaybillStatus(final Context context, final String serial)
    {
        Map<String, String> arguments = new HashMap<String, String>(1);
        arguments.put("search", serial);

        try {
            // The three-argument get returns the reply directly and may throw IOException, unlike
            // the listener-based calls.
            JSONObject reply = AMv2HttpClient.getInstance(context).get("search_begeleidingsbrief/", arguments, null);
            if (reply != null) {
                // "reply" must be present. Without it, getJSONObject throws and the method returns
                // -1.
                JSONObject replyObj = reply.getJSONObject("reply");
                if(!replyObj.isNull("success")) {
                    JSONObject successObj = replyObj.getJSONObject("success");
                    int status = successObj.getInt("status");
                    return status;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // -1 is the shared "unknown" result. Callers in finish and abort treat it like any status
        // other than 2 or 6.
        return -1;
    }

    /**
     * Blocking fetch of get_begeleidingsbrief/ for the serial, then checks whether the chosen
     * signature has a non-empty usercode. Numbers 1 to 4 select afzender, ontdoener, transporteur
     * and ontvanger; any other number leaves code empty and yields false. Network and parse
     * failures also yield false, so false does not tell "unsigned" from "unknown".
     */
    public static boolean isSignaturePlaced(final Context context, final String weighbillSerial, final int signatureNumber)
    {
        Map<String, String> arguments = new HashMap<String, String>(1);
        arguments.put("serial", weighbillSerial);

        try {
            JSONObject reply = AMv2HttpClient.getInstance(context).get("get_begeleidingsbrief/", arguments, null);
            if (reply != null) {
                JSONObject replyObj = reply.getJSONObject("reply");
                if(!replyObj.isNull("success")){
                    JSONObject successObj = replyObj.getJSONObject("success");
                    JSONObject begeleidingsbriefObj = successObj.getJSONObject("begeleidingsbrief");
                    JSONObject signaturesObj = begeleidingsbriefObj.getJSONObject("signatures");

                    // Stays empty when the selected signature object is missing, which counts as
                    // not placed.
                    String code = "";

                    switch (signatureNumber) {
                        case 1:
                            JSONObject afzender = signaturesObj.optJSONObject("afzender");
                            if (afzender != null) {
                                // getString throws if the object exists but has no usercode. The
                                // catch turns that into false.
                                code = Utilities.checkJsonStringValue(context, afzender.getString("usercode"));
                            }
                            break;
                        case 2:
                            JSONObject ontdoener = signaturesObj.optJSONObject("ontdoener");
                            if (ontdoener != null) {
                                code = Utilities.checkJsonStringValue(context, ontdoener.getString("usercode"));
                            }
                            break;
                        case 3:
                            JSONObject transporteur = signaturesObj.optJSONObject("transporteur");
                            if (transporteur != null) {
                                code = Utilities.checkJsonStringValue(context, transporteur.getString("usercode"));
                            }
                            break;
                        case 4:
                            JSONObject ontvanger = signaturesObj.optJSONObject("ontvanger");
                            if (ontvanger != null) {
                                code = Utilities.checkJsonStringValue(context, ontvanger.getString("usercode"));
                            }
                            break;
                    }

                    // An empty usercode, or one that checkJsonStringValue turns empty, also gives
                    // false.
                    if (!TextUtils.isEmpty(code)) {
                        return true;
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }

    /**
     * Posts postData to sign_begeleidingsbrief/, with serial and token as query arguments. name,
     * email and recipient are URL-encoded and added only when non-null, and GPS parameters are
     * added when a location is given. The outcome is broadcast as signweighbillsucceeded or
     * signweighbillfailed.
     */
    public static void signWeighbill(final Context context, final String postData, final String weighbillSerial, final String gripToken, final String name, final String email, final String recipient, final Location location)
    {
        Map<String, String> arguments = new HashMap<String, String>(5);
        arguments.put("serial", weighbillSerial);
        arguments.put("token", gripToken);

        // Each optional field is encoded on its own. For example, "a & b" becomes "a+%26+b".
        if (name != null) {
            try {
                arguments.put("name", URLEncoder.encode(name, "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (email != null) {
            try {
                arguments.put("email", URLEncoder.encode(email, "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (recipient != null) {
            try {
                arguments.put("recipient", URLEncoder.encode(recipient, "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // null when there is no location, as in finish and abort.
        Map<String, String> postArguments = (location != null) ? AMv2HttpClient.createQueryParams(location) : null;

        // The only call here that uses post: postData is the request body, and the two maps go
        // alongside it.
        AMv2HttpClient.getInstance(context).post("sign_begeleidingsbrief/", arguments, postArguments, postData, new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject reply) {
                Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.signweighbillsucceeded");
                context.sendBroadcast(broadcastIntent);
            }

            @Override
            public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();
                Intent broadcastIntent = new Intent();

                // Unlike finish and abort, every server error uses the fixed code G344 rather than
                // "A" plus the server number. The timeout and IO kinds use G341, JSONError G342,
                // and others G343.
                switch (errorType) {
                    case ServerError:
                        broadcastIntent.setAction("com.lanribex.grip.signweighbillfailed");
                        broadcastIntent.putExtra("error", ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                        broadcastIntent.putExtra("code", "G344");
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        broadcastIntent.setAction("com.lanribex.grip.signweighbillfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_error_io));
                        broadcastIntent.putExtra("code", "G341");
                        break;
                    case JSONError:
                        broadcastIntent.setAction("com.lanribex.grip.signweighbillfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.signweighbill_error_json));
                        broadcastIntent.putExtra("code", "G342");
                        break;
                    default:
                        broadcastIntent.setAction("com.lanribex.grip.signweighbillfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.signweighbill_error_json));
                        broadcastIntent.putExtra("code", "G343");
                        break;
                }

                context.sendBroadcast(broadcastIntent);
            }
        });
    }

    /**
     * Sends the new end date for the waybill. The date is set on the waybill and saved only after
     * the server accepts it, then updatedeliverydatesucceeded is broadcast. Failures leave the
     * waybill unchanged and broadcast updatedeliverydatefailed.
     */
    public static void updateDeliveryDate(final Context context, final Waybill waybill, final GregorianCalendar newDeliveryDate)
    {
        Map<String, String> arguments = new HashMap<String, String>(2);
        arguments.put("serial", waybill.getSerial());
        // Uses the same inverted date format as deployTemplate's start_date and end_date.
        arguments.put("end_date", DateTimeUtils.invertedDateStringFromDate(newDeliveryDate));

        AMv2HttpClient.getInstance(context).get("update_delivery_date/", arguments, null, new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject reply) {
                // The date is set before save, so the stored waybill holds the new date by the
                // time the success broadcast is sent.
                waybill.setDeliveryDate(newDeliveryDate);

                waybill.save(context);

                // Waybill was updated successfully, so send the intent
                Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.updatedeliverydatesucceeded");
                context.sendBroadcast(broadcastIntent);
            }

            @Override
            public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();
                Intent broadcastIntent = new Intent();

                // ServerError uses the fixed code G354. The timeout and IO kinds use G351,
                // JSONError G352, and others G353.
                switch (errorType) {
                    case ServerError:
                        broadcastIntent.setAction("com.lanribex.grip.updatedeliverydatefailed");
                        broadcastIntent.putExtra("error", ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                        broadcastIntent.putExtra("code", "G354");
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        broadcastIntent.setAction("com.lanribex.grip.updatedeliverydatefailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_error_io));
                        broadcastIntent.putExtra("code", "G351");
                        break;
                    case JSONError:
                        broadcastIntent.setAction("com.lanribex.grip.updatedeliverydatefailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.updatedeliverydate_error_json));
                        broadcastIntent.putExtra("code", "G352");
                        break;
                    default:
                        broadcastIntent.setAction("com.lanribex.grip.updatedeliverydatefailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.updatedeliverydate_error_json));
                        broadcastIntent.putExtra("code", "G353");
                        break;
                }

                context.sendBroadcast(broadcastIntent);
            }
        });
    }

    /**
     * Sets a new origin for the waybill by location id, with no GPS parameters. On success, the
     * same TBLocation becomes the current waybill origin in preferences, which deployTemplate
     * reads for planned templates. Server errors pass "A" plus the server number, and the other
     * kinds use G361 to G363.
     */
    public static void updateOriginLocation(final Context context, final String weighbillSerial, final TBLocation location)
    {
        Map<String, String> arguments = new HashMap<String, String>(2);
        arguments.put("serial", weighbillSerial);
        arguments.put("location_id", String.valueOf(location.getLocationId()));

        AMv2HttpClient.getInstance(context).get("update_origin_location/", arguments, null, new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject reply) {
                // Preferences change only after the server accepted the location, and before the
                // success broadcast.
                PreferencesHelper.getInstance().setCurrentWaybillOriginLocation(location);
                Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.updateoriginlocationsucceeded");
                context.sendBroadcast(broadcastIntent);
            }

            @Override
            public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();
                Intent broadcastIntent = new Intent();

                switch (errorType) {
                    case ServerError:
                        broadcastIntent.setAction("com.lanribex.grip.updateoriginlocationfailed");
                        broadcastIntent.putExtra("error", ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                        broadcastIntent.putExtra("code", "A" + errorCode);
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        broadcastIntent.setAction("com.lanribex.grip.updateoriginlocationfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_error_io));
                        broadcastIntent.putExtra("code", "G361");
                        break;
                    case JSONError:
                        broadcastIntent.setAction("com.lanribex.grip.updateoriginlocationfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.updateoriginlocation_error_json));
                        broadcastIntent.putExtra("code", "G362");
                        break;
                    default:
                        broadcastIntent.setAction("com.lanribex.grip.updateoriginlocationfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.updateoriginlocation_error_json));
                        broadcastIntent.putExtra("code", "G363");
                        break;
                }

                context.sendBroadcast(broadcastIntent);
            }
        });
    }

    /**
     * Mirror of updateOriginLocation for the destination. On success it stores the current waybill
     * destination and broadcasts updatedestinationlocationsucceeded. Failures use "A" plus the
     * server number or G371 to G373.
     */
    public static void updateDestinationLocation(final Context context, final String weighbillSerial, final TBLocation location)
    {
        Map<String, String> arguments = new HashMap<String, String>(2);
        arguments.put("serial", weighbillSerial);
        arguments.put("location_id", String.valueOf(location.getLocationId()));

        AMv2HttpClient.getInstance(context).get("update_destination_location/", arguments, null, new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject reply) {
                // Written before the broadcast, so receivers reading
                // getCurrentWaybillDestinationLocation see the new location.
                PreferencesHelper.getInstance().setCurrentWaybillDestinationLocation(location);
                Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.updatedestinationlocationsucceeded");
                context.sendBroadcast(broadcastIntent);
            }

            @Override
            public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();
                Intent broadcastIntent = new Intent();

                switch (errorType) {
                    case ServerError:
                        broadcastIntent.setAction("com.lanribex.grip.updatedestinationlocationfailed");
                        broadcastIntent.putExtra("error", ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                        broadcastIntent.putExtra("code", "A" + errorCode);
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        broadcastIntent.setAction("com.lanribex.grip.updatedestinationlocationfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_error_io));
                        broadcastIntent.putExtra("code", "G371");
                        break;
                    case JSONError:
                        broadcastIntent.setAction("com.lanribex.grip.updatedestinationlocationfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.updatedestinationlocation_error_json));
                        broadcastIntent.putExtra("code", "G372");
                        break;
                    default:
                        broadcastIntent.setAction("com.lanribex.grip.updatedestinationlocationfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.updatedestinationlocation_error_json));
                        broadcastIntent.putExtra("code", "G373");
                        break;
                }

                context.sendBroadcast(broadcastIntent);
            }
        });
    }

    /**
     * Sends the new estimate as "value" for the waybill's serial. The waybill is updated and saved
     * only after success. Failures broadcast updateestimatedamountfailed with "A" plus the server
     * number or G381 to G383.
     */
    public static void updateEstimatedAmount(final Context context, final BigDecimal estimatedAmount, final Waybill waybill, final Location location)
    {
        Map<String, String> arguments = new HashMap<String, String>(2);
        arguments.put("serial", waybill.getSerial());
        // String.valueOf uses BigDecimal.toString, which keeps the scale. For example, 12.50 is
        // sent as "12.50".
        arguments.put("value", String.valueOf(estimatedAmount));

        Map<String, String> postArguments = (location != null) ? AMv2HttpClient.createQueryParams(location) : null;

        AMv2HttpClient.getInstance(context).get("update_estimated_weight/", arguments, postArguments, new GripV2HttpClient.GripHttpRequestListener() {
            @Override
            public void onSuccess(JSONObject reply) {
                // The waybill keeps the estimate as a double, so 12.50 is stored as 12.5 before
                // the save and the success broadcast.
                waybill.setEstimatedAmount(estimatedAmount.doubleValue());
                waybill.save(context);

                Intent broadcastIntent = new Intent().setAction("com.lanribex.grip.updateestimatedamountsucceeded");
                context.sendBroadcast(broadcastIntent);
            }

            @Override
            public void onError(ErrorType errorType, int errorCode, String errorMessage) {
                Resources resources = context.getResources();
                Intent broadcastIntent = new Intent();

                switch (errorType) {
                    case ServerError:
                        broadcastIntent.setAction("com.lanribex.grip.updateestimatedamountfailed");
                        broadcastIntent.putExtra("error", ErrorMessageBuilder.getCustomAMErrorMessage(context, errorCode, errorMessage));
                        broadcastIntent.putExtra("code", "A" + errorCode);
                        break;
                    case ConnectionTimeoutError:
                    case SocketTimeoutError:
                    case IOError:
                        broadcastIntent.setAction("com.lanribex.grip.updateestimatedamountfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.request_error_io));
                        broadcastIntent.putExtra("code", "G381");
                        break;
                    case JSONError:
                        broadcastIntent.setAction("com.lanribex.grip.updateestimatedamountfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.update_estimated_amount_error_json));
                        broadcastIntent.putExtra("code", "G382");
                        break;
                    default:
                        broadcastIntent.setAction("com.lanribex.grip.updateestimatedamountfailed");
                        broadcastIntent.putExtra("error", resources.getString(R.string.update_estimated_amount_error_json));
                        broadcastIntent.putExtra("code", "G383");
                        break;
                }

                context.sendBroadcast(broadcastIntent);
            }
        });
    }
}
