package com.lanribex.grip.network;

import android.content.Context;
import android.content.Intent;

import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.data.UserManager;
import com.lanribex.grip.service.SyncService;
import com.lanribex.grip.ui.ActivityLauncher;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Client for the API whose base URL is R.string.AM_API2_BASE_URL. Server error codes 3 and 18 end
 * the session and send the user back to the launcher.
 */
public class AMv2HttpClient extends GripV2HttpClient {

	/**
	 * Instance of this singleton
	 */
	private static AMv2HttpClient sInstance;
	
	/**
	 * Context used to send broadcasts and start new activities
	 */
	private Context mContext;	
	
	/**
	 * Gets an instance of the AMv2HttpClient. The first caller must pass a valid Context object
	 * @param context
	 * @return The AMv2HttpClient singleton
	 */
	public static synchronized AMv2HttpClient getInstance(Context context) {

		// Only the first call builds the client. Later calls get the same instance, and the
		// context they pass is ignored.
		if (sInstance == null) {
			// Create http params
			HttpParams params = new BasicHttpParams();
			// Connect and read timeouts are both 60000 ms (60 s). POSTs replace these with 30 s
			// values on each request.
			HttpConnectionParams.setConnectionTimeout(params, 60000);
			HttpConnectionParams.setSoTimeout(params, 60000);

			// Register http and https schemes
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", GripSSLSocketFactory.getSocketFactory(), 443));
            // One client is shared by every caller, so it needs a connection manager that serves
            // several threads at once.
            ClientConnectionManager ccm = new  ThreadSafeClientConnManager(params, registry);
            
            // Create instance
			sInstance = new AMv2HttpClient(ccm, params, context);
		}
		return sInstance;
	}
	
	/**
	 * Private constructor initializes the DefaultHttpClient
	 * @param ccm
	 * @param params
	 * @param context
	 */
	private AMv2HttpClient(ClientConnectionManager ccm, HttpParams params, Context context) {
		super(ccm, params, context.getResources().getString(R.string.AM_API2_BASE_URL), Grip.getUserAgent(context));

		// The application context is kept rather than the caller's, so the singleton does not keep
		// an Activity alive.
		mContext = context.getApplicationContext();
	}
	
	/**
	 * Invoked when the server reports an invalid session
	 * This typically happens when passing an expired accesstoken
	 */
	@Override
	protected void invalidSession() {
		// Stop sync service
		Intent syncServiceIntent = new Intent(mContext, SyncService.class);
		// Sync is stopped before the user data is cleared below.
		mContext.stopService(syncServiceIntent);
		
		// Close open activities
		mContext.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishactivity"));
		mContext.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishhomeactivity"));

		// Clear userdata
		UserManager.logout(mContext);

		// Open main activity
		Intent startGripIntent = new Intent(mContext, ActivityLauncher.class);
		// mContext is an application context, not an Activity, so starting an activity from it
		// needs a new task.
		startGripIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Adds Intent.FLAG_ACTIVITY_NEW_TASK = 268435456 or 0x10000000
		// Lets ActivityLauncher tell this restart apart from a normal launch.
		startGripIntent.putExtra("intent_key_session_invalidated", true);
		mContext.startActivity(startGripIntent);
	}
	
	/**
	 * Checks if the error code received from the server indicates an invalid
	 * session and thus an invalid accesstoken.	 
	 */
	@Override
	protected boolean isErrorCodeForInvalidSession(int errorCode) {
		// Any other server error code leaves the session in place.
		return (errorCode == 3) || (errorCode == 18);
	}
}
