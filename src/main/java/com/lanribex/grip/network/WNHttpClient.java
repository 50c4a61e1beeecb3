/*
 * Provides the app's single WN API client, built lazily with 60-second connect and read timeouts
 * and a thread-safe connection manager. It passes a base URL string resource and the app's user
 * agent to its superclass. It also defines how a server-reported invalid session is handled: stop
 * syncing, close screens, log out and reopen the launcher.
 */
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

public class WNHttpClient extends GripV2HttpClient {

	private static WNHttpClient sInstance;
	private Context mContext;

	private WNHttpClient(ClientConnectionManager connMgr, HttpParams params, Context context) {
		super(connMgr, params, context.getResources().getString(R.string.WN_API2_BASE_URL), Grip.getUserAgent(context));
		// Stores the application context so that the static singleton never holds on to a
		// short-lived Activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; the context from later
	 * calls is ignored.
	 */
	public static synchronized WNHttpClient getInstance(Context context) {
		if (sInstance == null) {
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", GripSSLSocketFactory.getSocketFactory(), 443));

			// A thread-safe manager lets this one shared instance serve requests from several
			// threads at once.
			ClientConnectionManager clientConnMgr = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

			sInstance = new WNHttpClient(clientConnMgr, httpParams, context);
		}
		return sInstance;
	}

	@Override
	protected void invalidSession() {
		Intent intentStopService = new Intent(mContext, SyncService.class);
		mContext.stopService(intentStopService);
		mContext.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishactivity"));
		mContext.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishhomeactivity"));

		UserManager.logout(mContext);

		Intent intent = new Intent(mContext,ActivityLauncher.class);
		// NEW_TASK is required because the activity is started from the application context, not
		// from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("intent_key_session_invalidated",true);
		mContext.startActivity(intent);
	}

	@Override
	protected boolean isErrorCodeForInvalidSession(int errorCode) {
		// Only server error code 5 counts as an invalid session.
		return (errorCode == 5);
	}
}
