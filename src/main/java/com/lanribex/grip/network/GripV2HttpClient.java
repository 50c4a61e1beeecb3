package com.lanribex.grip.network;

import android.location.Location;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Log;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.library.Utilities;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the API clients. It builds URLs from a base URL, a path and parameter maps, adds fixed
 * headers, and parses every reply as JSON. Subclasses decide which error codes end the session and
 * what happens then.
 */
public abstract class GripV2HttpClient extends DefaultHttpClient {
	
	/**
	 * Callbacks run on the thread that made the request, because the request runs synchronously
	 * before them.
	 */
	public interface GripHttpRequestListener {
		public void onSuccess(JSONObject responseObject);
		/**
		 * errorCode and errorMessage come from the server only for ServerError. Every other type
		 * passes 0 and null.
		 */
		public void onError(com.lanribex.grip.models.Error.ErrorType type, int errorCode, String errorMessage);
	}

	/**
	 * Base URL for API calls
	 */
	private String mBaseURL;

	/**
	 * User agent for API calls
	 */
	private String mUseragent;

	/**
	 * Constructor initializes the DefaultHttpClient
	 * @param ccm
	 * @param params
	 * @param apiBaseURL
	 * @param userAgent
	 */
	protected GripV2HttpClient(ClientConnectionManager ccm, HttpParams params, String apiBaseURL, String userAgent) {
		super(ccm, params);

		// Initialize member variables
		mBaseURL = apiBaseURL;
		mUseragent = userAgent;
	}

	/**
	 * Sends a request to a http server via GET and returns the reply
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public final JSONObject get(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams) throws IOException, JSONException {
		// Setup header params
		ArrayList<BasicHeader> headerParams = new ArrayList<BasicHeader>();
		// The token is read on every call, so a token stored after login is used by the next
		// request.
		headerParams.add(new BasicHeader("X-AccessToken" , PreferencesHelper.getInstance().getAccessToken()));
		
		// Execute GET
		return executeGetRequest(apiPath, pathParams, queryParams, headerParams);
	}
	
	/**
	 * Sends a request to a http server via GET and returns the reply without providing authorization headers
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public final JSONObject getWithoutAuthorization(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams) throws IOException, JSONException {
		// Null header params mean only the fixed headers are sent.
		return executeGetRequest(apiPath, pathParams, queryParams, null);
	}
	
	/**
	 * Sends a request to a http server via GET and returns the reply via a listener
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @param listener
	 */
	public final void get(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams, GripHttpRequestListener listener) {
		// Setup header params
		ArrayList<BasicHeader> headerParams = new ArrayList<BasicHeader>();
		headerParams.add(new BasicHeader("X-AccessToken" , PreferencesHelper.getInstance().getAccessToken()));
		
		// Execute GET
		executeGetRequest(apiPath, pathParams, queryParams, headerParams, listener);
	}
	
	/**
	 * Sends a request to a http server via GET and returns the reply via a listener without providing authorization headers
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @param listener
	 */
	public final void getWithoutAuthorization(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams, GripHttpRequestListener listener) {
		executeGetRequest(apiPath, pathParams, queryParams, null, listener);
	}	
	
