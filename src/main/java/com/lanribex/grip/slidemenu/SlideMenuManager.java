/*
 * Builds the list of entries for the slide-out menu from the current preferences and
 * configuration. prepareSlideMenu reads the app type, user id, user type, user name and work
 * period id from PreferencesHelper, and the day-tracking flag from ConfigurationHelper. It then
 * appends section headers and selectable entries in display order, taking titles and icons from
 * the given Context's resources. The integer constants give each entry its action id, so a
 * selected item's id tells which action it stands for. Nothing is cached here: each call builds a
 * new list.
 */
package com.lanribex.grip.slidemenu;

import android.content.Context;

import com.lanribex.grip.Grip;
import com.lanribex.grip.R;
import com.lanribex.grip.models.User;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.settings.ConfigurationHelper;

import java.util.ArrayList;

public class SlideMenuManager
{
    /**
     * Section headers all share -1. Each selectable entry uses one of the positive ids below, and
     * no two of them are equal, so an id identifies an entry type but cannot tell one header row
     * from another.
     */
    public static final int MENU_OPTION_SECTION     = -1;
    public static final int MENU_OPTION_USER        = 1;
    public static final int MENU_OPTION_SWITCH_USER = 2;
    public static final int MENU_OPTION_TRIPHISTORY = 3;
    public static final int MENU_OPTION_SYNC        = 4;
    public static final int MENU_OPTION_INFO        = 8;
    public static final int MENU_OPTION_LOGOUT      = 9;
    public static final int MENU_OPTION_TRUCK       = 10;
    public static final int MENU_OPTION_TRAILER     = 11;
    public static final int MENU_OPTION_TEMPLATES   = 12;
    public static final int MENU_OPTION_WORKHISTORY   = 13;
    public static final int MENU_OPTION_START_WORKPERIOD = 14;
    public static final int MENU_OPTION_PRIVACY_POLICY = 15;
    public static final int MENU_OPTION_DEPLOY = 16;
    public static final int MENU_OPTION_OSS = 17;

