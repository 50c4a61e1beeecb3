/*
 * Decodes a Base64 string holding a PNG signature into a Bitmap on a background thread and hands
 * the bitmap to the host activity. newInstance stores the string, and onCreate, which runs once
 * per retained instance, starts the task. Each main-thread step reports through the weak callbacks
 * reference that onAttach sets and onDetach clears. Unlike the work in the other task fragments,
 * decoding needs no activity, so it runs even while the fragment is detached.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class LoadSignatureTaskFragment extends Fragment {

    private String base64Png;
    private LoadSignatureTask loadSignatureTask;

    public interface LoadSignatureTaskCallbacks{

        void onPreExecuteLoadSignatureTask();
        void onPostExecuteLoadSignatureTask(Bitmap signature);
        void onCancelledLoadSignatureTask();

    }

    /**
     * Empty until a matching activity attaches. Until then, get() returns null and each notice is
     * skipped.
     */
    private WeakReference<LoadSignatureTaskCallbacks> taskCallbacksReference = new WeakReference<>(null);

    public static LoadSignatureTaskFragment newInstance(String base64Png) {

        LoadSignatureTaskFragment taskFragment = new LoadSignatureTaskFragment();
        taskFragment.setBase64Png(base64Png);

        return taskFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof LoadSignatureTaskCallbacks)
        {
            taskCallbacksReference = new WeakReference<LoadSignatureTaskCallbacks>((LoadSignatureTaskCallbacks) activity);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        loadSignatureTask = new LoadSignatureTask();
        loadSignatureTask.execute();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        taskCallbacksReference.clear();
    }

    private class LoadSignatureTask extends AsyncTask<Object, Object, Object> {

        /**
         * Null when base64Png is null. BitmapFactory also returns null for bytes it cannot decode,
         * so callers must handle a null signature.
         */
        private Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            LoadSignatureTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onPreExecuteLoadSignatureTask();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {

            if (base64Png != null){
                // Turns the string into raw image bytes, which the next line decodes in full,
                // starting at offset 0.
                byte[] signatureBytes = Base64.decode(base64Png, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(signatureBytes, 0, signatureBytes.length);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            LoadSignatureTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                taskCallbacks.onCancelledLoadSignatureTask();
            }
        }

        @Override
        protected void onPostExecute(Object o) {

            LoadSignatureTaskCallbacks taskCallbacks = taskCallbacksReference.get();

            if (taskCallbacks != null){
                // The result is passed as it is, null included, to whichever activity is attached
                // at this moment.
                taskCallbacks.onPostExecuteLoadSignatureTask(bitmap);
            }
        }
    }

    public void setBase64Png(String base64Png) {
        this.base64Png = base64Png;
    }
}