	/**
	 * Sends a request to a http server via GET and returns the parsed reply
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @param headerParams
	 */
	protected final JSONObject executeGetRequest(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams, ArrayList<BasicHeader> headerParams) throws IOException, JSONException {
		// Add apiPath to URL
		StringBuilder urlString = new StringBuilder();
		// apiPath is appended as given, so together with mBaseURL it must already form the full
		// path.
		urlString.append(mBaseURL).append(apiPath);
		
		// Append path parameter to the URL
		if(pathParams != null) {
			Iterator<String> keyIterator = pathParams.keySet().iterator();

			// Only add a "/" if the path parameter set is not empty and the last character of urlString is not already an "/"
			if(keyIterator.hasNext() && urlString.charAt(urlString.length()-1) != '/') {
				// Every entry below ends with "/", so the URL ends in "/" whenever path params are
				// present.
				urlString.append("/");
			}
			
			// Each entry becomes "key:value/". For example, {id=7} on ".../items" gives
			// ".../items/id:7/". The order is the map's key order.
			while(keyIterator.hasNext()) {
				String key = keyIterator.next();
				
				urlString.append(key).append(":").append(pathParams.get(key)).append("/");
			}			
		}

		// Add query param after urlString
		if(queryParams != null) {
			Iterator<String> keyIterator = queryParams.keySet().iterator();

			// Only add a "?" if the query parameter set is not empty
			if(keyIterator.hasNext()) {
				urlString.append("?");
			}			
			
			while(keyIterator.hasNext()) {
				String key = keyIterator.next();
				
				// Keys and values are appended as given, with no encoding here. For example,
				// {lat=1.5, lng=2.0} gives "?lat=1.5&lng=2.0", in map order.
				urlString.append(key).append("=").append(queryParams.get(key));
				
				// "&" goes only between pairs, so the URL never ends with a separator.
				if(keyIterator.hasNext()) {
					urlString.append("&");
				}
			}			
		}
		
		// Every subclass logs under the AMv2HttpClient tag.
		Log.v(AMv2HttpClient.class.getName(), "GET: " + urlString.toString());
		
		// Setup get request
		HttpGet get = new HttpGet(urlString.toString());
		// The fixed headers are set first. setHeader replaces a header of the same name, so an
		// entry in headerParams with one of these names overrides it.
		get.setHeader("User-Agent", mUseragent);
		get.setHeader("Accept", "application/json");
		get.setHeader("X-AppToken", "YOUR_APP_TOKEN");
		get.setHeader("X-OS-Type", "Android");
		if(headerParams != null) {
			for (BasicHeader header:headerParams) {
				get.setHeader(header);
			}
		}
				
		// Execute get request
		BasicHttpResponse response = (BasicHttpResponse)execute(get);
		// The whole body is read as a string first, so it can be put into the error message if
		// parsing fails.
		String jsonString = Utilities.readHttpResponseBytewise(response);
		try {
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			// The raw body goes into the message, so the Crashlytics report shows what the server
			// returned.
			throw new JSONException("JSON exception while parsing GET response: " + jsonString, e);
		}
	}

