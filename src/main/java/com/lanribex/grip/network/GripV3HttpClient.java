/*
 * Sends GET and POST calls to a JSON API at a base URL plus an action path, and returns either the
 * parsed response object or a status-checked result through a listener. Each public method only
 * decides whether to add an X-AccessToken header from PreferencesHelper, then delegates to an
 * executeGetRequest or executePostRequest overload. The listener overloads call the throwing
 * overloads on the same thread, switch on the response's "status" field and map each exception to
 * an ErrorType. Subclasses decide which server error codes end the session and what happens then.
 */
package com.lanribex.grip.network;

import android.location.Location;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Log;
import com.lanribex.grip.models.Error.ErrorType;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.library.Utilities;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GripV3HttpClient extends DefaultHttpClient {

	/**
	 * Receives the outcome of a listener-based call; in the code here, exactly one of the two
	 * methods is called per request, on the thread that ran the request.
	 */
	public interface GripV3HttpRequestListener {
		public void onSuccess(JSONObject data);

		/**
		 * errorCode and errorMessage come from the server only for ServerError; every other
		 * ErrorType passes 0 and null.
		 */
		public void onError(ErrorType errorType, int errorCode, String errorMessage);
	}

	/**
	 * Sent as the X-AppToken header on every GET and POST.
	 */
	private static final String API_APP_TOKEN = "YOUR_APP_TOKEN";

	/**
	 * Prefixed to each action by plain concatenation with no separator added, so base and action
	 * must join exactly as written.
	 */
	private String mBaseURL;
	private String mUseragent;

	protected GripV3HttpClient(ClientConnectionManager connMgr, HttpParams params, String baseURL, String useragent) {
		super(connMgr, params);
		mBaseURL = baseURL;
		mUseragent = useragent;
	}

	public static Map<String, String> createQueryParams(Location location) {
		return createQueryParams(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}

	/**
	 * Example: (52.5, 13.4, 0) gives lat "52.500000" and lng "13.400000" with no alt; if either
	 * coordinate is -1000, the map stays empty.
	 */
	public static Map<String, String> createQueryParams(double lat, double lng, double alt) {
		Map<String, String> params = new HashMap<>();
		// -1000 marks an unknown position, 0 an unknown altitude
		if (lat != -1000d && lng != -1000d) {
			// Locale.US keeps '.' as the decimal separator whatever the device locale is, so the
			// server always gets the same number format.
			params.put("lat", String.format(Locale.US, "%.6f", lat));
			params.put("lng", String.format(Locale.US, "%.6f", lng));
			if (alt != 0d) {
				params.put("alt", String.format(Locale.US, "%.6f", alt));
			}
		}
		return params;
	}

	/**
	 * Blocks the calling thread until the whole response is read, and throws instead of checking
	 * "status"; callers inspect the raw object themselves.
	 */
	public final JSONObject get(String apiaction, Map<String, String> params) throws IOException, JSONException {
		ArrayList<BasicHeader> headers = new ArrayList<>();
		headers.add(new BasicHeader("X-AccessToken", PreferencesHelper.getInstance().getAccessToken()));
		return executeGetRequest(apiaction, params, headers);
	}

	public final JSONObject getWithoutAuthorization(String apiaction, Map<String, String> params)
			throws IOException, JSONException {
		return executeGetRequest(apiaction,params,null);
	}

	public final void get(String apiaction, Map<String, String> params, GripV3HttpRequestListener listener) {
		ArrayList<BasicHeader> headers = new ArrayList<>();
		headers.add(new BasicHeader("X-AccessToken", PreferencesHelper.getInstance().getAccessToken()));
		executeGetRequest(apiaction, params, headers, listener);
	}

	public final void getWithoutAuthorization(String apiaction, Map<String, String> params,
											  GripV3HttpRequestListener listener) {
		executeGetRequest(apiaction,params,null,listener);
	}

	/**
	 * Builds the request headers in a fixed order: the four defaults are set first, then the
	 * caller's headers.
	 */
	protected final JSONObject executeGetRequest(String apiaction, Map<String, String> params,
												 ArrayList<BasicHeader> headers) throws IOException, JSONException {
		StringBuilder finalUrl = new StringBuilder();
		finalUrl.append(mBaseURL).append(apiaction);

		// Builds base + action, then "?" only if the map is non-empty, then key=value pairs joined
		// by "&" in HashMap iteration order. Values are URL-encoded as UTF-8.
		if (params != null) {
			Iterator<String> it = params.keySet().iterator();
			if (it.hasNext()) {
				finalUrl.append("?");
			}
			while (it.hasNext()) {
				String key = it.next();
				finalUrl.append(key).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
				if (it.hasNext()) {
					finalUrl.append("&");
				}
			}
		}

		Log.v(GripV3HttpClient.class.getName(), "GET: " + finalUrl.toString());

		HttpGet httpGet = new HttpGet(finalUrl.toString());
		httpGet.setHeader("User-Agent", mUseragent);
		httpGet.setHeader("Accept", "application/json");
		httpGet.setHeader("X-AppToken", API_APP_TOKEN);
		httpGet.setHeader("X-OS-Type", "Android");

		if (headers != null) {
			for (BasicHeader header : headers) {
				// setHeader replaces any header with the same name, so a caller header can
				// override one of the defaults above.
				httpGet.setHeader(header);
			}
		}

		HttpResponse response = execute(httpGet);
		String responseText = Utilities.readHttpResponseBytewise((BasicHttpResponse) response);
		JSONObject json;
		try {
			json = new JSONObject(responseText);
		} catch (JSONException e) {
			// Rethrown with the raw body in the message so that logs and crash reports show what
			// the server actually sent.
			throw new JSONException("JSON exception while parsing GET response: " + responseText, e);
		}
		return json;
	}

	/**
	 * listener must be non-null; every outcome, including exceptions, is delivered through it
	 * rather than thrown.
	 */
	protected final void executeGetRequest(String apiaction, Map<String, String> params, ArrayList<BasicHeader> headers,
										   GripV3HttpRequestListener listener) {
		try {
			JSONObject responseJSON = executeGetRequest(apiaction,params,headers);

			if(responseJSON != null){
				Log.i(GripV3HttpClient.class.getName(), responseJSON.toString());

				// A missing "status" field throws JSONException here, which ends up as JSONError
				// below.
				switch (responseJSON.getString("status")) {
					case "OK":
						if (responseJSON.has("result")) {

							// A "result" that is not an object, such as an array, throws
							// JSONException here and is reported as JSONError; the POST path
							// instead wraps arrays.
							listener.onSuccess(responseJSON.getJSONObject("result"));
						} else {
							listener.onSuccess(new JSONObject());
						}
						break;
					case "ERROR":
						JSONObject errorJSON = responseJSON.getJSONObject("error");
						String message = errorJSON.getString("msg");
						int errorCode = errorJSON.getInt("code");
						// The listener hears about the error before any session handling runs.
						// Example: {"status":"ERROR","error":{"msg":"m","code":5}} gives
						// onError(ServerError, 5, "m").
						listener.onError(ErrorType.ServerError, errorCode, message);

						if (isErrorCodeForInvalidSession(errorCode)) {
							invalidSession();
						}
						break;
					default:
						// Any status other than "OK" or "ERROR" is treated as a malformed
						// response.
						listener.onError(ErrorType.JSONError, 0, null);
						break;
				}
			} else {
				listener.onError(ErrorType.UnknownError, 0, null);
			}
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			listener.onError(ErrorType.ConnectionTimeoutError, 0, null);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			listener.onError(ErrorType.SocketTimeoutError, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError(ErrorType.IOError, 0, null);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(ErrorType.JSONError, 0, null);
			// Only JSON failures go to Crashlytics; network failures are just printed.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * json and rawString are both optional body sources; pass null for the one you don't use.
	 */
	public final JSONObject post(String apiaction, Map<String, String> params, JSONObject json, String rawString)
			throws IOException, JSONException {
		ArrayList<BasicHeader> headers = new ArrayList<>();
		headers.add(new BasicHeader("X-AccessToken", PreferencesHelper.getInstance().getAccessToken()));
		return executePostRequest(apiaction,params,json,rawString,headers);
	}

	public final JSONObject postWithoutAuthorization(String apiaction, Map<String, String> params, JSONObject json,
													 String rawString) throws IOException, JSONException {
		return executePostRequest(apiaction,params,json,rawString,null);
	}

	public final void post(String apiaction, Map<String, String> params, JSONObject json,
						   String rawString, GripV3HttpRequestListener listener) {
		ArrayList<BasicHeader> headers = new ArrayList<>();
		headers.add(new BasicHeader("X-AccessToken", PreferencesHelper.getInstance().getAccessToken()));
		executePostRequest(apiaction, params, json, rawString, headers, listener);
	}

	public final void postWithoutAuthorization(String apiaction, Map<String, String> params, JSONObject json,
											   String rawString, GripV3HttpRequestListener listener) {
		executePostRequest(apiaction,params,json,rawString,null,listener);
	}

	protected final JSONObject executePostRequest(String apiaction, Map<String, String> params, JSONObject json,
												  String rawString,ArrayList<BasicHeader> headers) throws IOException, JSONException {
		StringBuilder finalUrl = new StringBuilder();
		finalUrl.append(mBaseURL).append(apiaction);

		// Builds the query string the same way as executeGetRequest.
		if (params != null) {
			Iterator<String> it = params.keySet().iterator();
			if (it.hasNext()) {
				finalUrl.append("?");
			}
			while (it.hasNext()) {
				String key = it.next();
				finalUrl.append(key).append("=").append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
				if (it.hasNext()) {
					finalUrl.append("&");
				}
			}
		}

		Log.v(GripV3HttpClient.class.getName(), "POST: " + finalUrl.toString());

		HttpPost httpPost = new HttpPost(finalUrl.toString());
		httpPost.setHeader("User-Agent", mUseragent);
		httpPost.setHeader("Accept", "application/json");
		httpPost.setHeader("X-AppToken", API_APP_TOKEN);
		httpPost.setHeader("X-OS-Type", "Android");

		if (headers != null) {
			for (BasicHeader header : headers) {
				httpPost.setHeader(header);
			}
		}

		if(rawString != null){
			StringEntity rawStringEntity = new StringEntity(rawString);
			rawStringEntity.setContentType("image/png");
			rawStringEntity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "image/png"));
			httpPost.setEntity(rawStringEntity);
		}

		// When both rawString and json are given, this later setEntity replaces the raw body, so
		// the JSON body is what gets sent.
		if (json != null) {
			StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
			stringEntity.setContentType("application/json; charset=UTF-8");
			httpPost.setEntity(stringEntity);
			Log.v(GripV3HttpClient.class.getName(), "POST: " + json.toString());
		}


		// These 30-second connect and read timeouts apply to this POST request only; GET requests
		// rely on whatever timeouts the client was built with.
		HttpParams params_ = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(params_, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(params_, timeoutSocket);

		httpPost.setParams(params_);

		HttpResponse response = execute(httpPost);
		String responseText = Utilities.readHttpResponseBytewise((BasicHttpResponse) response);
		JSONObject result;
		try {
			result = new JSONObject(responseText);
		} catch (JSONException e) {
			throw new JSONException("JSON exception while parsing POST response: " + responseText, e);
		}
	return result;
	}

	protected final void executePostRequest(String apiaction, Map<String, String> params, JSONObject json,
											String rawString, ArrayList<BasicHeader> headers, GripV3HttpRequestListener listener) {
		try {
			JSONObject responseJSON = executePostRequest(apiaction, params, json, rawString, headers);

			if (responseJSON != null) {
				Log.i(GripV3HttpClient.class.getName(), responseJSON.toString());
				switch (responseJSON.getString("status")) {
					case "OK":
						if(responseJSON.has("result")) {
							// An array result is wrapped into an object under the key "array"
							JSONArray jsonArray  = responseJSON.optJSONArray("result");
							if(jsonArray != null) {
								JSONObject result = new JSONObject();
								// Example: {"status":"OK","result":[1,2]} reaches the listener as
								// {"array":[1,2]}, while an object result is passed through
								// unchanged.
								result.put("array", jsonArray);
								listener.onSuccess(result);
							} else {
								listener.onSuccess(responseJSON.getJSONObject("result"));
							}
						} else {
							listener.onSuccess(new JSONObject());
						}
						break;
					case "ERROR":
						JSONObject errorJSON = responseJSON.getJSONObject("error");
						String message = errorJSON.getString("msg");
						int errorCode = errorJSON.getInt("code");
						listener.onError(ErrorType.ServerError, errorCode, message);

						if (isErrorCodeForInvalidSession(errorCode)) {
							invalidSession();
						}
						break;
					default:
						listener.onError(ErrorType.JSONError, 0, null);
						break;
				}
			} else {
				listener.onError(ErrorType.UnknownError, 0, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError(ErrorType.IOError, 0, null);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(ErrorType.JSONError, 0, null);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Runs on the request thread, right after the listener's onError, for codes that
	 * isErrorCodeForInvalidSession accepts.
	 */
	protected abstract void invalidSession();

	/**
	 * Decides which ServerError codes from either request path trigger invalidSession.
	 */
	protected abstract boolean isErrorCodeForInvalidSession(int errorCode);
}
