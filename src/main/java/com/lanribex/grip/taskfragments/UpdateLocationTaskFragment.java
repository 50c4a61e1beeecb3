/*
 * Sends a location's details, together with an email, to LocationManager on a background thread
 * from a headless fragment that is retained across configuration changes. newInstance fills the
 * email and location fields, and onCreate starts the task once. The task unpacks the location into
 * separate arguments for LocationManager.updateLocation. Progress reaches the attached activity
 * only through a weak reference that onAttach sets and onDetach clears. The activity is told that
 * the work started, was cancelled or finished, but receives no result.
 */
package com.lanribex.grip.taskfragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.data.LocationManager;
import com.lanribex.grip.domain.TBLocation;

import java.lang.ref.WeakReference;

public class UpdateLocationTaskFragment extends Fragment {
    private WeakReference<UpdateLocationTaskCallbacks> taskCallbacksReference;
    /**
     * This stores the task created in onCreate and is not read back in this class.
     */
    private UpdateLocationTask updateLocationTask;
    /**
     * The task reads these fields on its background thread, so any change made after onCreate may
     * or may not be seen by the update.
     */
    private String email;
    private TBLocation location;
    
    public interface UpdateLocationTaskCallbacks {
        void onPreExecuteUpdateLocationTask();
        void onCancelledUpdateLocationTask();
        void onPostExecuteUpdateLocationTask();
    }
    
    /**
     * Both values are set on the new instance before it is added and started. Because they are
     * plain fields, a recreated instance starts with them null.
     */
    public static UpdateLocationTaskFragment newInstance(String email, TBLocation location) {
        UpdateLocationTaskFragment f = new UpdateLocationTaskFragment();
        f.setEmail(email);
        f.setLocation(location);
        return f;
    }
    
    /**
     * The reference begins empty so that the task can call get() before any activity is bound.
     */
    public UpdateLocationTaskFragment() {
        this.taskCallbacksReference = new WeakReference<>(null);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // An activity that does not implement the callback interface gets no notices, and the
        // reference keeps its previous content.
        if (activity instanceof UpdateLocationTaskCallbacks) {
            this.taskCallbacksReference = new WeakReference<>((UpdateLocationTaskCallbacks) activity);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With the instance retained, the task and its inputs survive rotation, and onCreate does
        // not run a second update.
        setRetainInstance(true);
        
        // Create and execute task
        updateLocationTask = new UpdateLocationTask();
        updateLocationTask.execute();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        
        // Clearing stops notices from reaching an activity that is being torn down; they resume
        // only after a new callback-implementing activity attaches.
        taskCallbacksReference.clear();
    }
    
    /**
     * Unlike the sibling task fragments, these setters are public, but the values still only
     * matter if they are set before onCreate starts the task.
     */
    public void setEmail(String email) {
        this.email = email;
    }
    
    public void setLocation(TBLocation location) {
        this.location = location;
    }
    
    private class UpdateLocationTask extends AsyncTask<Object, Object, Object> {
        
        @Override
        protected void onPreExecute() {
            UpdateLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onPreExecuteUpdateLocationTask();
        }
        
        @Override
        protected Object doInBackground(Object... args) {
            final FragmentActivity activity = getActivity();
            
            // location is unset when the system recreates this fragment without newInstance, so
            // the update is skipped in that case.
            if (activity != null && location != null) {
                // The location is passed as separate fields, in this order, with the email last.
                LocationManager.updateLocation(activity,
                                               location.getLocationId(), location.getName(),
                                               location.getStreet(), location.getHouseNr(),
                                               location.getCity(), location.getCountry(), location.getCountryCode(),
                                               location.getLatitude(), location.getLongitude(), location.getPostalCode(),
                                               location.getDescription(), email);
            }
            
            return null;
        }
        
        @Override
        protected void onCancelled() {
            UpdateLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onCancelledUpdateLocationTask();
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // Completion is reported even when the update was skipped because the activity or
            // location was missing.
            UpdateLocationTaskCallbacks taskCallbacks = taskCallbacksReference.get();
            if (taskCallbacks != null)
                taskCallbacks.onPostExecuteUpdateLocationTask();
        }
    }
}