	/**
	 * Sends a request to a http server via GET and returns the reply via a listener
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @param headerParams
	 * @param listener
	 */
	protected final void executeGetRequest(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams, ArrayList<BasicHeader> headerParams, final GripHttpRequestListener listener) {
		// Every result and checked exception is turned into a listener callback. Only runtime
		// exceptions reach the caller.
		try {
			JSONObject jsonObject = executeGetRequest(apiPath, pathParams, queryParams, headerParams);
			
			if(jsonObject != null) {
				Log.i(AMv2HttpClient.class.getName(), jsonObject.toString());
				// The result may or may not be wrapped in a "reply" object
				JSONObject rootNode = jsonObject.has("reply") ? jsonObject.getJSONObject("reply") : jsonObject;
				 
				if(rootNode != null) {
					// has("success") is also true when the value is not an object, such as true or
					// JSON null. optJSONObject then yields null, and an empty object is passed
					// instead.
					if(rootNode.has("success")) {
                        JSONObject successObject = rootNode.optJSONObject("success");
                        listener.onSuccess(successObject == null ? new JSONObject() : successObject);
					} else if(jsonObject.has("success")) {
                        JSONObject successObject = jsonObject.optJSONObject("success");
                        listener.onSuccess(successObject == null ? new JSONObject() : successObject);
					} else {
						// isNull is true both when "error" is absent and when it is JSON null.
						// Both cases are reported as JSONError with code 0.
						if (!rootNode.isNull("error")) {
							JSONObject error = rootNode.getJSONObject("error");
							
							// A missing "msg" or "code" throws JSONException, which is reported as
							// JSONError instead of ServerError.
							String msg = error.getString("msg");
							int code = error.getInt("code");
							
							// The listener hears of the error before invalidSession resets the
							// session.
							listener.onError(com.lanribex.grip.models.Error.ErrorType.ServerError, code, msg);
							
							// Handle invalid session
							if (isErrorCodeForInvalidSession(code)) {
								invalidSession();
							}
						} else {
							listener.onError(com.lanribex.grip.models.Error.ErrorType.JSONError, 0, null);
						}
					}
				} else {
					listener.onError(com.lanribex.grip.models.Error.ErrorType.JSONError, 0, null);
				}
			} else {
				listener.onError(com.lanribex.grip.models.Error.ErrorType.UnknownError, 0, null);
			}
		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			e.printStackTrace();
			listener.onError(com.lanribex.grip.models.Error.ErrorType.ConnectionTimeoutError, 0, null);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			listener.onError(com.lanribex.grip.models.Error.ErrorType.SocketTimeoutError, 0, null);
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError(com.lanribex.grip.models.Error.ErrorType.IOError, 0, null);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(com.lanribex.grip.models.Error.ErrorType.JSONError, 0, null);
			// Only JSON failures go to Crashlytics. Network failures are only printed.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * Sends a request to a http server via POST and returns the reply
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @param postEntity
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public final JSONObject post(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams, String postEntity) throws IOException, JSONException {
		// Setup header params
		ArrayList<BasicHeader> headerParams = new ArrayList<BasicHeader>();
		// The token is read on every call, so a newly stored token is used by the next request.
		headerParams.add(new BasicHeader("X-AccessToken" , PreferencesHelper.getInstance().getAccessToken()));
		
		// Execute POST
		return executePostRequest(apiPath, pathParams, queryParams, postEntity, headerParams);
	}
	
	/**
	 * Sends a request to a http server via POST and returns the reply without providing authorization headers
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @param postEntity
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	public final JSONObject postWithoutAuthorization(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams, String postEntity) throws IOException, JSONException {
		return executePostRequest(apiPath, pathParams, queryParams, postEntity, null);
	}
	
	/**
	 * Sends a request to a http server via POST and returns the reply via a listener
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @param postEntity
	 * @param listener
	 */
	public final void post(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams, String postEntity, GripHttpRequestListener listener) {
		// Setup header params
		ArrayList<BasicHeader> headerParams = new ArrayList<BasicHeader>();		
		headerParams.add(new BasicHeader("X-AccessToken" , PreferencesHelper.getInstance().getAccessToken()));
		
		// Execute POST
		executePostRequest(apiPath, pathParams, queryParams, postEntity, headerParams, listener);
	}
	
	/**
	 * Sends a request to a http server via POST and returns the reply via a listener without providing authorization headers
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @param postEntity
	 * @param listener
	 */
	public final void postWithoutAuthorization(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams, String postEntity, GripHttpRequestListener listener) {
		executePostRequest(apiPath, pathParams, queryParams, postEntity, null, listener);
	}
	
	/**
	 * Sends a request to a http server via POST and returns the parsed reply
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @param postEntity
	 * @param headerParams
	 * @throws JSONException 
	 * @throws IOException 
	 */
	protected final JSONObject executePostRequest(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams, String postEntity, ArrayList<BasicHeader> headerParams) throws IOException, JSONException {
		// Add apiPath to URL
		StringBuilder urlString = new StringBuilder();
		// Builds the URL exactly as executeGetRequest does. Both copies must change together to
		// keep GET and POST URLs alike.
		urlString.append(mBaseURL).append(apiPath);
		
		// Append path parameter to the URL
		if(pathParams != null) {
			Iterator<String> keyIterator = pathParams.keySet().iterator();

			// Only add a "/" if the path parameter set is not empty and the last character of urlString is not already an "/"
			if(keyIterator.hasNext() && urlString.charAt(urlString.length()-1) != '/') {
				urlString.append("/");
			}
			
			while(keyIterator.hasNext()) {
				String key = keyIterator.next();
				
				urlString.append(key).append(":").append(pathParams.get(key)).append("/");
			}			
		}

		// Add query param after urlString
		if(queryParams != null) {
			Iterator<String> keyIterator = queryParams.keySet().iterator();

			// Only add a "?" if the query parameter set is not empty
			if(keyIterator.hasNext()) {
				urlString.append("?");
			}			
			
			while(keyIterator.hasNext()) {
				String key = keyIterator.next();
				
				urlString.append(key).append("=").append(queryParams.get(key));
				
				if(keyIterator.hasNext()) {
					urlString.append("&");
				}
			}			
		}	
		
		// Every subclass logs under the AMv2HttpClient tag.
		Log.v(AMv2HttpClient.class.getName(), "POST: " + urlString.toString());
		
		// Setup post request
		HttpPost post = new HttpPost(urlString.toString());
		post.setHeader("User-Agent", mUseragent);
		post.setHeader("Accept", "application/json");
		post.setHeader("X-AppToken", "YOUR_APP_TOKEN");
		post.setHeader("X-OS-Type", "Android");
		if(headerParams != null) {
			for (BasicHeader header:headerParams) {
				post.setHeader(header);
			}
		}		
		
		// With a null postEntity, the request is sent with no body and no Content-Type.
		if(postEntity != null) {
			post.setHeader("Content-Type" , "image/png");
			
			StringEntity se = new StringEntity(postEntity);
			se.setContentType("image/png");
			se.setContentEncoding(new BasicHeader("Content-Type", "image/png"));
			
			post.setEntity(se);
		}
		
		// Setup timeout
		BasicHttpParams basicHttpParams = new BasicHttpParams();
		// Request params take precedence over the client's 60 s defaults, so POSTs wait 30 s to
		// connect and 30 s for each read.
		HttpConnectionParams.setConnectionTimeout(basicHttpParams, 30000);
        HttpConnectionParams.setSoTimeout(basicHttpParams, 30000);
		post.setParams(basicHttpParams);
		
		// Execute POST request
		BasicHttpResponse response = (BasicHttpResponse)execute(post);
		String jsonString = Utilities.readHttpResponseBytewise(response);
		try {
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			throw new JSONException("JSON exception while parsing POST response: " + jsonString, e);
		}
	}
	
	/**
	 * Sends a request to a http server via POST and returns the reply via a listener
	 * @param apiPath
	 * @param pathParams
	 * @param queryParams
	 * @param postEntity
	 * @param headerParams
	 * @param listener
	 */
	protected final void executePostRequest(String apiPath, Map<String, String> pathParams, Map<String, String> queryParams, String postEntity, ArrayList<BasicHeader> headerParams, final GripHttpRequestListener listener) {
		try {
			// Unlike GET, timeouts are not caught separately here. They arrive as IOError.
			JSONObject jsonObject = executePostRequest(apiPath, pathParams, queryParams, postEntity, headerParams);
			
			if(jsonObject != null) {
				Log.i(AMv2HttpClient.class.getName(), jsonObject.toString());
				// The result may or may not be wrapped in a "reply" object
				JSONObject rootNode = jsonObject.has("reply") ? jsonObject.getJSONObject("reply") : jsonObject;

				if(rootNode != null) {	
					if(rootNode.has("success")) {
						// getJSONObject throws when "success" is not an object, so such a reply is
						// reported as JSONError. GET passes an empty object instead.
						listener.onSuccess(rootNode.getJSONObject("success"));
					} else if(jsonObject.has("success")) {
						listener.onSuccess(jsonObject.getJSONObject("success"));
					} else {
						if (!rootNode.isNull("error")) {
							JSONObject error = rootNode.getJSONObject("error");
							
							String msg = error.getString("msg");
							int code = error.getInt("code");
							
							listener.onError(com.lanribex.grip.models.Error.ErrorType.ServerError, code, msg);
							
							// Handle invalid session
							if (isErrorCodeForInvalidSession(code)) {
								invalidSession();
							}
						} else {
							listener.onError(com.lanribex.grip.models.Error.ErrorType.JSONError, 0, null);
						}
					}
				} else {
					listener.onError(com.lanribex.grip.models.Error.ErrorType.JSONError, 0, null);
				}				
			} else {
				listener.onError(com.lanribex.grip.models.Error.ErrorType.UnknownError, 0, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError(com.lanribex.grip.models.Error.ErrorType.IOError, 0, null);
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(com.lanribex.grip.models.Error.ErrorType.JSONError, 0, null);
			// Only JSON failures go to Crashlytics. Network failures are only printed.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	/**
	 * location must not be null. An altitude of 0 from the Location leaves "alt" out below.
	 */
	public static Map<String, String> createQueryParams(Location location)
	{
		return createQueryParams(location.getLatitude(), location.getLongitude(), location.getAltitude());
	}
	
	public static Map<String, String> createQueryParams(double latitude, double longitude, double altitude) {
		Map<String, String> queryParams = new HashMap<String, String>();

		// If either coordinate is exactly -1000, the map stays empty and no "?" is added to the
		// URL.
		if (latitude != -1e3 && longitude != -1e3)
		{
			// Always format with a decimal point, regardless of the default locale
            queryParams.put("lat", String.format(Locale.US, "%.6f", latitude));
            // Six decimals, rounded. For example, 52.5200081 becomes "52.520008".
            queryParams.put("lng", String.format(Locale.US, "%.6f", longitude));
			
			// An altitude of exactly 0 is never sent, including a real altitude of 0.
			if (altitude != 0)
			{
                queryParams.put("alt", String.format(Locale.US, "%.6f", altitude));
			}
		}

        return queryParams;
	}
	
	/**
	 * Sub class has to implement how an invalid session will be handled on the UI side
	 */
	protected abstract void invalidSession();

	/**
	 * Sub class has to decide if error code indicates an invalid server session
	 * @param errorCode
	 * @return true if this is an error which indicates an invalid session
	 */
	protected abstract boolean isErrorCodeForInvalidSession(int errorCode);
}
