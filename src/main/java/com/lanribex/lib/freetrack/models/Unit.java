/*
 * Reports the device's current position to the server as a heartbeat and turns the reply into
 * local broadcasts. sendAliveMessage formats the Location fields into a JSON body and posts it to
 * "app/unit/alive/" through the client from FTHttpClient.getInstance. Its listener maps each
 * outcome to an Intent action, adding "error" and "code" extras on failure. Nothing is returned,
 * so callers learn the result only by receiving those broadcasts.
 */
package com.lanribex.lib.freetrack.models;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;

import com.lanribex.lib.freetrack.R;
import com.lanribex.lib.freetrack.libs.DateTimeUtils;
import com.lanribex.lib.freetrack.libs.ErrorMessageBuilder;
import com.lanribex.lib.freetrack.network.FTHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit {

	/**
	 * Returns as soon as the request is handed to the client, and the result arrives later through
	 * one of the listener callbacks. The location must be non-null, since its getters are called
	 * directly while the body is built.
	 */
	public static void sendAliveMessage(final Context context, Location location) {
        final Resources res = context.getResources();

		JSONObject postData = new JSONObject();
        try {
        	// Write timezone as UTC
        	GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

            // Pattern "0.#" keeps at most one fractional digit and drops a trailing zero, so a
            // speed of 12.34 becomes "12.3" and an altitude of 5.0 becomes "5".
            DecimalFormat decimalFormatXdigits = new DecimalFormat("0.#");
            // US symbols with '.' as the separator keep the text the same whatever the device
            // locale is, which could otherwise produce "12,3".
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.US);
            decimalFormatSymbols.setDecimalSeparator('.');
            decimalFormatXdigits.setDecimalFormatSymbols(decimalFormatSymbols);
            // Coordinates always get six decimals, so a latitude of 48.8566 is sent as
            // "48.856600".
            DecimalFormat decimalFormatXxdigits = new DecimalFormat("0.000000");
            decimalFormatXxdigits.setDecimalFormatSymbols(decimalFormatSymbols);

            postData.put("date", DateTimeUtils.ISO8601StringWithTimezoneFromDate(today));
            postData.put("lat", decimalFormatXxdigits.format(location.getLatitude()));
            postData.put("lng", decimalFormatXxdigits.format(location.getLongitude()));
            postData.put("speed", decimalFormatXdigits.format(location.getSpeed()));
            postData.put("altitude", decimalFormatXdigits.format(location.getAltitude()));
            // Accuracy and bearing are sent as JSON integers, and the cast truncates toward zero,
            // so 12.9 becomes 12.
            postData.put("accuracy", (int) location.getAccuracy());
            postData.put("course", (int) location.getBearing());
        } catch (JSONException e) {
            // If a put fails, the stack trace is printed and the request below is still sent with
            // whatever fields were added before the failure.
            e.printStackTrace();
        }

        // Request for POST 'app/unit/alive/'
        FTHttpClient client = FTHttpClient.getInstance(context);
        client.post("app/unit/alive/", postData, new FTHttpClient.FTHttpRequestListener() {

        	@Override
        	public void onSuccess(JSONObject response) {
        		// Starts with no action. In the 601 and 11003 branches it stays that way, and the
        		// finally block still sends it after the session broadcast.
        		Intent broadcast = new Intent();

        		try {
	    			// A missing "status" throws JSONException, which ends in code FA412.
	    			switch (response.getString("status")) {
	    				case "OK":
	    					broadcast = new Intent().setAction("com.lanribex.lib.freetrack.sendalivemessagesucceeded");
	    					break;

	    				case "ERROR":
	    					int errorCode = response.getInt("code");
	    					switch (errorCode) {
	    						// Session errors send only the session broadcast and no
	    						// sendalivemessagefailed intent.
	    						case 601:
	    							// Notify that the session is unknown
									context.sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.sessionunknown"));
	    							break;

	    						case 11003:
									// Notify that the session is invalid
									context.sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.sessioninvalid"));
	    							break;

	    						default:
	    							// Building error message
									String message = response.getJSONObject("messages").getString("en");
									// "messages.en" is read before this intent is built, so a
									// reply without it falls into the catch and yields FA412
									// instead of the server code. Otherwise a server code such as
									// 500 is sent as "FW500".
									broadcast = new Intent().setAction("com.lanribex.lib.freetrack.sendalivemessagefailed");
									broadcast.putExtra("error", ErrorMessageBuilder.getCustomFTErrorMessage(context, errorCode, message));
									broadcast.putExtra("code", "FW" + errorCode);
	    					}
	    					break;

	    				default:
							broadcast = new Intent().setAction("com.lanribex.lib.freetrack.sendalivemessagefailed");
							broadcast.putExtra("error", res.getString(R.string.send_alive_message_error_json_msg));
							broadcast.putExtra("code", "FA413");
	    			}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure replaces any partly built intent, so the receiver gets only
					// FA412 and the generic JSON message.
					broadcast = new Intent().setAction("com.lanribex.lib.freetrack.sendalivemessagefailed");
					broadcast.putExtra("error", res.getString(R.string.send_alive_message_error_json_msg));
					broadcast.putExtra("code", "FA412");
				} finally {
                    // Broadcast message
					context.sendBroadcast(broadcast);
				}
        	}

			@Override
			public void onError(Exception e) {
                // Building default error message
                Intent broadcast = new Intent().setAction("com.lanribex.lib.freetrack.sendalivemessagefailed");
                // ConnectTimeoutException and SocketTimeoutException are both IOException
                // subclasses, so they must be tested before the IOException branch or they would
                // be reported as FA411.
                if (e instanceof ConnectTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_connect_timeout_error_msg));
                    broadcast.putExtra("code", "FA414");
                } else if (e instanceof SocketTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_socket_timeout_error_msg));
                    broadcast.putExtra("code", "FA415");
                } else if (e instanceof IOException) {
                    broadcast.putExtra("error", res.getString(R.string.request_error_io_msg));
                    broadcast.putExtra("code", "FA411");
                } else {
                    // Any other exception shares code FA412 with reply parse failures.
                    broadcast.putExtra("error", res.getString(R.string.send_alive_message_error_json_msg));
                    broadcast.putExtra("code", "FA412");
                }

				// Broadcast error
				context.sendBroadcast(broadcast);
			}
        });
    }
}
