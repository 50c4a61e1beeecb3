/*
 * Shows the slide menu as a pinned-section list and drives the sync row's spinning icon, progress
 * bar and subtitle from app-wide broadcasts. onCreate builds the rotation and registers seven
 * receivers that stay live until onDestroy. Progress broadcasts add to a running total mirrored in
 * PreferencesHelper, failure broadcasts mark which parts failed, and the finish broadcast stops
 * the animation, rebuilds the adapter and may show a dialog listing the failed parts. Clicks are
 * handled by SlideMenuClickHandler, which calls back into the show and start methods here.
 */
package com.lanribex.grip.slidemenu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanribex.grip.R;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.ui.base.SlideMenuBaseActivity;
import com.lanribex.lib.layout.LayoutUtils;
import com.lanribex.lib.layout.view.PinnedSectionListView;
import com.lanribex.lib.layout.view.ProgressView;
import com.lanribex.library.DateTimeUtils;

public class SlideMenuFragment extends Fragment implements
    SlideMenuClickHandler.SlideMenuClickListener, SlideMenuAdapter.SlideMenuAdapterListener {
		
	/**
	 * Holds the most recent dialog shown from here, so onDestroy can dismiss it if it is still
	 * showing.
	 */
	private AlertDialog 	alertDialog;
	private ProgressView 	pvSyncProgress;
	private PinnedSectionListView lvItems;
	private SlideMenuAdapter	adapter;
	private TextView 		tvSyncSubtitle;
	private TextView 		tvSyncTitle;
	private ImageView 		ivSync;
	private RotateAnimation	syncAnimation;
	private LinearLayout	menuHeader;
	private ProgressDialog 	progressDialog;
	/**
	 * Set true by startSyncAnimation even when the sync row's views cannot be found, and saved
	 * across recreation so the animation can resume.
	 */
	private boolean			syncAnimating;

	/**
	 * Reset to true by onSyncStarted, cleared by the matching failure receiver, and read when the
	 * finish broadcast arrives to list the parts that failed.
	 */
	private boolean			mTemplateSyncSucceeded;
	private boolean			mTruckSyncSucceeded;
	private boolean			mTrailerSyncSucceeded;
	private boolean			mLocationSyncSucceeded;
	private boolean			mPartialSyncFail;
	
	/**
	 * Running sum of progress increments; it is mirrored to PreferencesHelper and truncated to int
	 * for the progress view.
	 */
	private double 						progress;
	private BroadcastReceiver 			updateProgressReceiver;
	
	private BroadcastReceiver 			templateSyncFailedReceiver;
	private BroadcastReceiver 			truckSyncFailedReceiver;
	private BroadcastReceiver 			trailerSyncFailedReceiver;
	private BroadcastReceiver 			locationSyncFailedReceiver;
	
	private BroadcastReceiver 			dataSyncFinishedReceiver;
	private BroadcastReceiver 			updateSlidemenuReceiver;
	
	/**
	 * Captured just before the adapter is rebuilt and restored just after, so the list keeps its
	 * scroll position; it is also kept in the saved state bundle.
	 */
	private Parcelable listState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
        // One full turn about the view's centre every 2000 ms, at linear speed, repeating until
        // cancelled.
        syncAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        syncAnimation.setDuration(2000);
        syncAnimation.setInterpolator(this.getActivity(), android.R.anim.linear_interpolator);
        syncAnimation.setRepeatCount(Animation.INFINITE);
        
        // Receivers are registered here rather than with the view, so broadcasts are handled for
        // the whole fragment lifetime; onDestroy unregisters each of them.
        setupReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.slidemenu, null);

		lvItems = (PinnedSectionListView) v.findViewById(R.id.slidemenu_lvItems);
		adapter = new SlideMenuAdapter(this.getActivity(), R.layout.row_slidemenu, SlideMenuManager.prepareSlideMenu(this
				.getActivity()));
		lvItems.setAdapter(adapter);
		lvItems.setOnItemClickListener(new SlideMenuClickHandler(this.getActivity(), this));
		adapter.setListener(this);
		
		menuHeader = ((LinearLayout) v.findViewById(R.id.slidemenu_menuheader));
		// After the first layout pass, sets the header height to the shared row height and then
		// removes the listener, so the resize happens only once. Before API 16 only the older
		// remove method exists.
		menuHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewGroup.LayoutParams params = menuHeader.getLayoutParams();
				params.height = LayoutUtils.getRowHeight(getActivity());
				menuHeader.setLayoutParams(params);

				if (Build.VERSION.SDK_INT >= 16) {
					menuHeader.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					menuHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		
		// On recreation, restores the flag, the progress and the list state.
		if (savedInstanceState != null) {
			syncAnimating = savedInstanceState.getBoolean("syncAnimating", false);
			progress = savedInstanceState.getDouble("progress", 0.0);
			listState = savedInstanceState.getParcelable("listState");
			if (PreferencesHelper.getInstance().isSyncing() && syncAnimating) {
				// List rows do not exist until the list has been laid out, so getSyncView would
				// return null now; posting defers the restart until after layout, and the
				// condition is checked again because the sync may end first.
				this.lvItems.post(new Runnable() {
					@Override
					public void run() {
						if (PreferencesHelper.getInstance().isSyncing() && syncAnimating) {
							startSyncAnimation(PreferencesHelper.getInstance().getSyncProgress());
						}
					}
				});
			}
		}

		return v;
	}
	
    @Override
	public void onResume() {
		super.onResume();
		
		this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// Restarts the animation from the stored progress when a sync is running but no animation
		// is active here.
		if (PreferencesHelper.getInstance().isSyncing() && !syncAnimating) {
			startSyncAnimation(PreferencesHelper.getInstance().getSyncProgress());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("syncAnimating", syncAnimating);
		outState.putDouble("progress", progress);
		outState.putParcelable("listState", listState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Each unregister pairs with a registration made in setupReceiver.
		this.getActivity().unregisterReceiver(dataSyncFinishedReceiver);
		this.getActivity().unregisterReceiver(updateProgressReceiver);
		this.getActivity().unregisterReceiver(updateSlidemenuReceiver);
		
		this.getActivity().unregisterReceiver(templateSyncFailedReceiver);
		this.getActivity().unregisterReceiver(trailerSyncFailedReceiver);
		this.getActivity().unregisterReceiver(truckSyncFailedReceiver);
		this.getActivity().unregisterReceiver(locationSyncFailedReceiver);
		
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void showUserInfo(AlertDialog dialog) {
		// Each show method stores its dialog before showing it, replacing any earlier reference,
		// so onDestroy can dismiss it.
		alertDialog = dialog;
		alertDialog.show();
	}

	@Override
	public void showTemplatesDisabledDialog(AlertDialog dialog) {
		alertDialog = dialog;
		alertDialog.show();

	}

	@Override
	public void showInfoDialog(AlertDialog dialog) {
		alertDialog = dialog;
		alertDialog.show();
	}

	@Override
	public void showSlidemenuOptionDisabledPopup(AlertDialog dialog) {
		alertDialog = dialog;
		alertDialog.show();
	}

	@Override
	public void showLogoutDialog(AlertDialog dialog) {
		alertDialog = dialog;
		alertDialog.show();
	}

	@Override
	public void showSwitchUserDialog(AlertDialog dialog) {
		alertDialog = dialog;
		alertDialog.show();
	}

	@Override
	public void startUnregisterDriverTask() {
		FragmentActivity activity = this.getActivity();
		// Forwards the task only when the host is a SlideMenuBaseActivity; otherwise the call does
		// nothing.
		if (activity != null && activity instanceof SlideMenuBaseActivity) {
			SlideMenuBaseActivity baseActivity = (SlideMenuBaseActivity) activity;
			baseActivity.startUnregisterDriverTask();
		}
	}

	@Override
	public void startUnregisterSessionTask() {
		FragmentActivity activity = this.getActivity();
		if (activity != null && activity instanceof SlideMenuBaseActivity) {
			SlideMenuBaseActivity baseActivity = (SlideMenuBaseActivity) activity;
			baseActivity.startUnregisterTask();
		}
	}

	/**
	 * Toggles the host activity's menu.
	 */
	@Override
	public void hideSlidemenu() {
		((SlideMenuBaseActivity) getActivity()).toggle();
	}

	@Override
	public void showLinkedTruckDialog(AlertDialog dialog) {
		alertDialog = dialog;
		alertDialog.show();
	}

	@Override
	public void onSyncStarted() {
		// Every part starts as succeeded; failure receivers clear individual flags while the sync
		// runs.
		mTemplateSyncSucceeded = true;
		mTruckSyncSucceeded = true;
		mTrailerSyncSucceeded = true;
		mLocationSyncSucceeded = true;
		mPartialSyncFail = false;
		
		startSyncAnimation(0.0);
	}
	
	@Override
	public void onSyncViewRequested() {
		// Same deferred restart as on recreation, run after the list has laid out its rows.
		if (PreferencesHelper.getInstance().isSyncing() && syncAnimating) {
			this.lvItems.post(new Runnable() {
				@Override
				public void run() {
					if (PreferencesHelper.getInstance().isSyncing() && syncAnimating) {
						startSyncAnimation(PreferencesHelper.getInstance().getSyncProgress());
					}
				}
			});
		}
	}
	
    /**
     * Looks up the sync row's views once and caches them, then shows the progress bar in place of
     * the subtitle and restarts the spin. If the sync row is not on screen, it returns early,
     * leaving syncAnimating true but not recording the progress.
     */
    private void startSyncAnimation(double progress) {
    	
    	syncAnimating = true;
    	
    	// The cached views are cleared by updateSlideMenu, so they are looked up again after each
    	// adapter rebuild.
    	if (ivSync == null || pvSyncProgress == null || tvSyncSubtitle == null || tvSyncTitle == null) {
    		View v = this.getSyncView();
    		if (lvItems != null && v != null) {
    			if (ivSync == null) {
    				ivSync = (ImageView)v.findViewById(R.id.slidemenurow_ivicon);
    			}
    			if (pvSyncProgress == null) {
    				pvSyncProgress = (ProgressView) v.findViewById(R.id.slidemenurow_progressview);
    			}
    			if (tvSyncSubtitle == null) {
    				tvSyncSubtitle = (TextView) v.findViewById(R.id.slidemenurow_tvsubtitle);
    			}
    			if (tvSyncTitle == null) {
    				tvSyncTitle = (TextView) v.findViewById(R.id.slidemenurow_tvtitle);
    			}
    		} else {
    			return;
    		}
    	}
    	
		pvSyncProgress.setVisibility(View.VISIBLE);
        tvSyncSubtitle.setVisibility(View.GONE);
	
        this.progress = progress;
        pvSyncProgress.setProgress((int)this.progress);
        // Keeps the stored progress in step, so a later resume or recreation starts from this
        // value.
        PreferencesHelper.getInstance().setSyncProgress(this.progress);

        // Reset restarts the rotation from zero degrees before the animation is attached again.
        syncAnimation.reset();
        ivSync.startAnimation(syncAnimation);
    }
    
    private void stopSyncAnimation() {
    	
        // Cancelling the shared animation stops the spin, even when the icon view is not cached.
        syncAnimation.cancel();
        
    	syncAnimating = false;
    	
		if (pvSyncProgress != null) {
			pvSyncProgress.setVisibility(View.GONE);
		}
        
        if (tvSyncSubtitle != null) {
	        tvSyncSubtitle.setVisibility(View.VISIBLE);
			
	        // An empty stored date means no templates sync has been recorded, so the subtitle is
	        // hidden; otherwise it shows that date in display format.
	        if (!PreferencesHelper.getInstance().getTemplatesSyncDate().equals("")) {
	        	tvSyncSubtitle.setText(DateTimeUtils.getDisplayDateTimeString(getActivity(), 
					DateTimeUtils.dateFromString(PreferencesHelper.getInstance().getTemplatesSyncDate())));
	    	}
	        else {
					tvSyncSubtitle.setVisibility(View.GONE);
	        }
        }
    }
    
    /**
     * Linear scan for the first adapter item whose tag is 4; that row's view holds the icon,
     * progress and text the sync animation drives. Returns -1 when there is none.
     */
    private int getSyncIndex() {
        for (int i = 0; i < adapter.getCount(); i++) {
    		if (adapter.getItem(i).getTag() == 4) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Converts the adapter index into a child index of the visible rows. For example, sync index 5
     * with first visible position 3 gives child 2; index -1 with first visible 0 gives -1 and a
     * null result.
     */
    private View getSyncView() {
    	int firstListItemPosition = lvItems.getFirstVisiblePosition();
    	int index = this.getSyncIndex() - firstListItemPosition;
    	
    	if (index >= 0 && index <= lvItems.getChildCount()) {
    		return lvItems.getChildAt(index);
    	}
    	return null;
    }
    
    private void setupReceiver() {

		IntentFilter intentFilter = new IntentFilter("com.lanribex.grip.updatesyncprogress");

		updateProgressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Adds the broadcast increment to the running total, for example 40 plus 10 gives
				// 50.
				progress = progress + intent.getDoubleExtra("progressupdate", -1.0d);
				
				PreferencesHelper.getInstance().setSyncProgress(progress);

				if (pvSyncProgress != null) {
					pvSyncProgress.setProgress((int) progress);
				}
			}
		};
		
		this.getActivity().registerReceiver(updateProgressReceiver, intentFilter);
		
		IntentFilter templateFilter = new IntentFilter("com.lanribex.grip.templatesyncfailed");
		// Each failure receiver clears its own flag and marks the sync as partly failed; the four
		// receivers differ only in action and flag.
		templateSyncFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mTemplateSyncSucceeded = false;
				mPartialSyncFail = true;
			}
		};
		this.getActivity().registerReceiver(templateSyncFailedReceiver, templateFilter);
		
		IntentFilter truckFilter = new IntentFilter("com.lanribex.grip.trucksyncfailed");
		truckSyncFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mTruckSyncSucceeded = false;
				mPartialSyncFail = true;
			}
		};
		this.getActivity().registerReceiver(truckSyncFailedReceiver, truckFilter);
		
		IntentFilter trailerFilter = new IntentFilter("com.lanribex.grip.trailersyncfailed");
		trailerSyncFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mTrailerSyncSucceeded = false;
				mPartialSyncFail = true;
			}
		};
		this.getActivity().registerReceiver(trailerSyncFailedReceiver, trailerFilter);
		
		IntentFilter locationFilter = new IntentFilter("com.lanribex.grip.locationsyncfailed");
		locationSyncFailedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mLocationSyncSucceeded = false;
				mPartialSyncFail = true;
			}
		};
		this.getActivity().registerReceiver(locationSyncFailedReceiver, locationFilter);
		
		IntentFilter syncfinishedFilter = new IntentFilter("com.lanribex.grip.syncfinished");
		// Order matters: the animation stops and the list state is captured before updateSlideMenu
		// replaces the adapter, and the dialog is built last from the failure flags.
		dataSyncFinishedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				stopSyncAnimation();
				listState = lvItems.onSaveInstanceState();
				updateSlideMenu();
				
				// For example, if trucks and locations failed, the message is the partial-fail
				// text, a blank line, then a "- " line for trucks and one for locations.
				if (mPartialSyncFail) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					// The dialog cannot be dismissed by back or outside touch; the OK button has
					// no listener and only closes it.
					builder.setCancelable(false);
					builder.setTitle(getResources().getString(R.string.partialsyncfailtitle));
					builder.setNeutralButton(getResources().getString(R.string.ok), null);

					StringBuilder sb = new StringBuilder();
					
					sb.append(getResources().getString(R.string.partialsyncfail));
					sb.append("\n\n");
					
					if (!mTemplateSyncSucceeded) {
						sb.append("- ");
						sb.append(getResources().getString(R.string.templates_label));
						sb.append("\n");
					}
					
					if (!mTruckSyncSucceeded) {
						sb.append("- ");
						sb.append(getResources().getString(R.string.trucks));
						sb.append("\n");
					}
					
					if (!mTrailerSyncSucceeded) {
						sb.append("- ");
						sb.append(getResources().getString(R.string.trailers));
						sb.append("\n");
					}
					
					if (!mLocationSyncSucceeded) {
						sb.append("- ");
						sb.append(getResources().getString(R.string.locations));
						sb.append("\n");
					}
					
					builder.setMessage(sb.toString());
					
					// Stored so onDestroy dismisses it if it is still open.
					alertDialog = builder.show();					
				}
			}
		};
		this.getActivity().registerReceiver(dataSyncFinishedReceiver, syncfinishedFilter);
		
		IntentFilter updateFilter = new IntentFilter("com.lanribex.grip.updateslidemenu");
		updateSlidemenuReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Rebuilds the menu while keeping the current scroll position.
				listState = lvItems.onSaveInstanceState();
				updateSlideMenu();
			}
		};
		this.getActivity().registerReceiver(updateSlidemenuReceiver, updateFilter);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * A new adapter inflates new row views, so the cached sync views are dropped; the next
     * startSyncAnimation looks them up again in the new rows.
     */
    private void updateSlideMenu() {

    	pvSyncProgress = null;
    	ivSync = null;
    	tvSyncSubtitle = null;
    	tvSyncTitle = null;
    	
    	adapter = new SlideMenuAdapter(this.getActivity(), R.layout.row_slidemenu, SlideMenuManager.prepareSlideMenu(this.getActivity()));
		lvItems.setAdapter(adapter);
		adapter.setListener(this);
		
		// Restores the list position captured by the receiver before this call.
		lvItems.onRestoreInstanceState(listState);
	}
}
