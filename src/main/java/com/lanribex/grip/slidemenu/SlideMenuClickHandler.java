/*
 * Turns taps on slide-menu entries into actions, chosen by each item's integer tag. Some actions
 * start another activity directly. Some only send broadcasts for other receivers to act on. Others
 * build an AlertDialog and pass it to the registered listeners rather than showing it themselves.
 * The handler keeps the host activity and a list of listeners; the constructor puts exactly one
 * listener in it, and every dialog, sync notice, logout request and user-switch request goes out
 * through that list. Logout, the truck list, the trailer list and the template screens first check
 * for an active trip; while a trip exists, an explanatory dialog replaces the action.
 */
package com.lanribex.grip.slidemenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.domain.trip.Trip;
import com.lanribex.grip.models.User;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.service.SyncService;
import com.lanribex.grip.ui.ActivityStartWorkPeriod;
import com.lanribex.grip.ui.ActivityTemplateList;
import com.lanribex.grip.ui.ActivityTrailer;
import com.lanribex.grip.ui.ActivityTripHistory;
import com.lanribex.grip.ui.ActivityTruck;
import com.lanribex.grip.ui.ActivityWorkHistory;
import com.lanribex.lib.layout.view.SingleDialogOnClickListener;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuClickHandler implements AdapterView.OnItemClickListener
{
    /**
     * Callbacks the host implements. The handler creates dialogs but never calls show on them, so
     * displaying each dialog is the listener's job, as is running the unregister tasks.
     */
    public interface SlideMenuClickListener
    {
        void hideSlidemenu();
        void showUserInfo(AlertDialog userInfoDialog);
        void showSwitchUserDialog(AlertDialog switchUserDialog);
        void startUnregisterDriverTask();
        void onSyncStarted();
        void showInfoDialog(AlertDialog infoDialog);
        void showLogoutDialog(AlertDialog logoutDialog);
        void startUnregisterSessionTask();
        void showTemplatesDisabledDialog(AlertDialog templatesDisabledDialog);
        void showSlidemenuOptionDisabledPopup(AlertDialog alertDialog);
        void showLinkedTruckDialog(AlertDialog alertDialog);
    }

    /**
     * Listeners that every action notifies in a loop. The constructor adds the only entry, and no
     * code in this class adds or removes entries later.
     */
    private ArrayList<SlideMenuClickListener> slidemenuClickListeners;
    /**
     * Host activity. It supplies the dialog context and the string resources, sends the broadcasts
     * and starts activities. The instanceof checks also use it to detect that the requested screen
     * is already the one showing.
     */
    private Activity mActivity;

    /**
     * The listener is stored without a null check, so a null listener would throw a
     * NullPointerException at the first callback any action makes.
     */
    public SlideMenuClickHandler (Activity activity, SlideMenuClickListener listener)
    {
        mActivity = activity;
        slidemenuClickListeners = new ArrayList<SlideMenuClickListener>();
        slidemenuClickListeners.add(listener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter must hold SlideMenuItem objects, or the cast throws a ClassCastException.
        // Tags with no case below, such as 5, 6 or 7, fall out of the switch and the tap does
        // nothing.
        SlideMenuItem item = (SlideMenuItem) (parent.getItemAtPosition(position));
        switch (item.getTag()) {
            case 1: {
                showUserInfo();
                break;
            }
            case 2: {
                showSwitchUserDialog();
                break;
            }
            case 13: {
                showWorkHistory();
                break;
            }
            case 3: {
                showTripHistory();
                break;
            }
            case 4: {
                startSync();
                break;
            }
            case 10: {
                // For tag 10 the app type decides the outcome. Vehicle installs get a fixed
                // explanatory dialog; all other app types go through the truck list path and its
                // active-trip guard.
                if (PreferencesHelper.getInstance().getAppType() == Grip.AppType.Vehicle) {
                    showLinkedTruckDialog();
                } else {
                    showTrucks();
                }
                break;
            }
            case 11: {
                showTrailers();
                break;
            }
            case 12: {
                // Tag 12 depends on the stored user type: shovel users get SHOVEL_WASTES and
                // drivers get DRIVER_TEMPLATES. Any other user type falls through both branches,
                // so the tap does nothing. Tag 16 opens SHOVEL_TEMPLATES whatever the user type.
                if (PreferencesHelper.getInstance().getUserType() == User.UserType.Shovel) {
                    showTemplates(ActivityTemplateList.Mode.SHOVEL_WASTES);
                } else if (PreferencesHelper.getInstance().getUserType() == User.UserType.Driver) {
                    showTemplates(ActivityTemplateList.Mode.DRIVER_TEMPLATES);
                }
                break;
            }
            case 16: {
                showTemplates(ActivityTemplateList.Mode.SHOVEL_TEMPLATES);
                break;
            }
            case 14: {
                showStartWorkPeriod();
                break;
            }
            case 8: {
                showInfo();
                break;
            }
            case 9: {
                showLogout();
                break;
            }
            case 15: {
                showPrivacyPolicy();
                break;
            }
            case 17: {
                showOSSLibs();
                break;
            }
        }
    }

    private void showUserInfo() {
        String name = PreferencesHelper.getInstance().getUserName();
        String tel = PreferencesHelper.getInstance().getUserTelephone();
        String relation = PreferencesHelper.getInstance().getUserRelation();
        String reladdr = PreferencesHelper.getInstance().getUserRelationAddress();
        String relpost = PreferencesHelper.getInstance().getUserRelationPostal();
        String relcity = PreferencesHelper.getInstance().getUserRelationCity();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getResources().getString(R.string.currentuser));
        // The message holds five lines: name, telephone, relation and address, with postal code
        // and city sharing the last line separated by a space.
        builder.setMessage(name + "\n" + tel + "\n" + relation + "\n" + reladdr + "\n" + relpost + " " + relcity);
        builder.setNeutralButton(mActivity.getResources().getString(R.string.ok), null);
        // Each listener receives its own dialog from a separate create() call on the same builder,
        // so no dialog instance is shared between listeners.
        for (SlideMenuClickListener listener : slidemenuClickListeners) {
            listener.showUserInfo(builder.create());
        }
    }

    private void showSwitchUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getResources().getString(R.string.switch_user_alert_title));
        builder.setMessage(mActivity.getResources().getString(R.string.switch_user_alert_msg));
        // Only the Yes button leads to switchUser. The No button has a null listener, so the
        // dialog just closes and nothing else happens.
        builder.setPositiveButton(mActivity.getResources().getString(R.string.yes_alert_btn_title), new SingleDialogOnClickListener() {
            @Override
            public void onSingleClick(DialogInterface dialog, int which) {
                switchUser();
            }
        });
        builder.setNegativeButton(mActivity.getResources().getString(R.string.no_alert_btn_title), null);
        for (SlideMenuClickListener listener : slidemenuClickListeners) {
            listener.showSwitchUserDialog(builder.create());
        }
    }

    /**
     * Switching user is left entirely to the listeners' unregister-driver task; this class clears
     * no stored user data itself.
     */
    private void switchUser() {
        for (SlideMenuClickListener listener : slidemenuClickListeners) {
            listener.startUnregisterDriverTask();
        }
    }

    private void showTripHistory() {
        // If the host already is the trip history screen, the tap does nothing, and unlike the
        // truck and trailer paths the menu is not hidden. Otherwise the finish-from-menu broadcast
        // goes out before the new activity starts, so screens that listen for it can close.
        if (!(mActivity instanceof ActivityTripHistory)) {
            mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishfromslidemenu"));
            Intent triphistoryIntent = new Intent(mActivity, ActivityTripHistory.class);
            mActivity.startActivity(triphistoryIntent);
        }
    }

    /**
     * Same pattern as trip history: nothing happens when already on the work history screen;
     * otherwise the finish broadcast is sent and the activity is started.
     */
    private void showWorkHistory() {
        if (!(mActivity instanceof ActivityWorkHistory)) {
            mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishfromslidemenu"));
            Intent workhistoryIntent = new Intent(mActivity, ActivityWorkHistory.class);
            mActivity.startActivity(workhistoryIntent);
        }
    }

    private void startSync() {
        // Returns early while the stored flag reports a sync in progress, so a second service
        // start is not requested and listeners get no onSyncStarted call for that tap.
        if (PreferencesHelper.getInstance().isSyncing()) return;

        Intent syncIntent = new Intent(mActivity, SyncService.class);
        // The service receives a boolean extra under the key CheckWaybillz set to true. Listeners
        // are told the sync started as soon as the start request is made, not when the work
        // finishes.
        syncIntent.putExtra("CheckWaybillz", true);
        mActivity.startService(syncIntent);
        for (SlideMenuClickListener listener : slidemenuClickListeners) {
            listener.onSyncStarted();
        }
    }

    private void showInfo() {
        // The version stays empty if the package lookup fails, and the message is still built.
        // With versionName 1.2 and version code 45, the second line reads "text1 1.2 (45)"; after
        // a failed lookup it reads "text1  (45)".
        String version = "";
        try {
            PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        String appname = mActivity.getResources().getString(R.string.app_name);
        String aboutpopuptext1 = mActivity.getResources().getString(R.string.aboutpopuptext1);
        // The build number comes from Grip.getVersionCode, independently of the package lookup
        // above.
        int buildnr = Grip.getVersionCode();
        String aboutpopuptext2 = mActivity.getResources().getString(R.string.aboutpopuptext2);
        AlertDialog.Builder aboutpopup = new AlertDialog.Builder(mActivity);
        aboutpopup.setTitle(mActivity.getResources().getString(R.string.info_alert_title));
        aboutpopup.setMessage(appname + "\n" + aboutpopuptext1 + " " + version + " (" + buildnr + ")" + "\n" + aboutpopuptext2);
        aboutpopup.setNeutralButton(mActivity.getResources().getString(R.string.ok), null);
        for (SlideMenuClickListener listener : slidemenuClickListeners) {
            listener.showInfoDialog(aboutpopup.create());
        }
    }

    private void showPrivacyPolicy() {
        String url = "https://www.company.example/sites/default/files/privacypolicy-americas.pdf";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        PackageManager packageManager = mActivity.getPackageManager();
        // The query checks that at least one activity can handle the VIEW intent before it is
        // started; starting an intent with no handler would throw an ActivityNotFoundException.
        // When the list is empty, only a debug log line is written and the user sees no feedback.
        List<ResolveInfo> activities = packageManager.queryIntentActivities(i, 0);
        boolean isIntentSafe = activities.size() > 0;

        if (isIntentSafe) {
            mActivity.startActivity(i);
        } else {
            Log.d(getClass().toString(), "No browser is installed on the device.");
        }
    }

    private void showOSSLibs() {
        // The title is set through a static call before the licenses activity is launched, so it
        // applies when that screen opens.
        OssLicensesMenuActivity.setActivityTitle(mActivity.getResources().getString(R.string.oss_title));
        mActivity.startActivity(new Intent(mActivity, OssLicensesMenuActivity.class));
    }

    private void showLogout() {
        // Logout is offered only while there is no active trip. The Yes button asks every listener
        // to run its unregister-session task; No just closes the dialog. During a trip, a
        // disabled-option popup explains why logout is unavailable.
        if (Trip.getActiveTrip(mActivity.getApplicationContext()) == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(mActivity.getResources().getString(R.string.logout_alert_title));
            builder.setMessage(mActivity.getResources().getString(R.string.asklogout));
            builder.setNegativeButton(mActivity.getResources().getString(R.string.no_alert_btn_title), null);
            builder.setPositiveButton(mActivity.getResources().getString(R.string.yes_alert_btn_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (SlideMenuClickListener listener : slidemenuClickListeners) {
                        listener.startUnregisterSessionTask();
                    }
                }
            });
            for (SlideMenuClickListener listener : slidemenuClickListeners) {
                listener.showLogoutDialog(builder.create());
            }
        } else {
            showSlidemenuOptionDisabledPopupWithMessage(
                    mActivity.getResources().getString(R.string.logout_alert_title),
                    mActivity.getResources().getString(R.string.logoutnotavailableduringtrip));
        }
    }

    private void showTrucks() {
        // Same trip guard as logout. When the host already is the truck screen, only the menu is
        // hidden; otherwise the finish-from-menu broadcast precedes starting the truck list.
        if (Trip.getActiveTrip(mActivity.getApplicationContext()) == null) {
            if (mActivity instanceof ActivityTruck) {
                hideSlideMenu();
            } else {
                mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishfromslidemenu"));
                Intent trucklistIntent = new Intent(mActivity, ActivityTruck.class);
                mActivity.startActivity(trucklistIntent);
            }
        } else {
            showSlidemenuOptionDisabledPopupWithMessage(
                    mActivity.getResources().getString(R.string.select_truck_alert_title),
                    mActivity.getResources().getString(R.string.settrucknotavailableduringtrip));
        }
    }

    private void showTrailers() {
        // Mirrors showTrucks for trailers, with its own title and trip message.
        if (Trip.getActiveTrip(mActivity.getApplicationContext()) == null) {
            if (mActivity instanceof ActivityTrailer) {
                hideSlideMenu();
            } else {
                mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishfromslidemenu"));
                Intent trailerlistIntent = new Intent(mActivity, ActivityTrailer.class);
                mActivity.startActivity(trailerlistIntent);
            }
        } else {
            showSlidemenuOptionDisabledPopupWithMessage(
                    mActivity.getResources().getString(R.string.select_trailer_alert_title),
                    mActivity.getResources().getString(R.string.settrailernotavailableduringtrip));
        }
    }

    /**
     * When the host already is the template list, no trip check runs. If the mode matches, the
     * menu just hides; if it differs, a goalchange broadcast carries the new mode and the menu
     * hides, leaving the open list to change mode in place. From any other screen, an active trip
     * blocks the action with a dialog.
     */
    private void showTemplates(ActivityTemplateList.Mode templateType) {
        if (mActivity instanceof ActivityTemplateList) {
            if (((ActivityTemplateList) mActivity).getMode() == templateType) {
                hideSlideMenu();
            } else {
                mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.goalchange").putExtra("mode", templateType));
                hideSlideMenu();
            }
        } else {
            if (Trip.getActiveTrip(mActivity.getApplicationContext()) != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(mActivity.getResources().getString(R.string.app_name));
                builder.setNeutralButton(mActivity.getResources().getString(R.string.ok), null);
                builder.setMessage(mActivity.getResources().getString(R.string.templatesnotavailableduringtrip));
                for (SlideMenuClickListener listener : slidemenuClickListeners) {
                    listener.showTemplatesDisabledDialog(builder.create());
                }
            } else {
                // No activity is started here. Opening the templates relies on receivers of these
                // four broadcasts, sent in this order: showtemplates, goalchange with the mode
                // extra, then the two finish actions.
                mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.showtemplates"));
                mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.goalchange").putExtra("mode", templateType));
                mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishfromslidemenu"));
                mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishactivity"));
            }
        }
    }

    private void showStartWorkPeriod() {
        // Works like the template path but has no active-trip check: the menu hides if the host
        // already is this screen, otherwise three broadcasts are sent and nothing is started
        // directly.
        if (mActivity instanceof ActivityStartWorkPeriod) {
            hideSlideMenu();
        } else {
            mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.showstartworkperiod"));
            mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishfromslidemenu"));
            mActivity.sendBroadcast(new Intent().setAction("com.lanribex.grip.finishactivity"));
        }
    }

    /**
     * Shared by logout, trucks and trailers for their during-trip refusals. It offers a single OK
     * button, and the listeners decide how to show the dialog.
     */
    private void showSlidemenuOptionDisabledPopupWithMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(mActivity.getResources().getString(R.string.ok), null);
        for (SlideMenuClickListener listener : slidemenuClickListeners) {
            listener.showSlidemenuOptionDisabledPopup(builder.create());
        }
    }

    /**
     * Used when the requested screen is already showing, so the tap only closes the menu instead
     * of restarting that screen.
     */
    private void hideSlideMenu() {
        for (SlideMenuClickListener listener : slidemenuClickListeners) {
            listener.hideSlidemenu();
        }
    }

    /**
     * Reached only from tag 10 on Vehicle installs. The dialog has an OK button and no other
     * action, so the truck link cannot be changed from the menu.
     */
    private void showLinkedTruckDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getResources().getString(R.string.vehicle_alert_title));
        builder.setMessage(mActivity.getResources().getString(R.string.linked_vehicle_unlink_not_possible_msg));
        builder.setNeutralButton(mActivity.getResources().getString(R.string.ok), null);
        for (SlideMenuClickListener listener : slidemenuClickListeners) {
            listener.showLinkedTruckDialog(builder.create());
        }
    }
}
