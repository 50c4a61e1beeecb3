/*
 * Holds the tracking thresholds in a private SharedPreferences file and refreshes them from the
 * server. getInstance keeps one Config built from the first context it receives. downloadConfig
 * fetches "app/config/" through FTHttpClient, writes each value with its setter, and reports the
 * outcome as a broadcast Intent (success, failure with "error" and "code" extras, or a session
 * action). Getters read the stored value, or fall back to a numeric string resource when no value
 * has been stored yet.
 */
package com.lanribex.lib.freetrack.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.lanribex.lib.freetrack.R;
import com.lanribex.lib.freetrack.libs.ErrorMessageBuilder;
import com.lanribex.lib.freetrack.network.FTHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {

    /**
     * Named by the config_preferences_name resource and opened with MODE_PRIVATE.
     */
    private SharedPreferences mPreferences;
    /**
     * One editor is shared by clear and all setters, and each of them commits right away.
     */
    private SharedPreferences.Editor editor;
    /**
     * Kept so the getters can read their default values from resources.
     */
    private Context mContext;

    /**
     * Created lazily with no locking. Any later context passed to getInstance is ignored.
     */
    private static Config sInstance;

    private Config (Context context)
    {
        // Retrieve preferences
        mPreferences = context.getSharedPreferences(context.getResources().getString(R.string.config_preferences_name), Context.MODE_PRIVATE);
        editor = mPreferences.edit();
        mContext = context;
    }

    public static Config getInstance (Context context)
    {
        if(sInstance == null)
        {
            sInstance = new Config(context);
        }

        return sInstance;
    }

    /**
     * Every outcome in onSuccess ends in a broadcast from the finally block, and each onError path
     * sends one failure broadcast. Receivers tell the outcomes apart by action and by the "code"
     * extra.
     */
    private static void downloadConfig(final Context context)
    {
        final Resources res = context.getResources();
        FTHttpClient client = FTHttpClient.getInstance(context);
        client.get("app/config/", null, new FTHttpClient.FTHttpRequestListener()
        {
            @Override
            public void onSuccess(JSONObject response)
            {
                Intent intent = new Intent();
                try {

                    // A missing "status" key throws a JSONException and is reported as FA212.
                    String status = response.getString("status");

                    switch(status)
                    {
                        case "OK":
                            // All ten values are read before any setter runs. A missing or
                            // non-integer key throws first, so stored preferences are never left
                            // half-updated from one response.
                            JSONObject config = response.getJSONObject("config");

                            final int distanceBetweenEvents = config.getInt("distance_between_events");
                            final int directionChangeAngle = config.getInt("direction_change_angle");
                            final int directionChangeTimeWindow = config.getInt("direction_change_time_window");
                            final int speedlimit = config.getInt("speedlimit");
                            final int movingCheckTimeWindow = config.getInt("moving_check_time_window");
                            final int movingCheckDistance = config.getInt("moving_check_distance");
                            final int aliveMessageInterval = config.getInt("alive_message_interval");

                            final int brakingLimit = config.getInt("braking_limit");
                            final int accelerationLimit = config.getInt("acceleration_limit");
                            final int invalidFixInterval = config.getInt("invalid_fix_interval");

                            // Store config in preferences
                            Config.getInstance(context).setDistanceBetweenEvents(distanceBetweenEvents);
                            Config.getInstance(context).setDirectionChangeAngle(directionChangeAngle);
                            Config.getInstance(context).setDirectionChangeTimeWindow(directionChangeTimeWindow);
                            Config.getInstance(context).setSpeedLimit(speedlimit);
                            Config.getInstance(context).setMovingCheckTimeWindow(movingCheckTimeWindow);
                            Config.getInstance(context).setMovingCheckDistance(movingCheckDistance);
                            Config.getInstance(context).setAliveMessageInterval(aliveMessageInterval);
                            Config.getInstance(context).setBrakingLimit (brakingLimit);
                            Config.getInstance(context).setAccelerationLimit(accelerationLimit);
                            Config.getInstance(context).setInvalidFixInterval(invalidFixInterval);
                            intent = new Intent().setAction("com.lanribex.lib.freetrack.configdownloadsucceeded");
                            break;
                        // A missing "code" or, in the default branch, a missing "messages" or "en"
                        // key goes to the catch block as FA212.
                        case "ERROR":
                            int code = response.getInt("code");
                            switch(code)
                            {
                                case 601:
                                    {
                                        // The session broadcast is sent here, but intent stays the
                                        // bare Intent created above, so the finally block also
                                        // broadcasts an Intent with no action.
                                        context.sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.sessionunknown"));
                                    };
                                    break;
                                case 11003:
                                {
                                    context.sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.sessioninvalid"));
                                };
                                break;
                                default:
                                    JSONObject messages = response.getJSONObject("messages");
                                    String msgEn = messages.getString("en");
                                    intent = new Intent().setAction("com.lanribex.lib.freetrack.configdownloadfailed");
                                    // The English server text is the fallback for codes that
                                    // ErrorMessageBuilder does not map.
                                    intent.putExtra("error", ErrorMessageBuilder.getCustomFTErrorMessage(context, code, msgEn));
                                    // The "FW" prefix marks server-side codes. For example, code
                                    // 12003 becomes "FW12003".
                                    intent.putExtra("code", "FW" + code);
                            }

                            break;
                        default:
                            // Any status other than "OK" or "ERROR" is reported as FA213.
                            intent = new Intent().setAction("com.lanribex.lib.freetrack.configdownloadfailed");
                            intent.putExtra("error", res.getString(R.string.config_sync_error_json_msg));
                            intent.putExtra("code", "FA213");
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    intent = new Intent().setAction("com.lanribex.lib.freetrack.configdownloadfailed");
                    intent.putExtra("error", res.getString(R.string.config_sync_error_json_msg));
                    intent.putExtra("code", "FA212");
                } finally
                {
                    context.sendBroadcast(intent);
                }
            }

            @Override
            public void onError(Exception e)
            {
                Intent intent = new Intent();
                // ConnectTimeoutException and SocketTimeoutException are both IOExceptions, so
                // they must be tested before the IOException branch or they would be reported as
                // FA211.
                if(e instanceof ConnectTimeoutException)
                {
                    intent = new Intent().setAction("com.lanribex.lib.freetrack.configdownloadfailed");
                    intent.putExtra("error", res.getString(R.string.request_connect_timeout_error_msg));
                    intent.putExtra("code", "FA214");
                }else if(e instanceof SocketTimeoutException)
                {
                    intent = new Intent().setAction("com.lanribex.lib.freetrack.configdownloadfailed");
                    intent.putExtra("error", res.getString(R.string.request_socket_timeout_error_msg));
                    intent.putExtra("code", "FA215");
                }else if(e instanceof IOException)
                {
                    intent = new Intent().setAction("com.lanribex.lib.freetrack.configdownloadfailed");
                    intent.putExtra("error", res.getString(R.string.request_error_io_msg));
                    intent.putExtra("code", "FA211");
                }else
                {
                    // Errors that are not I/O errors reuse the JSON error message and the FA212
                    // code.
                    intent = new Intent().setAction("com.lanribex.lib.freetrack.configdownloadfailed");
                    intent.putExtra("error", res.getString(R.string.config_sync_error_json_msg));
                    intent.putExtra("code", "FA212");
                }
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Runs downloadConfig from doInBackground, so the HTTP call is started off the main thread.
     * The task returns nothing, and results arrive only as broadcasts.
     */
    public static class DownloadConfigTask extends AsyncTask<Object, Object, Object> {
        private Context mContext;

        public DownloadConfigTask(Context context)
        {
            this.mContext = context;
        }

        @Override
        protected Object doInBackground(Object... args) {
            downloadConfig(mContext);
            return null;
        }

    }

    /**
     * Removes every key, so each getter returns its resource default until the next successful
     * download.
     */
    public void clear()
    {
        editor.clear();
        editor.commit();
    }

    // Setters
    public void setDistanceBetweenEvents(int distanceBetweenEvents)
    {
        editor.putInt("distance_between_events", distanceBetweenEvents);
        editor.commit();
    }

    public void setDirectionChangeAngle(int directionChangeAngle)
    {
        editor.putInt("direction_change_angle", directionChangeAngle);
        editor.commit();
    }

    public void setDirectionChangeTimeWindow(int timeWindow)
    {
        editor.putInt("direction_change_time_window", timeWindow);
        editor.commit();
    }

    public void setSpeedLimit(int speedlimit)
    {
        editor.putInt("speedlimit", speedlimit);
        editor.commit();
    }

    public void setMovingCheckTimeWindow(int movingCheckTimeWindow)
    {
        editor.putInt("moving_check_time_window", movingCheckTimeWindow);
        editor.commit();
    }

    public void setMovingCheckDistance(int movingCheckDistance)
    {
        editor.putInt("moving_check_distance", movingCheckDistance);
        editor.commit();
    }

    public void setAliveMessageInterval(int aliveMessageInterval)
    {
        editor.putInt("alive_message_interval", aliveMessageInterval);
        editor.commit();
    }

    public void setBrakingLimit(int brakingLimit)
    {
        editor.putInt("braking_limit", brakingLimit);
        editor.commit();
    }

    public void setAccelerationLimit(int accelerationLimit)
    {
        editor.putInt("acceleration_limit", accelerationLimit);
        editor.commit();
    }

    public void setInvalidFixInterval(int invalidFixInterval)
    {
        editor.putInt("invalid_fix_interval", invalidFixInterval);
        editor.commit();
    }

    // Getters
    public int getDistanceBetweenEvents()
    {
        // Integer.valueOf on the resource string throws NumberFormatException if the resource is
        // not a plain integer. The same applies to every getter below.
        return mPreferences.getInt("distance_between_events", Integer.valueOf(mContext.getResources().getString(R.string.distance_between_events_m)));
    }

    public int getDirectionChangeAngle()
    {
        return mPreferences.getInt("direction_change_angle", Integer.valueOf(mContext.getResources().getString(R.string.direction_change_angle_deg)));
    }

    public int getDirectionChangeTimeWindow()
    {
        return mPreferences.getInt("direction_change_time_window", Integer.valueOf(mContext.getResources().getString(R.string.direction_change_time_window_s)));
    }

    public int getSpeedLimit()
    {
        return mPreferences.getInt("speedlimit", Integer.valueOf(mContext.getResources().getString(R.string.speedlimit_kmh)));
    }

    public int getMovingCheckTimeWindow()
    {
        return mPreferences.getInt("moving_check_time_window", Integer.valueOf(mContext.getResources().getString(R.string.moving_check_time_window)));
    }

    public int getMovingCheckDistance()
    {
        return mPreferences.getInt("moving_check_distance", Integer.valueOf(mContext.getResources().getString(R.string.moving_check_distance_m)));
    }

    public int getAliveMessageInterval()
    {
        return mPreferences.getInt("alive_message_interval", Integer.valueOf(mContext.getResources().getString(R.string.alive_message_interval_s)));
    }

    public int getBrakingLimit ()
    {
        return mPreferences.getInt("braking_limit", Integer.valueOf(mContext.getResources().getString(R.string.harsh_braking_limit_kmh_s)));
    }

    public int getAccelerationLimit ()
    {
        return mPreferences.getInt("acceleration_limit", Integer.valueOf(mContext.getResources().getString(R.string.acceleration_limit_kmh_s)));
    }

    public int getInvalidFixInterval ()
    {
        return mPreferences.getInt("invalid_fix_interval", Integer.valueOf(mContext.getResources().getString(R.string.invalid_fix_interval_s)));
    }
}
