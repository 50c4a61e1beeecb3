/*
 * Receives push messages and acts on their "type" data field. A weighing message passes a
 * duplicate filter and then becomes either a local broadcast or a background download. A
 * version-check reset clears the stored check timestamp, and a waybill finished or created message
 * starts a waybill check. State shared with the rest of the app goes through the PreferencesHelper
 * singleton, which also stores the push token that onNewToken receives.
 */
package com.lanribex.grip;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.User;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.DownloadWeighingService;
import com.lanribex.grip.service.WaybillService;

import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Service for handling Firebase cloud messages.
 */
public class FirebaseService extends FirebaseMessagingService {

    private static final String MESSAGE_TYPE = "type";
    private static final String MESSAGE_TYPE_WEIGHING = "message_weighing";
    private static final String MESSAGE_WEIGHING_SERIAL = "wgh_serial";
    private static final String MESSAGE_WAYBILL_SERIAL = "bgb_serial";
    private static final String RESET_VERSION_CHECK = "reset_version_check";
    private static final String MESSAGE_TYPE_WAYBILL_FINISHED = "waybill_finished";
    private static final String MESSAGE_TYPE_WAYBILL_CREATED = "waybill_created";
    private static final String ACTION_WEIGHING_RECEIVED = "com.lanribex.grip.weighingreceived";
    private static final String WEIGHING_SERIAL = "weighing_serial";
    private static final String BGB_SERIAL = "bgb_serial";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with no type key, or with a type none of the branches below match, is dropped
        // without any action.
        Map<String, String> data = remoteMessage.getData();

        if (MESSAGE_TYPE_WEIGHING.equals(data.get(MESSAGE_TYPE))) {
            String serial = data.get(MESSAGE_WEIGHING_SERIAL);
            String waybillSerial = data.get(MESSAGE_WAYBILL_SERIAL);

            if (!TextUtils.isEmpty(waybillSerial) && !TextUtils.isEmpty(
                    serial)) {
                Log.i("", "Push weighing received: weighing serial: " + serial + " waybill serial" + waybillSerial);

                GregorianCalendar calendar = new GregorianCalendar();
            // The push is skipped when its weighing serial equals the last stored mutation serial
            // and that mutation is under 15 seconds old; a stored time 10,000 ms before now is
            // ignored, while one 20,000 ms before is handled.
            if ((PreferencesHelper.getInstance().getLastMutationSerial().equals(serial)
                    && calendar.getTimeInMillis() - PreferencesHelper.getInstance()
                    .getLastWeighingMutationTimeInMillis() < 15000)) {
                Log.i("", "Ignore weighing/mutation push");

            } else {
                handleWeighing(serial, waybillSerial);
            }
            } else {
                Log.i("", "Push weighing received with empty data!");
            }
        } else if (RESET_VERSION_CHECK.equals(data.get(MESSAGE_TYPE))) {
            // Zero puts the stored last version check at the epoch, the oldest time the field can
            // hold.
            PreferencesHelper.getInstance().setLastVersionCheckTimestamp(0);
        } else if (MESSAGE_TYPE_WAYBILL_FINISHED.equals(data.get(MESSAGE_TYPE))
                || MESSAGE_TYPE_WAYBILL_CREATED.equals(data.get(MESSAGE_TYPE))) {
            WaybillService.executeWaybillCheck(getApplicationContext());
        }
    }

    private void handleWeighing(String serial, String waybillSerial) {
        Intent intent = new Intent();
        intent.setAction(ACTION_WEIGHING_RECEIVED);
        intent.putExtra(WEIGHING_SERIAL, serial);
        intent.putExtra(BGB_SERIAL, waybillSerial);

        // broadcast only for a new weighing on the active trip's waybill, otherwise download it in the background
        Trip trip = Trip.getActiveTrip(getApplicationContext());
        if (trip == null || !waybillSerial.equals(trip.getWaybill().getSerial())) {
            downloadWeighingInBackground(serial, waybillSerial);
        } else {
            // A weighing that already exists in trip history is downloaded again rather than
            // broadcast; onMessageReceived has already checked that serial is non-empty, so the
            // null check never fires on that path.
            if (serial != null && TripHistoryManager.doesWeighingExist(this, serial, waybillSerial)) {
                downloadWeighingInBackground(serial, waybillSerial);
            } else {
                sendBroadcast(intent);
            }
        }
    }

    private void downloadWeighingInBackground(String serial, String waybillSerial) {
        DownloadWeighingService.downloadWeighing(getApplicationContext(), waybillSerial, serial);
    }

    @Override
    public void onNewToken(String token) {
        PreferencesHelper.getInstance().setPushRegistrationId(token);
        // The session is updated only when an access token is stored, so a token that arrives
        // before login is only saved.
        if (!TextUtils.isEmpty(PreferencesHelper.getInstance().getAccessToken())) {
            User.updateSession(getApplicationContext(), null);
        }
    }
}
