/*
 * Runs a weighing download in the background: downloadWeighing packs both serials into intent
 * extras and enqueues the work under a fixed job ID, and onHandleWork reads them back and passes
 * them to WeighingManager.
 */
package com.lanribex.grip.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.lanribex.grip.Log;
import com.lanribex.grip.data.WeighingManager;

public class DownloadWeighingService extends JobIntentService {

	/**
	 * JobIntentService requires the same job ID for all work enqueued to one service class, so
	 * every call reuses this constant.
	 */
	static final int JOB_ID = 1001;


	public static void downloadWeighing(Context context, String weighbillSerial, String weighingSerial) {
		Intent work = new Intent(context, WaybillService.class);
		work.putExtra("weighbill_serial", weighbillSerial);
		work.putExtra("weighing_serial", weighingSerial);
		enqueueWork(context, DownloadWeighingService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		String weighbillSerial = intent.getStringExtra("weighbill_serial");
		String weighingSerial = intent.getStringExtra("weighing_serial");
		Log.i("", "Downloading weighing in background");
		WeighingManager.downloadWeighing(this, weighingSerial, weighbillSerial, false);
		stopSelf(JOB_ID);
	}
}
