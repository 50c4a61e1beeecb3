/*
 * Sends JSON requests over Apache HTTP from one shared client, built on first use from the stored
 * base URL, a device-derived User-Agent and the app version code. Each verb has a blocking form
 * and a listener form. The blocking form joins the base URL and path, sets the User-Agent and
 * Accept headers plus an optional X-SessionID header, executes the request and parses the body
 * into a JSONObject. The listener form wraps the blocking one, routes every caught exception to
 * onError and records when the current run of connection failures began. getInstance must have run
 * before any request, since requests execute on the static instance.
 */
package com.lanribex.lib.freetrack.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.lanribex.lib.freetrack.libs.Utilities;
import com.lanribex.lib.freetrack.persistence.PreferencesHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FTHttpClient extends DefaultHttpClient {
	
	public static final String TAG = FTHttpClient.class.getName();
	/**
	 * Milliseconds (30 s), applied only to POST requests through the per-request parameters in
	 * executePostRequest.
	 */
	public static final int CONNECTION_TIMEOUT_TIME = 30000;
	public static final int SOCKET_TIME_OUT_TIME_SHORT = 30000;
	
	/**
	 * Lazily created by getInstance; both request paths call execute on this object rather than on
	 * this.
	 */
	private static FTHttpClient instance;
	private Context mContext;
	public String userAgent;
	private String versionCode;
	public String baseURL;
	/**
	 * Moment the first connection failure happened since the last successful request; null while
	 * requests are succeeding.
	 */
	private Calendar mConnectionExceptionTime;
	
	private FTHttpClient(Context context, String baseURL, String userAgent, int versionCode){
		super();
		this.userAgent = userAgent;
		this.versionCode = String.valueOf(versionCode);
		this.baseURL = baseURL;
		this.mContext = context;
	}
	
	/**
	 * Synchronized so that threads racing on the first call build only one client. The base URL is
	 * read from preferences once, so a later setBaseUrl does not reach the client unless the
	 * public baseURL field is reassigned.
	 */
	public static synchronized FTHttpClient getInstance(Context context){
		if(instance == null){
			PreferencesHelper preferencesHelper = new PreferencesHelper(context);
			String baseUrl = preferencesHelper.getBaseUrl();
			// Only the application context is stored, so the long-lived singleton does not keep a
			// shorter-lived context passed by the caller.
			instance = new FTHttpClient(context.getApplicationContext(), baseUrl, getUserAgent(context), Utilities.getVersionCode(context));
		}
		return instance;
	}
	
	/**
	 * Synchronous call for a base get request. Bear in mind that it will block the thread, so calls from main
	 * thread must be done in a ASyncTask to not lock up the UI.
	 * 
	 * @param path -- the appended path to the base url.
	 * @param params -- A JSONObject containing the key-value pairs sent as query parameters
	 * @return The response body in JSON format.
	 * @throws IOException
	 * @throws JSONException
	 */
	public JSONObject get(String path, JSONObject params) throws IOException, JSONException{
		return executeGetRequest(path, params);
	}
	
	/**
	 * Also blocks. The request runs on the calling thread and the listener is invoked before this
	 * method returns.
	 */
	public void get(String path, JSONObject params, FTHttpRequestListener listener){
		executeGetRequest(path, params, listener);
	}
	
	/**
	 * Appends path to baseURL, then adds each JSONObject entry as a query pair in the object's key
	 * iteration order. A null or empty params object adds no query string.
	 */
	private JSONObject executeGetRequest(String path, JSONObject params) throws IOException, JSONException{
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(baseURL);
		urlBuilder.append(path);
		if(params != null){
			Iterator<String> paramKeys = params.keys();
			if(paramKeys.hasNext()){
				urlBuilder.append("?");
			}
			while(paramKeys.hasNext()){
				String paramKey = paramKeys.next();
				// Only the value is URL-encoded. For example, {"q":"a b","n":2} yields ?q=a+b&n=2.
				urlBuilder.append(paramKey).append("=").append(URLEncoder.encode(String.valueOf(params.get(paramKey)), "utf-8"));
				if(paramKeys.hasNext()){
					urlBuilder.append("&");
				}
			}
		}
		Log.d(FTHttpClient.class.getName(), "GET: " + urlBuilder.toString());
		HttpGet httpget = new HttpGet(urlBuilder.toString());
		httpget.setHeader("User-Agent", userAgent);
		httpget.setHeader("Accept", "application/json");
		// The session id is read from preferences on every request, so a new value stored with
		// setSessionId applies to the next call. It is "" when none is stored.
		PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
		String sessionId = preferencesHelper.getSessionId();
		httpget.setHeader("X-SessionID", sessionId);
		// No timeouts are set on this request, so GET uses the client's defaults rather than the
		// 30 s limits used by POST.
		BasicHttpResponse myResponse = (BasicHttpResponse) instance.execute(httpget);
		String result = readHttpResponse(myResponse);
		Log.d(FTHttpClient.class.getName(), result);
		return new JSONObject(result);
		
	}
	
	private void executeGetRequest(String path, JSONObject params, FTHttpRequestListener listener){
		try {
			JSONObject jsonObject = executeGetRequest(path, params);
			// The failure clock is cleared before the listener runs, so a callback that checks
			// getConnectionExceptionTime sees null after a success.
			connectionIsSuccesfull();
			if(jsonObject != null){
				listener.onSuccess(jsonObject);
			}else
				listener.onError(new JSONException("No json object returned"));
			
		} catch (ConnectTimeoutException cte) {
			cte.printStackTrace();
			listener.onError(cte);
			onConnectionException();
			return;
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			listener.onError(ste);
			onConnectionException();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError(e);
			onConnectionException();
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(e);
			return;
		}
	}
	
	/**
	 * Same as postWithoutAuthorization but adds the stored session id as X-SessionID, which is ""
	 * if none is saved.
	 */
	public JSONObject post(String path, JSONObject params) throws IOException, JSONException{
		
		ArrayList<BasicHeader> basicHeadersAppServer = new ArrayList<BasicHeader>();
		PreferencesHelper prefManager = new PreferencesHelper(mContext);
		basicHeadersAppServer.add(new BasicHeader("X-SessionID", prefManager.getSessionId()));
		return executePostRequest(path, params, basicHeadersAppServer);
	}
	
	public JSONObject postWithoutAuthorization(String path, JSONObject params) throws IOException, JSONException{
		return executePostRequest(path, params, null);
	}
	
	/**
	 * 
	 * @param path The path to append to the base url.
	 * @param params Params to send.
	 * @param listener A RequestListener where the methods onSuccess and onError are defined.
	 */
	public void post(String path, JSONObject params, FTHttpRequestListener listener){
		
		ArrayList<BasicHeader> basicHeadersAppServer = new ArrayList<BasicHeader>();
		PreferencesHelper prefManager = new PreferencesHelper(mContext);
		
		basicHeadersAppServer.add(new BasicHeader("X-SessionID", prefManager.getSessionId()));
		
		executePostRequest(path, params, basicHeadersAppServer, listener);
	}
	
	public void postWithoutAuthorization(String path, JSONObject params, FTHttpRequestListener listener){
		executePostRequest(path, params, null, listener);
	}
	
	/**
	 * Synchronous call for a base post request. Bear in mind that it will block the thread, so you have to be careful 
	 * of not blocking the UI thread.
	 * @param path -- the appended path to the base url.
	 * @param params -- A JSONObject containing the post parameters.
	 * @return The response body in JSON format.
	 * @throws IOException
	 * @throws JSONException 
	 */
	private JSONObject executePostRequest(String path, JSONObject params, ArrayList<BasicHeader> headers) throws IOException, JSONException{
		// Plain concatenation with no query string. The parameters travel in the request body
		// instead.
		HttpPost httppost = new HttpPost(baseURL + path);
		httppost.setHeader("User-Agent", userAgent);
		httppost.setHeader("Accept", "application/json");
		
		if(headers != null){
			for(BasicHeader basicHeader : headers){
				// setHeader replaces any existing header of the same name, so a supplied
				// User-Agent or Accept header overrides the defaults set above.
				httppost.setHeader(basicHeader);
			}
		}
		
		BasicHttpParams myParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(myParams, CONNECTION_TIMEOUT_TIME);
        HttpConnectionParams.setSoTimeout(myParams, SOCKET_TIME_OUT_TIME_SHORT);

        httppost.setParams(myParams);
        // params must be non-null, since its toString() becomes the UTF-8 JSON body.
        StringEntity sEnt = new StringEntity(params.toString(), "UTF-8");
        sEnt.setContentType("application/json; charset=UTF-8");
        httppost.setEntity(sEnt);
		
        Log.d(FTHttpClient.class.getName(), "POST: " + path);
        Log.d(FTHttpClient.class.getName(), params.toString());
        BasicHttpResponse myResponse = (BasicHttpResponse) instance.execute(httppost);
        String result = readHttpResponse(myResponse);
        Log.d(FTHttpClient.class.getName(), result);
		return new JSONObject(result);
	}
	
	private void executePostRequest(String path, JSONObject params, ArrayList<BasicHeader> headers, final FTHttpRequestListener listener){
		
		try {
			// Same error routing as the GET wrapper. Connection and timeout failures set the
			// failure clock, and JSON parse errors do not.
			JSONObject jsonObject = executePostRequest(path, params, headers);
			connectionIsSuccesfull();
			if(jsonObject != null)
				listener.onSuccess(jsonObject);
			else
				listener.onError(new JSONException("No json object returned"));
		} catch (ConnectTimeoutException cte) {
			cte.printStackTrace();
			listener.onError(cte);
			onConnectionException();
			return;
		} catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			listener.onError(ste);
			onConnectionException();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			listener.onError(e);
			onConnectionException();
			return;
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(e);
			return;
		}
		
	}
	
	 // UTILITIES
	  
	   private static String getUserAgent(Context context) {
	      // Builds a header like "App 1.2 (Maker M1, Android 9)". When MODEL already begins with
	      // MANUFACTURER, for instance "Maker M1", it is used as is. Otherwise the manufacturer is
	      // prepended.
	      String manufacturer = Build.MANUFACTURER;
	      String model = Build.MODEL;
	      String version = Build.VERSION.RELEASE;
	      if (!model.startsWith(manufacturer)) {
	         model = manufacturer + " " + model;
	      }
	      
	      String appVersion = "";
	      String appName = "";
	      try {
	         appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	         ApplicationInfo applicationInformation = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
	         appName = context.getPackageManager().getApplicationLabel(applicationInformation).toString();
	      } catch (PackageManager.NameNotFoundException e) {
	         e.printStackTrace();
	      }
	      
	      String result = String.format("%s %s (%s, Android %s)", appName, appVersion, model, version);
	      Log.d(TAG, result);
	      return result;
	   }
	   
	/**
	 * Every line of the body gets a trailing "\n", and each &quot; becomes a double quote before
	 * the JSON is parsed. Returns "" if the body cannot be read.
	 */
	private static String readHttpResponse(BasicHttpResponse response) {
			String result = "";
			try {
				InputStream inputStream = response.getEntity().getContent();
				// The 8-character buffer only controls how the reader pulls data. Lines are still
				// read whole.
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				inputStream.close();
				result = sb.toString();
				result = result.replace("&quot;","\"");
				return result;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";
		}
	
	 /**
	  * Called after any request that returned a parsed body, ending the current run of failures.
	  */
	 private void connectionIsSuccesfull(){
	    	mConnectionExceptionTime = null;
	    }
	    
	    private void onConnectionException(){
	    	// Only the first failure of a run is stamped, so repeated failures keep the original
	    	// time until a success clears it.
	    	if(mConnectionExceptionTime == null){
	    	    mConnectionExceptionTime = Calendar.getInstance();
	    	}
	    }
	    
	    /**
	     * Returns null while requests succeed. Otherwise it returns when failures began, which
	     * callers can compare with the current time to judge how long the network has been down.
	     */
	    public Calendar getConnectionExceptionTime(){
	    	return mConnectionExceptionTime;
	    }
	
	/**
	 * For each request the wrappers call one of these once, on the caller's thread, unless a
	 * runtime exception escapes.
	 */
	public interface FTHttpRequestListener{
    	public void onSuccess(JSONObject jsonResponse);
    	public void onError(Exception ex);
    }

}
