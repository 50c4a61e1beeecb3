/*
 * Keeps the local location table in step with the server and looks up addresses for GPS positions,
 * reporting network outcomes as broadcast Intents instead of return values. The download, create
 * and update methods build a parameter map, send a GET through AMv2HttpClient and, in the
 * listener, parse JSON location objects into TBLocation and write them with LocationDbAdapter.
 * Failures become a failed broadcast carrying an error text and a code string. Sync dates kept in
 * PreferencesHelper, one global and one per relation id, are sent back so the server can answer
 * with changes only. The local read, delete and flag methods accept an already open adapter or
 * open and close their own, which lets the download loop share one writable connection.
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
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.models.Error;
import com.lanribex.grip.network.AMv2HttpClient;
import com.lanribex.grip.network.GripV2HttpClient;
import com.lanribex.grip.persistence.LocationDbAdapter;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.persistence.TemplateDbAdapter;
import com.lanribex.library.ErrorMessageBuilder;
import com.lanribex.library.Utilities;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so all state lives in the database, the preferences and
 * the broadcasts it sends.
 */
public class LocationManager {

	//Downloads all Locations from the server and stores them in the local database
	//Also downloads and stores the deleted locations, so they can be removed from the local database
	public static void downloadLocations(Context context) {
		// -1 fails the relationId > 0 test below, so this form sends no relation_id and reads and
		// saves the global locations sync date.
		downloadLocations(context, -1);
	}