    /**
     * Returns a new list whose order is the display order. Example: a Vehicle app with user id 0
     * yields four rows: the options header, about, logout and the oss_title entry. A Driver in a
     * non-Vehicle app, with day tracking on and work period id -1, yields fifteen: truck header
     * and truck, trailer header and trailer, user header, user name, trip history, work history,
     * options header, start work period, sync, about, privacy policy, logout and the oss_title
     * entry. A user type that is neither Driver nor Shovel, outside the first case, gets an empty
     * list.
     */
    public static ArrayList<SlideMenuItem> prepareSlideMenu(Context context)
    {
        ArrayList<SlideMenuItem> slideMenuItems = new ArrayList<>();

        // First SlideMenuItem argument: 1 for a section header, 0 for a selectable entry
        if (PreferencesHelper.getInstance().getAppType() == Grip.AppType.Vehicle && PreferencesHelper.getInstance().getUserId() <= 0) {
            slideMenuItems.add(new SlideMenuItem(1,
                    context.getResources().getString(R.string.options_section_title),
                    null, MENU_OPTION_SECTION));
            slideMenuItems.add(new SlideMenuItem(0,
                    context.getResources().getString(R.string.about_title),
                    context.getResources().getDrawable(R.drawable.icon_info), MENU_OPTION_INFO));
            slideMenuItems.add(new SlideMenuItem(0,
                    context.getResources().getString(R.string.logout_title),
                    context.getResources().getDrawable(R.drawable.icon_logout), MENU_OPTION_LOGOUT));
            slideMenuItems.add(new SlideMenuItem(0,
                    context.getResources().getString(R.string.oss_title),
                    context.getResources().getDrawable(R.drawable.icon_logout), MENU_OPTION_OSS));
        } else {
            // Driver menu: the truck section comes first, then the trailer, user and history
            // sections, then the options section.
            if (PreferencesHelper.getInstance().getUserType() == User.UserType.Driver) {
                slideMenuItems.add(new SlideMenuItem(1,
                        context.getResources().getString(R.string.truck_section_title), null, MENU_OPTION_SECTION));

                slideMenuItems.add(new SlideMenuItem(0,
                        context.getResources().getString(R.string.truck),
                        context.getResources().getDrawable(R.drawable.icon_truck), MENU_OPTION_TRUCK));

                // Trailer, user and history rows are added only when the app is not Vehicle type
                // or a positive user id is stored. The options rows further down use the same
                // test.
                if (PreferencesHelper.getInstance().getAppType() != Grip.AppType.Vehicle || PreferencesHelper.getInstance().getUserId() > 0) {
                    slideMenuItems.add(new SlideMenuItem(1,
                            context.getResources().getString(R.string.trailer_section_title),
                            null, MENU_OPTION_SECTION));

                    slideMenuItems.add(new SlideMenuItem(0,
                            context.getResources().getString(R.string.trailer),
                            context.getResources().getDrawable(R.drawable.icon_trailer), MENU_OPTION_TRAILER));

                    slideMenuItems.add(new SlideMenuItem(1,
                            context.getResources().getString(R.string.user_section_title),
                            null, MENU_OPTION_SECTION));

                    // The row title is the stored user name rather than a resource string, so it
                    // follows whoever is logged in.
                    slideMenuItems.add(new SlideMenuItem(0,
                            PreferencesHelper.getInstance().getUserName(),
                            context.getResources().getDrawable(R.drawable.icon_user), MENU_OPTION_USER));

                    // Switching users is offered only in the Vehicle app type, and that row has no
                    // icon (null drawable).
                    if (PreferencesHelper.getInstance().getAppType() == Grip.AppType.Vehicle) {
                        slideMenuItems.add(new SlideMenuItem(0,
                                context.getResources().getString(R.string.switch_user_title),
                                null, MENU_OPTION_SWITCH_USER));
                    }

                    slideMenuItems.add(new SlideMenuItem(0,
                            context.getResources().getString(R.string.trip_history_title),
                            context.getResources().getDrawable(R.drawable.icon_archive), MENU_OPTION_TRIPHISTORY));
                    // Work history appears only when day tracking is enabled in the configuration;
                    // trip history is always present in this block.
                    if (ConfigurationHelper.getInstance().getUseDayTracking()) {
                        slideMenuItems.add(new SlideMenuItem(0,
                                context.getResources().getString(R.string.work_history_title),
                                context.getResources().getDrawable(R.drawable.icon_archive), MENU_OPTION_WORKHISTORY));
                    }
                }

                slideMenuItems.add(new SlideMenuItem(1,
                        context.getResources().getString(R.string.options_section_title),
                        null, MENU_OPTION_SECTION));

                if (PreferencesHelper.getInstance().getAppType() != Grip.AppType.Vehicle || PreferencesHelper.getInstance().getUserId() > 0) {
                    // With day tracking on and no open work period (work period id -1), the row
                    // becomes start work period; otherwise it is templates. Example: day tracking
                    // off with work period id -1 still gives templates, because both conditions
                    // must hold. Both choices share the template icon.
                    if (ConfigurationHelper.getInstance().getUseDayTracking() &&
                            PreferencesHelper.getInstance().getWorkPeriodId() == -1) {
                        slideMenuItems.add(new SlideMenuItem(0,
                                context.getResources().getString(R.string.start_workperiod_menu_title),
                                context.getResources().getDrawable(R.drawable.icon_template), MENU_OPTION_START_WORKPERIOD));
                    } else {
                        slideMenuItems.add(new SlideMenuItem(0,
                                context.getResources().getString(R.string.templates_title),
                                context.getResources().getDrawable(R.drawable.icon_template), MENU_OPTION_TEMPLATES));
                    }

                    slideMenuItems.add(new SlideMenuItem(0,
                            context.getResources().getString(R.string.sync_title),
                            context.getResources().getDrawable(R.drawable.icon_refresh), MENU_OPTION_SYNC));
                }

                // About, privacy policy, logout and the oss_title entry are added for every
                // Driver, whatever the checks above decided.
                slideMenuItems.add(new SlideMenuItem(0,
                        context.getResources().getString(R.string.about_title),
                        context.getResources().getDrawable(R.drawable.icon_info), MENU_OPTION_INFO));

                slideMenuItems.add(new SlideMenuItem(0,
                        context.getResources().getString(R.string.privacy_policy_title),
                        context.getResources().getDrawable(R.drawable.icon_info), MENU_OPTION_PRIVACY_POLICY));
                
                slideMenuItems.add(new SlideMenuItem(0,
                        context.getResources().getString(R.string.logout_title),
                        context.getResources().getDrawable(R.drawable.icon_logout), MENU_OPTION_LOGOUT));
                slideMenuItems.add(new SlideMenuItem(0,
                        context.getResources().getString(R.string.oss_title),
                        context.getResources().getDrawable(R.drawable.icon_truck), MENU_OPTION_OSS));
            } else if (PreferencesHelper.getInstance().getUserType() == User.UserType.Shovel) {

                // Shovel menu: there are no truck or trailer sections. The user section comes
                // first, under the same app-type and user-id test as for Drivers.
                if (PreferencesHelper.getInstance().getAppType() != Grip.AppType.Vehicle || PreferencesHelper.getInstance().getUserId() > 0) {
                    slideMenuItems.add(new SlideMenuItem(1,
                            context.getResources().getString(R.string.user_section_title),
                            null, MENU_OPTION_SECTION));

                    slideMenuItems.add(new SlideMenuItem(0,
                            PreferencesHelper.getInstance().getUserName(),
                            context.getResources().getDrawable(R.drawable.icon_user), MENU_OPTION_USER));

                    if (PreferencesHelper.getInstance().getAppType() == Grip.AppType.Vehicle) {
                        slideMenuItems.add(new SlideMenuItem(0,
                                context.getResources().getString(R.string.switch_user_title),
                                null, MENU_OPTION_SWITCH_USER));
                    }
                }

                slideMenuItems.add(new SlideMenuItem(1,
                        context.getResources().getString(R.string.options_section_title),
                        null, MENU_OPTION_SECTION));

                if (PreferencesHelper.getInstance().getAppType() != Grip.AppType.Vehicle || PreferencesHelper.getInstance().getUserId() > 0) {
                    // Shovel users get a shovel-specific templates title and a deploy entry, which
                    // reuses the template icon. Day tracking does not affect this menu.
                    slideMenuItems.add(new SlideMenuItem(0,
                            context.getResources().getString(R.string.templates_title_shovel),
                            context.getResources().getDrawable(R.drawable.icon_template), MENU_OPTION_TEMPLATES));

                    slideMenuItems.add(new SlideMenuItem(0,
                            context.getResources().getString(R.string.deploy_title_shovel),
                            context.getResources().getDrawable(R.drawable.icon_template), MENU_OPTION_DEPLOY));
                    slideMenuItems.add(new SlideMenuItem(0,
                            context.getResources().getString(R.string.sync_title),
                            context.getResources().getDrawable(R.drawable.icon_refresh), MENU_OPTION_SYNC));
                }

                // As for Drivers, about, privacy policy, logout and the oss_title entry always
                // close the Shovel menu.
                slideMenuItems.add(new SlideMenuItem(0,
                        context.getResources().getString(R.string.about_title),
                        context.getResources().getDrawable(R.drawable.icon_info), MENU_OPTION_INFO));

                slideMenuItems.add(new SlideMenuItem(0,
                        context.getResources().getString(R.string.privacy_policy_title),
                        context.getResources().getDrawable(R.drawable.icon_info), MENU_OPTION_PRIVACY_POLICY));

                slideMenuItems.add(new SlideMenuItem(0,
                        context.getResources().getString(R.string.logout_title),
                        context.getResources().getDrawable(R.drawable.icon_logout), MENU_OPTION_LOGOUT));

                slideMenuItems.add(new SlideMenuItem(0,
                        context.getResources().getString(R.string.oss_title),
                        context.getResources().getDrawable(R.drawable.icon_logout), MENU_OPTION_OSS));
            }
        }

        return slideMenuItems;
    }

}
