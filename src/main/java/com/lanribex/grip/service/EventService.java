package com.lanribex.grip.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.lanribex.grip.Log;
import com.lanribex.grip.models.Event;
import com.lanribex.grip.persistence.EventsDbAdapter;

public class EventService extends Service {
	
	private final String TAG = EventService.class.getName();
	private static final int BATCH_TIME_IN_MINUTES = 2; // time after the last event to send event batch
	private int mLastStartId;

	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Clears an interrupt flag left over from an earlier onStartCommand. Otherwise the
			// sleep below would throw at once, and the sync would be skipped even if no newer
			// event came in.
			Thread.interrupted();

			Log.d(TAG, "Saving event");
			Event Event = new Event(msg.getData());

			EventsDbAdapter EventsDb = new EventsDbAdapter(EventService.this);
			EventsDb.openWritable();
			EventsDb.createOrUpdateEvent(Event);
			EventsDb.close();
			Log.d(TAG, "Event saved");

			// Only the message from the latest start id waits and syncs. Earlier events are just
			// saved, so a burst of events leads to one sync, two minutes after the last one.
			if( mLastStartId == msg.arg1 ) {
				try {
					Log.d(TAG, "Sleeping until more events arrive");
					// 1000 * 60 * 2 = 120000 ms of quiet before syncing.
					Thread.sleep(1000 * 60 * BATCH_TIME_IN_MINUTES);
					
					Log.d(TAG, "Syncing events with AM");
					Event.syncEvents(EventService.this);
				} catch(InterruptedException exception) {
					Log.d(TAG, "Thread interrupted by new event, not syncing events with AM");
				}
			} else {
				Log.d(TAG, "More events to process, not syncing events with AM");
			}

		    // Stop the service using the startId, so that we don't stop
		    // the service in the middle of handling another event
			stopSelf(msg.arg1);
		}
	}

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	@Override
	public void onCreate() {
		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the default thread.
		// Background priority so CPU-intensive work will not disturb the UI.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Service starting");

		if( intent != null && intent.hasExtra("event") ) {
			Message msg = mServiceHandler.obtainMessage();
			// The start id goes with the message so the handler can compare it with mLastStartId
			// and pass it to stopSelf.
			msg.arg1 = startId;
			msg.setData(intent.getBundleExtra("event"));

			mLastStartId = startId;

			// interrupt thread in the middle of its sleep period
			mServiceLooper.getThread().interrupt();
			mServiceHandler.sendMessage(msg);
		}

		// After a kill, sticky restarts deliver a null intent, which the null check above ignores.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Service done");
		mServiceLooper.quit();
	}


	/**
	 * Static method to handle new events, performs database operations in 
	 * background thread
	 * 
	 * @param event new event to be handled
	 */
	public static void handleEvent(Context context, Event event) {
		Intent eventServiceIntent = new Intent(context.getApplicationContext(), 
				EventService.class);
		// The event travels as a Bundle under "event", the key onStartCommand checks for.
		eventServiceIntent.putExtra("event", event.toBundle());
		context.startService(eventServiceIntent);
	}

}