	/**
	 * Returns before any data arrives; the result comes later as a locationsyncsucceeded or
	 * locationsyncfailed broadcast, with progress broadcasts in between. A positive relationId
	 * adds relation_id to the request and keeps a separate sync date under that id; zero or
	 * negative uses the global date.
	 */
	public static void downloadLocations(final Context context, int relationId) {
		//Build request parameters
		Map<String, String> paramsMap;
		paramsMap = new HashMap<>(2);

		// An empty value means no earlier sync date is known, and then the syncdate parameter is
		// left out of the request.
		String syncDate = "";
		if (relationId > 0) {
			paramsMap.put("relation_id", String.valueOf(relationId));

			// Partner sync dates are one JSON object keyed by the relation id as a string, e.g.
			// key "12" for relation 12; a missing key leaves syncDate empty.
			JSONObject syncDates = PreferencesHelper.getInstance().getPartnerSyncDates();
			if (syncDates.has(String.valueOf(relationId))) {
				try {
					syncDate = syncDates.getString(String.valueOf(relationId));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			syncDate = PreferencesHelper.getInstance().getLocationsSyncDate();
		}

		if (!TextUtils.isEmpty(syncDate)) {
			paramsMap.put("syncdate", syncDate);
		}

		// The listener runs when the request completes; it captures context and relationId, so the
		// callbacks write to the same sync date slot that was read above.
		AMv2HttpClient.getInstance(context).get("list_locations/", paramsMap, null, new GripV2HttpClient.GripHttpRequestListener() {

			@Override
			public void onSuccess(JSONObject response) {
				JSONArray jArray;
				Intent broadcastIntent = new Intent();
				Resources res = context.getResources();
				// dbOpen records that openWritable succeeded, so finally closes only an adapter
				// that was actually opened.
				boolean dbOpen = false;
				LocationDbAdapter dbHelper = null;

				//Progress calc
				double totalProgress = 100.0 / Grip.numberOfSyncTasks; //Progress contribution for entire locations sync operation

				try {
					//Get each location in the array
					jArray = response.getJSONArray("locations");
					dbHelper = new LocationDbAdapter(context);
					dbHelper.openWritable();
					dbOpen = true;

					//Progress calc
					long locationCount = jArray.length();
					if (locationCount > 0) {
						// Example: with a 25.0 share and 50 locations, each element reports 0.5,
						// and the 50 updates add up to the full 25.0.
						double oneLocationProgress = totalProgress/locationCount; //Progress contribution for each location

						for (int i = 0; i < jArray.length(); i++) {
							// This inner catch keeps one malformed element from ending the whole
							// sync; the exception is recorded and the loop moves to the next
							// element.
							try {
								JSONObject jObject = jArray.getJSONObject(i);
								JSONObject jLocation = jObject.getJSONObject("location");

								int id = Utilities.checkJsonIntValue(context, jLocation.getString("id"));

								// Only a value of 1 counts as deleted; any other number takes the
								// store path below.
								boolean deleted = jLocation.getInt("deleted") == 1;
								if (deleted) {
									//Check if location is already in locations table and if it is not an OD
									//If it is not an OD or the entry does not exist, it may be deleted
									//Otherwise, keep it and mark it as deleted
									//If it is not in table already, do nothing
									TBLocation existingLocation = getLocationById(context, id, dbHelper);
									if (existingLocation != null) {
										boolean isOD = existingLocation.isOrigin() || existingLocation.isDestination();
										// A row flagged as origin or destination, or with a
										// non-empty template serial, is kept and only flagged
										// deleted; any other existing row is removed. A deleted id
										// that is not in the table is ignored.
										if (!isOD && TextUtils.isEmpty(existingLocation.getTemplateSerial()))
											deleteLocation(context, id, dbHelper);
										else
											updateDeletedForLocation(context, id, true, dbHelper);
									}
								} else {
									String name = Utilities.checkJsonStringValue(context, jLocation.getString("name"));
									String address = Utilities.checkJsonStringValue(context, jLocation.getString("street"));
									String houseNr = Utilities.checkJsonStringValue(context, jLocation.getString("housenr"));
									String zipCode = Utilities.checkJsonStringValue(context, jLocation.getString("zipcode"));
									String city = Utilities.checkJsonStringValue(context, jLocation.getString("city"));
									String country = Utilities.checkJsonStringValue(context, jLocation.getString("country"));
									double latitude = Utilities.checkJsonGpsValue(context, jLocation.getString("latitude"));
									double longitude = Utilities.checkJsonGpsValue(context, jLocation.getString("longitude"));
									String description = Utilities.checkJsonStringValue(context, jLocation.getString("descr"));
									boolean nabijheid;
									// nabijheid can arrive either as a string or as a JSON
									// boolean; in the string case only the exact text "1" gives
									// true, so "0", "true" or "" all give false.
									if (jLocation.get("nabijheid") instanceof String) {
										nabijheid = jLocation.get("nabijheid").equals("1") ? true : false;
									} else {
										nabijheid = jLocation.getBoolean("nabijheid");
									}
									String email = Utilities.checkJsonStringValue(context, jLocation.getString("email"));
									String countryCode = Utilities.checkJsonStringValue(context, jLocation.getString("countrycode"));
									// The relation id comes from the server's copy, not from the
									// relationId parameter, so a global download still stores each
									// row with its own relation.
									int retrievedRelationId = Utilities.checkJsonIntValue(context, jLocation.getString("relation_id"));

									TBLocation location = new TBLocation(name, address, houseNr, zipCode, city, country, countryCode, latitude, longitude, description, nabijheid, email, retrievedRelationId);
									location.setLocationId(id);
									// setLocationId has to come before this call so the stored row
									// carries the server id that later deletes and lookups use.
									dbHelper.createOrUpdateLocation(location);
								}

							} catch (JSONException e) {
								e.printStackTrace();
								FirebaseCrashlytics.getInstance().recordException(e);
							}
							// Sent for every element, including ones whose parsing failed, so the
							// progress for this sync still adds up to its whole share.
							Intent progressIntent = new Intent().setAction("com.lanribex.grip.updatesyncprogress");
							progressIntent.putExtra("progressupdate", oneLocationProgress);
							context.sendBroadcast(progressIntent);
						}
					} else {
						// An empty list reports the whole share in one update, so the overall
						// progress still advances by the full amount.
						Intent progressIntent = new Intent().setAction("com.lanribex.grip.updatesyncprogress");
						progressIntent.putExtra("progressupdate", totalProgress);
						context.sendBroadcast(progressIntent);
					}

					//Save sync timestamp
					String newSyncDate = response.getString("syncdate");
					if (relationId > 0) {
						JSONObject syncDates = PreferencesHelper.getInstance().getPartnerSyncDates();
						// remove followed by put replaces the entry for this relation only; dates
						// stored for other relations stay as they were.
						syncDates.remove(String.valueOf(relationId));
						syncDates.put(String.valueOf(relationId), newSyncDate);
						PreferencesHelper.getInstance().savePartnerSyncDates(syncDates);
					} else {
						PreferencesHelper.getInstance().setLocationsSyncDate(newSyncDate);
					}

					// Reaching this point means the list and the sync date were both read;
					// per-element failures caught above do not change this outcome.
					broadcastIntent = new Intent().setAction("com.lanribex.grip.locationsyncsucceeded");
				} catch (JSONException e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
					// G232 marks a response that arrived but could not be read as expected; the
					// same code is used when the client itself reports a JSON error.
					broadcastIntent = new Intent().setAction("com.lanribex.grip.locationsyncfailed");
					broadcastIntent.putExtra("error", res.getString(R.string.locationsync_error_json));
					broadcastIntent.putExtra("code", "G232");
				} finally {
					// Runs on both paths, so the adapter is released and exactly the Intent left
					// by try or catch is broadcast.
					if (dbHelper != null && dbOpen)
						dbHelper.close();
					context.sendBroadcast(broadcastIntent);
				}
			}

			@Override
			public void onError(Error.ErrorType errorType, int errCode, String errMsg) {
				Intent broadcastIntent;
				Resources res = context.getResources();
				String err, errCodeGrip;
				// Every branch broadcasts locationsyncfailed and only the message and code differ.
				// A server error carries the server's own code with an A prefix, e.g. errCode 403
				// gives A403. Connection timeouts, socket timeouts and I/O errors share G231, and
				// any other type gets G233.
				switch (errorType) {
					case JSONError: err = res.getString(R.string.locationsync_error_json);
						errCodeGrip = "G232";
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationsyncfailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;

					case ServerError: err = ErrorMessageBuilder.getCustomAMErrorMessage(context, errCode, errMsg);
						errCodeGrip = "A" + errCode;
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationsyncfailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;

					case ConnectionTimeoutError:
					case SocketTimeoutError:
					case IOError: err = res.getString(R.string.request_error_io);
						errCodeGrip = "G231";
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationsyncfailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;

					default: err = res.getString(R.string.locationsync_error_json);
						errCodeGrip = "G233";
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationsyncfailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;
				}
				context.sendBroadcast(broadcastIntent);
			}
		});
	}

	//Returns all new locations from the local database
	public static ArrayList<TBLocation> getAllLocations(Context ctx) {
		ArrayList<TBLocation> locations = new ArrayList<TBLocation>();
		// Opens and closes its own readable adapter, so it needs no caller setup and leaves
		// nothing open.
		LocationDbAdapter dbHelper = new LocationDbAdapter(ctx);

		dbHelper.openReadable();
		// Column positions are fixed: 0 is the local row id, 1 the server id, 2 to 13 the address
		// fields, coordinates and flags, and 18 the relation id; columns 14 to 17 are not read.
		// They must match the order the adapter's query returns.
		Cursor locationsCursor = dbHelper.fetchAllLocations();
		// moveToFirst returns false for an empty result, and an empty list is then returned.
		if (locationsCursor.moveToFirst()) {
			while (!locationsCursor.isAfterLast()) {
				int localId = locationsCursor.getInt(0);
				int locationId = locationsCursor.getInt(1);
				String name = locationsCursor.getString(2);
				String street = locationsCursor.getString(3);
				String housenr = locationsCursor.getString(4);
				String postalcode = locationsCursor.getString(5);
				String city = locationsCursor.getString(6);
				String country = locationsCursor.getString(7);
				double lat = locationsCursor.getDouble(8);
				double lon = locationsCursor.getDouble(9);
				String description = locationsCursor.getString(10);
				// nabijheid is stored as an integer, and only 1 reads back as true.
				boolean nabijheid = locationsCursor.getInt(11) == 1;
				String email = locationsCursor.getString(12);
				String countryCode = locationsCursor.getString(13);
				int relationId = locationsCursor.getInt(18);

				TBLocation newLocation = new TBLocation(name, street, housenr, postalcode, city, country, countryCode, lat, lon, description, nabijheid, email, relationId);
				// Both ids are set: the local row id for local operations and the server id for
				// requests such as update_location.
				newLocation.setLocalDbId(localId);
				newLocation.setLocationId(locationId);
				locations.add(newLocation);

				locationsCursor.moveToNext();
			}
		}
		locationsCursor.close();
		dbHelper.close();

		// The order comes from TBLocation's own comparison, not from the query, so changing that
		// comparison changes what callers see.
		Collections.sort(locations);
		return locations;
	}

	/**
	 * Maps rows the same way as getAllLocations but reads only rows fetched for the given relation
	 * id, again sorted before returning.
	 */
	public static ArrayList<TBLocation> getLocations(Context ctx, int relationId) {
		ArrayList<TBLocation> locations = new ArrayList<TBLocation>();
		LocationDbAdapter dbHelper = new LocationDbAdapter(ctx);

		dbHelper.openReadable();
		Cursor locationsCursor = dbHelper.fetchLocationsWithRelationID(relationId);
		if (locationsCursor.moveToFirst()) {
			while (!locationsCursor.isAfterLast()) {
				int localId = locationsCursor.getInt(0);
				int locationId = locationsCursor.getInt(1);
				String name = locationsCursor.getString(2);
				String street = locationsCursor.getString(3);
				String housenr = locationsCursor.getString(4);
				String postalcode = locationsCursor.getString(5);
				String city = locationsCursor.getString(6);
				String country = locationsCursor.getString(7);
				double lat = locationsCursor.getDouble(8);
				double lon = locationsCursor.getDouble(9);
				String description = locationsCursor.getString(10);
				boolean nabijheid = locationsCursor.getInt(11) == 1;
				String email = locationsCursor.getString(12);
				String countryCode = locationsCursor.getString(13);
				// Named relationIdR because a local called relationId would clash with the method
				// parameter.
				int relationIdR = locationsCursor.getInt(18);

				TBLocation newLocation = new TBLocation(name, street, housenr, postalcode, city, country, countryCode, lat, lon, description, nabijheid, email, relationIdR);
				newLocation.setLocalDbId(localId);
				newLocation.setLocationId(locationId);
				locations.add(newLocation);

				locationsCursor.moveToNext();
			}
		}
		locationsCursor.close();
		dbHelper.close();

		Collections.sort(locations);
		return locations;
	}

	//Returns a single new location, based on location id, from the local database
	public static TBLocation getLocationById(Context ctx, int id, LocationDbAdapter dbHelper) {
		TBLocation location = null;
		// With a null dbHelper the method opens a readable adapter and closes it again; a passed
		// adapter is used as it is and left open for the caller.
		boolean closeDbHelper = false;
		if (dbHelper == null) {
			dbHelper = new LocationDbAdapter(ctx);
			dbHelper.openReadable();
			closeDbHelper = true;
		}

		Cursor locationsCursor = dbHelper.fetchLocationById(id);
		// Only the first matching row is read; with no match the method returns null.
		if (locationsCursor.moveToFirst()) {
			int localId = locationsCursor.getInt(0);
			int locationId = locationsCursor.getInt(1);
			String name = locationsCursor.getString(2);
			String street = locationsCursor.getString(3);
			String housenr = locationsCursor.getString(4);
			String postalcode = locationsCursor.getString(5);
			String city = locationsCursor.getString(6);
			String country = locationsCursor.getString(7);
			double lat = locationsCursor.getDouble(8);
			double lon = locationsCursor.getDouble(9);
			String description = locationsCursor.getString(10);
			boolean nabijheid = locationsCursor.getInt(11) == 1;
			String email = locationsCursor.getString(12);
			String countryCode = locationsCursor.getString(13);
			int relationId = locationsCursor.getInt(18);

			location = new TBLocation(name, street, housenr, postalcode, city, country, countryCode, lat, lon, description, nabijheid, email, relationId);
			location.setLocalDbId(localId);
			location.setLocationId(locationId);
		}
		locationsCursor.close();

		// Closes only an adapter this call opened, so a caller's adapter, such as the one in the
		// download loop, stays usable.
		if (closeDbHelper) dbHelper.close();
		return location;
	}

	public static TBLocation getLocationById(Context ctx, int id) {
		// Convenience form that always opens and closes its own adapter.
		return getLocationById(ctx, id, null);
	}

	public static TBLocation getTemplateLocationById(Context ctx, int id, TemplateDbAdapter dbTemplateHelper) {
		TBLocation location = null;

		// The template adapter must already be open; this method neither opens nor closes it. Rows
		// are read with the same column positions as the location table, so the template query
		// must return its columns in that order.
		Cursor locationsCursor = dbTemplateHelper.fetchLocationById(id);
		if (locationsCursor.moveToFirst()) {
			int localId = locationsCursor.getInt(0);
			int locationId = locationsCursor.getInt(1);
			String name = locationsCursor.getString(2);
			String street = locationsCursor.getString(3);
			String housenr = locationsCursor.getString(4);
			String postalcode = locationsCursor.getString(5);
			String city = locationsCursor.getString(6);
			String country = locationsCursor.getString(7);
			double lat = locationsCursor.getDouble(8);
			double lon = locationsCursor.getDouble(9);
			String description = locationsCursor.getString(10);
			boolean nabijheid = locationsCursor.getInt(11) == 1;
			String email = locationsCursor.getString(12);
			String countryCode = locationsCursor.getString(13);
			int relationId = locationsCursor.getInt(18);

			location = new TBLocation(name, street, housenr, postalcode, city, country, countryCode, lat, lon, description, nabijheid, email, relationId);
			location.setLocalDbId(localId);
			location.setLocationId(locationId);
		}
		locationsCursor.close();

		return location;
	}

	//Creates a new location on the server and stores it in the local database when successful, with id received from server
	public static void createLocation(final Context context, final TBLocation location, final boolean isSingleUse) {
		// -1 fails the relationId >= 0 test, so this form sends no relation_id.
		createLocation(context, location, -1, isSingleUse);
	}

	public static void createLocation(final Context context, final TBLocation location, final int relationId, final boolean isSingleUse) {
		//Build request parameters
		Map<String, String> paramsMap;
		paramsMap = new HashMap<String, String>(10);

		// Name, street, house number and city are encoded unconditionally, so all four must be
		// non-null; postal code, description and country code are compared with equals below and
		// must be non-null as well.
		paramsMap.put("name", URLEncoder.encode(location.getName()));
		paramsMap.put("address", URLEncoder.encode(location.getStreet())); //server uses address, not street
		paramsMap.put("housenr", URLEncoder.encode(location.getHouseNr()));
		paramsMap.put("city", URLEncoder.encode(location.getCity()));

		// A value of -1000 in either coordinate leaves both out, so the request never carries only
		// one of the pair.
		if (location.getLatitude() != -1000 && location.getLongitude() != -1000) { //only send coordinates when available
			paramsMap.put("latitude", String.valueOf(location.getLatitude()));
			paramsMap.put("longitude", String.valueOf(location.getLongitude()));
		}
		if (!location.getPostalCode().equals("")) //only send if available
		paramsMap.put("zipcode", URLEncoder.encode(location.getPostalCode()));

		if (!location.getDescription().equals("")) //only send if available
		paramsMap.put("descr", URLEncoder.encode(location.getDescription()));

		if (!location.getCountryCode().equals("")) //only send if available
		paramsMap.put("countrycode", location.getCountryCode());

		paramsMap.put("nabijheid", location.isNabijheid() ? "1" : "0");
		// A single-use location is sent with deleted set to 1, and the success path below then
		// skips the local insert.
		paramsMap.put("deleted", !isSingleUse ? "0" : "1");
		// This test is >= 0, unlike the > 0 test in downloadLocations, so relation id 0 is sent
		// when creating.
		if (relationId >= 0)
			paramsMap.put("relation_id", String.valueOf(relationId));

		AMv2HttpClient.getInstance(context).get("add_location/", paramsMap, null, new GripV2HttpClient.GripHttpRequestListener() {

			@Override
			public void onSuccess(JSONObject response) {
				Intent broadcastIntent = new Intent();
				Resources res = context.getResources();
				LocationDbAdapter dbHelper = null;
				boolean dbOpen = false;

				try {
					JSONObject jLocation = response.getJSONObject("location");

					//Create new object with retrieved id
					int id = jLocation.getInt("id");

					if (!isSingleUse) {
						String name = Utilities.checkJsonStringValue(context, jLocation.getString("name"));
						String address = Utilities.checkJsonStringValue(context, jLocation.getString("street")); //server uses street, not address
						String houseNr = Utilities.checkJsonStringValue(context, jLocation.getString("housenr"));
						String city = Utilities.checkJsonStringValue(context, jLocation.getString("city"));
						String country = Utilities.checkJsonStringValue(context, jLocation.getString("country"));
						String description = Utilities.checkJsonStringValue(context, jLocation.getString("descr"));
						double latitude = Utilities.checkJsonGpsValue(context, jLocation.getString("latitude"));
						double longitude = Utilities.checkJsonGpsValue(context, jLocation.getString("longitude"));
						boolean nabijheid;
						if (jLocation.get("nabijheid") instanceof String) {
							nabijheid = jLocation.get("nabijheid").equals("1") ? true : false;
						} else {
							nabijheid = jLocation.getBoolean("nabijheid");
						}
						String postalCode = Utilities.checkJsonStringValue(context, jLocation.getString("zipcode"));
						String countryCode = Utilities.checkJsonStringValue(context, jLocation.getString("countrycode"));
						// optInt gives 0 when relation_id is missing or not numeric, instead of
						// throwing like getInt.
						int retrievedRelationId = jLocation.optInt("relation_id");
						// Email is stored as an empty string because it is not read from this
						// response.
						TBLocation newLocation = new TBLocation(name, address, houseNr, postalCode, city, country, countryCode, latitude, longitude, description, nabijheid, "", retrievedRelationId);
						newLocation.setLocationId(id);

						//Store new location in local database
						dbHelper = new LocationDbAdapter(context);
						dbHelper.openWritable();
						dbOpen = true;
						dbHelper.createOrUpdateLocation(newLocation);
					}

					broadcastIntent = new Intent().setAction("com.lanribex.grip.locationaddsucceeded");
					// Receivers get the server id through the location_id extra, which is the only
					// way a single-use create learns it.
					broadcastIntent.putExtra("location_id", id);
				} catch (JSONException e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
					String err = res.getString(R.string.addlocation_error_json);
					String errCodeGrip = "G502";
					broadcastIntent = new Intent().setAction("com.lanribex.grip.locationaddfailed");
					broadcastIntent.putExtra("error", err);
					broadcastIntent.putExtra("code", errCodeGrip);
				} finally {
					if (dbHelper != null && dbOpen)
						dbHelper.close();
					context.sendBroadcast(broadcastIntent);
				}
			}

			@Override
			public void onError(Error.ErrorType errorType, int errCode, String errMsg) {
				Intent broadcastIntent;
				Resources res = context.getResources();
				String err, errCodeGrip;
				// Same mapping as the sync errors but with the add codes: G502 for JSON errors, A
				// plus the server code for server errors, G501 for timeouts and I/O, and G503 for
				// any other type.
				switch (errorType) {
					case JSONError: err = res.getString(R.string.addlocation_error_json);
						errCodeGrip = "G502";
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationaddfailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;

					case ServerError: err = ErrorMessageBuilder.getCustomAMErrorMessage(context, errCode, errMsg);
						errCodeGrip = "A" + errCode;
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationaddfailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;

					case ConnectionTimeoutError:
					case SocketTimeoutError:
					case IOError: err = res.getString(R.string.request_error_io);
						errCodeGrip = "G501";
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationaddfailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;

					default: err = res.getString(R.string.addlocation_error_json);
						errCodeGrip = "G503";
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationaddfailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;
				}
				context.sendBroadcast(broadcastIntent);
			}
		});
	}

	//Retrieves address details for a set of GPS coordinates from Nominatim
	public static void reverseGeocodeGpsCoordinates(Context context, Location loc) {
		// Runs the whole HTTP exchange on the calling thread, so it must be called off Android's
		// main thread, where network calls are refused; the result is delivered as a broadcast,
		// not a return value.
		String host = context.getResources().getString(R.string.nominatiumBaseURL);
		String paramLat = "&lat=" + loc.getLatitude();
		String paramLon = "&lon=" + loc.getLongitude();

		// Example: for lat 52.1 and lon 5.1 this appends
		// reverse?format=json&lat=52.1&lon=5.1&addressdetails=1&accept-language=nl-NL to the host
		// string, so the host resource must end where a path can follow.
		String url = host + "reverse?format=json" + paramLat + paramLon + "&addressdetails=1&accept-language=nl-NL";
		Log.i("", url);

		Intent broadcastIntent = new Intent();
		BasicHttpResponse httpResponse;
		DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			HttpGet http = new HttpGet(url);
			http.setHeader("User-Agent", Grip.getUserAgent(context));
			http.setHeader("Content-Type", "application/json");
			http.setHeader("Accept", "application/json");

			httpResponse = (BasicHttpResponse) httpClient.execute(http);
			Log.i("", "HTTPResponse reverse geocoding: " + httpResponse.getStatusLine().toString());

			String response = Utilities.readHttpResponseBytewise(httpResponse);
			// Entity-encoded quotes are turned back into plain quotes before the text is parsed as
			// JSON.
			response = response.replace("&quot;", "\"");
			Log.i("", "Request  reverse geocoding response: " + response);

			JSONObject location = new JSONObject(response);
			// optString yields an empty string when there is no error key, so the lookup counts as
			// successful only when the response has no error member or an empty one.
			if (location.optString("error").equals("")) {
				// A response without an address object throws here and ends in the JSON catch,
				// which reports exception as true.
				JSONObject address = location.getJSONObject("address");

				//Determine street
				String road = address.optString("road");
				String pedestrian = address.optString("pedestrian");
				String highway = address.optString("highway");
				StringBuilder street = new StringBuilder();
				// The first non-empty of road, pedestrian and highway wins; if all three are
				// empty, street stays empty.
				if (!road.equals("")) street.append(road);
				else if (!pedestrian.equals("")) street.append(pedestrian);
				else if (!highway.equals("")) street.append(highway);
				String housenumber = address.optString("house_number");
				String postalcode = address.optString("postcode");

				//Determine city
				String locCity = address.optString("city");
				String town = address.optString("town");
				String village = address.optString("village");
				String hamlet = address.optString("hamlet");
				StringBuilder city = new StringBuilder();
				// Example: an address with only village and hamlet present gives the village as
				// city; with none of the four keys city stays empty.
				if (!locCity.equals("")) city.append(locCity);
				else if (!town.equals("")) city.append(town);
				else if (!village.equals("")) city.append(village);
				else if (!hamlet.equals("")) city.append(hamlet);

				//Determine countrycode
				String countrycode = address.optString("country_code");

				//Determine name if exists
				String building = address.optString("building");
				String parking = address.optString("parking");
				String house = address.optString("house");
				StringBuilder name = new StringBuilder();
				// Name follows the same first-non-empty rule over building, parking and house, and
				// is often empty for ordinary addresses.
				if (!building.equals("")) name.append(building);
				else if (!parking.equals("")) name.append(parking);
				else if (!house.equals("")) name.append(house);

				// Missing fields arrive as empty strings rather than null, because optString
				// returns an empty string for absent keys.
				broadcastIntent = new Intent().setAction("com.lanribex.grip.locationlookupsucceeded");
				broadcastIntent.putExtra("name", name.toString());
				broadcastIntent.putExtra("street", street.toString());
				broadcastIntent.putExtra("housenumber", housenumber);
				broadcastIntent.putExtra("postalcode", postalcode);
				broadcastIntent.putExtra("city", city.toString());
				broadcastIntent.putExtra("countrycode", countrycode);
			} else {
				Log.e("", "GEOCODE FAILED");
				broadcastIntent = new Intent().setAction("com.lanribex.grip.locationlookupfailed");
				// exception false marks a response that parsed but reported an error; the catches
				// below set true for I/O and parse failures.
				broadcastIntent.putExtra("exception", false);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcastIntent = new Intent().setAction("com.lanribex.grip.locationlookupfailed");
			broadcastIntent.putExtra("exception", true);
		} catch (JSONException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
			broadcastIntent = new Intent().setAction("com.lanribex.grip.locationlookupfailed");
			broadcastIntent.putExtra("exception", true);
		} finally {
			// One broadcast is sent on every path, then the client's connections are shut down, so
			// the client cannot be reused after this call.
			context.sendBroadcast(broadcastIntent);
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends the id, the name and only those other fields that are non-empty, then rewrites the
	 * local row from the server's reply rather than from these arguments. The outcome is broadcast
	 * as locationupdatesucceeded or locationupdatefailed.
	 */
	public static void updateLocation(final Context context, final int serverLocationId, final String name, final String street, final String housenumber,
									  final String city, final String country, final String countryCode, final double latitude,
									  final double longitude, final String postcode, final String description, final String email) {
		//Build request parameters
		Map<String, String> paramsMap;
		paramsMap = new HashMap<String, String>(10);

		paramsMap.put("id", String.valueOf(serverLocationId));
		// name is encoded unconditionally and must be non-null; the TextUtils checks below skip
		// both null and empty values.
		paramsMap.put("name", URLEncoder.encode(name));
		if (!TextUtils.isEmpty(street)) paramsMap.put("address", URLEncoder.encode(street)); //server uses address, not street
		if (!TextUtils.isEmpty(housenumber)) paramsMap.put("housenr", URLEncoder.encode(housenumber));
		if (!TextUtils.isEmpty(city)) paramsMap.put("city", URLEncoder.encode(city));
		if (!TextUtils.isEmpty(countryCode)) paramsMap.put("countrycode", URLEncoder.encode(countryCode));
		// As in createLocation, -1000 in either coordinate leaves both out of the request.
		if (latitude != -1000 && longitude != -1000) { //only send coordinates when available
			paramsMap.put("latitude", String.valueOf(latitude));
			paramsMap.put("longitude", String.valueOf(longitude));
		}
		if (!TextUtils.isEmpty(postcode)) paramsMap.put("zipcode", URLEncoder.encode(postcode)); //only send if available
		if (!TextUtils.isEmpty(description)) paramsMap.put("descr", URLEncoder.encode(description)); //only send if available
		if (!TextUtils.isEmpty(email)) paramsMap.put("email", URLEncoder.encode(email)); //only send if available

		AMv2HttpClient.getInstance(context).get("update_location/", paramsMap, null, new GripV2HttpClient.GripHttpRequestListener() {

			@Override
			public void onSuccess(JSONObject response) {
				Intent broadcastIntent = new Intent();
				Resources res = context.getResources();
				LocationDbAdapter dbHelper = null;
				boolean dbOpen = false;

				try {
					// The stored row is built only from this response, so fields that were not
					// sent are taken from the server's reply, not left as they were locally.
					JSONObject jLocation = response.getJSONObject("location");

					//Create new object with retrieved id
					int id = jLocation.getInt("id");
					String nam = Utilities.checkJsonStringValue(context, jLocation.getString("name"));
					String address = Utilities.checkJsonStringValue(context, jLocation.getString("street")); //server uses street, not address
					String houseNr = Utilities.checkJsonStringValue(context, jLocation.getString("housenr"));
					String zipcode = Utilities.checkJsonStringValue(context, jLocation.getString("zipcode"));
					String cit = Utilities.checkJsonStringValue(context, jLocation.getString("city"));
					String ctry = Utilities.checkJsonStringValue(context, jLocation.getString("country"));
					String descr = Utilities.checkJsonStringValue(context, jLocation.getString("descr"));
					double lat = Utilities.checkJsonGpsValue(context, jLocation.getString("latitude"));
					double lon = Utilities.checkJsonGpsValue(context, jLocation.getString("longitude"));
					boolean nabijheid;
					if (jLocation.get("nabijheid") instanceof String) {
						nabijheid = jLocation.get("nabijheid").equals("1") ? true : false;
					} else {
						nabijheid = jLocation.getBoolean("nabijheid");
					}
					String emailAddress = Utilities.checkJsonStringValue(context, jLocation.getString("email"));
					String retrievedCountryCode = Utilities.checkJsonStringValue(context, jLocation.getString("countrycode"));
					// optInt gives 0 when relation_id is missing, so such a reply stores the row
					// with relation 0.
					int retrievedRelationId = jLocation.optInt("relation_id");

					TBLocation newLocation = new TBLocation(nam, address, houseNr, zipcode, cit, ctry, retrievedCountryCode, lat, lon, descr, nabijheid, emailAddress, retrievedRelationId);
					newLocation.setLocationId(id);

					//Store new location in local database
					dbHelper = new LocationDbAdapter(context);
					dbHelper.openWritable();
					dbOpen = true;
					dbHelper.createOrUpdateLocation(newLocation);

					broadcastIntent = new Intent().setAction("com.lanribex.grip.locationupdatesucceeded");
				} catch (JSONException e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
					String err = res.getString(R.string.updatelocation_error_json);
					String errCodeGrip = "G512";
					broadcastIntent = new Intent().setAction("com.lanribex.grip.locationupdatefailed");
					broadcastIntent.putExtra("error", err);
					broadcastIntent.putExtra("code", errCodeGrip);
				} finally {
					if (dbHelper != null && dbOpen)
						dbHelper.close();
					context.sendBroadcast(broadcastIntent);
				}
			}

			@Override
			public void onError(Error.ErrorType errorType, int errCode, String errMsg) {
				Intent broadcastIntent;
				Resources res = context.getResources();
				String err, errCodeGrip;
				// Update errors use their own codes: G512 for JSON errors, A plus the server code
				// for server errors, G511 for timeouts and I/O, and G513 for any other type.
				switch (errorType) {
					case JSONError: err = res.getString(R.string.updatelocation_error_json);
						errCodeGrip = "G512";
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationupdatefailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;

					case ServerError: err = ErrorMessageBuilder.getCustomAMErrorMessage(context, errCode, errMsg);
						errCodeGrip = "A" + errCode;
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationupdatefailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;

					case ConnectionTimeoutError:
					case SocketTimeoutError:
					case IOError: err = res.getString(R.string.request_error_io);
						errCodeGrip = "G511";
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationupdatefailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;

					default: err = res.getString(R.string.updatelocation_error_json);
						errCodeGrip = "G513";
						broadcastIntent = new Intent().setAction("com.lanribex.grip.locationupdatefailed");
						broadcastIntent.putExtra("error", err);
						broadcastIntent.putExtra("code", errCodeGrip);
						break;
				}
				context.sendBroadcast(broadcastIntent);
			}
		});
	}

	// Get email address for location
	public static String getEmailAddressForLocation(Context context, int locationId) {
		// Returns an empty string, never null, both when no row matches and when the stored email
		// is null.
		LocationDbAdapter dbHelper = new LocationDbAdapter(context);
		dbHelper.openReadable();
		Cursor emailCursor = dbHelper.fetchEmailAddressForLocation(locationId);
		String emailAddress = null;
		if (emailCursor.moveToFirst()) {
			emailAddress = emailCursor.getString(0);
		}
		if (emailAddress == null) emailAddress = "";
		emailCursor.close();
		dbHelper.close();
		return emailAddress;
	}

	public static void deleteAllLocations(Context context) {
		// Only the local table is cleared with its own writable adapter; no request is sent and
		// the sync dates in preferences stay as they are.
		LocationDbAdapter dbHelper = new LocationDbAdapter(context);
		dbHelper.openWritable();
		dbHelper.deleteAllLocations();
		dbHelper.close();
	}

	public static void deleteLocation(Context context, int id, LocationDbAdapter dbHelper) {
		// Follows the same adapter rule as getLocationById: open and close when none is given,
		// otherwise use the caller's adapter and leave it open.
		boolean closeDbHelper = false;
		if (dbHelper == null) {
			dbHelper = new LocationDbAdapter(context);
			dbHelper.openWritable();
			closeDbHelper = true;
		}

		// The download loop calls this with the server id taken from the response.
		dbHelper.deleteLocation(id);

		if (closeDbHelper) dbHelper.close();
	}

	public static void deleteLocation(Context context, int id) {
		// Convenience form that opens and closes its own writable adapter.
		deleteLocation(context, id, null);
	}

	public static void updateDeletedForLocation(Context context, int id, boolean deleted, LocationDbAdapter dbHelper) {
		// Sets the deleted flag without removing the row; the download uses it for rows that are
		// origin or destination or carry a template serial, and it opens its own writable adapter
		// when none is given.
		boolean closeDbHelper = false;
		if (dbHelper == null) {
			dbHelper = new LocationDbAdapter(context);
			dbHelper.openWritable();
			closeDbHelper = true;
		}

		dbHelper.updateDeletedForLocation(id, deleted);

		if (closeDbHelper) dbHelper.close();
	}
}
