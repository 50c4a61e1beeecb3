/*
 * Uploads every unsynced note in the background each time the service is started, and stops the
 * service once the upload pass for the newest start has finished. Each start gets its own
 * SyncNoteTask carrying that start id, and bound clients reach the service instance through
 * NoteBinder.
 */
package com.lanribex.grip.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.lanribex.grip.data.NoteManager;
import com.lanribex.grip.domain.Note;

public class NoteService extends Service {

    private IBinder localBinder;

    /**
     * Upload pass for one start. Plain execute() queues tasks on AsyncTask's shared serial
     * executor, so passes from repeated starts run one after another, not at the same time.
     */
    private class SyncNoteTask extends AsyncTask<Object, Object, Object> {

        private final int startId;

        SyncNoteTask(int startId) {
            this.startId = startId;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            for (Note note : NoteManager.getAllUnsyncedNotes(NoteService.this)) {
                NoteManager.sendNote(NoteService.this, note);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread after the loop. The service only stops once the pass for the
            // most recent start has finished.
            NoteService.this.stopSelf(startId);
        }
    }

    public class NoteBinder extends Binder {

        public NoteService getLocationServiceInstance() {
            return NoteService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per service instance, so every bind returns the same binder.
        localBinder = new NoteBinder();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        new SyncNoteTask(startId).execute();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
