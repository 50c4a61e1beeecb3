package com.lanribex.grip.jobs;

import static com.lanribex.grip.jobs.LoaderJobsTest.menu;
import static com.lanribex.grip.jobs.LoaderJobsTest.message;
import static com.lanribex.grip.jobs.LoaderJobsTest.startAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.lanribex.grip.Grip;
import com.lanribex.grip.JobTest;
import com.lanribex.grip.R;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.ui.ActivityTemplateList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class HistoryMenuJobsTest extends JobTest {

    @Test
    public void menuExtrasUserInfoAboutPrivacyPolicyAndLicences() throws Exception {
        ActivityTemplateList home = startAs("456789");
        menu(home, 1);
        String info = message();
        assertTrue(info, info.startsWith("Kees Smit\n06-34567890\nVan Dijk Afvaltransport B.V.\nIndustrieweg 12\n3542 AD Utrecht"));
        menu(home, 8);
        assertTrue(message(), message().contains(" " + Grip.getVersionName() + " (" + Grip.getVersionCode() + ")"));
        // the screen's version check has run (its update popup, if any, is not part of this job)
        waitFor(() -> PreferencesHelper.getInstance().getLastVersionCheckTimestamp() > 0);
        ShadowLooper.idleMainLooper();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        // without a browser the privacy policy link opens nothing
        menu(home, 15);
        assertNull(shadowOf(home).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/sites/default/files/privacypolicy-americas.pdf")), browser);
        menu(home, 15);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().endsWith("privacypolicy-americas.pdf"));
        menu(home, 17);
        Intent licences = shadowOf(home).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        OssLicensesMenuActivity screen = Robolectric.buildActivity(OssLicensesMenuActivity.class, licences).setup().get();
        assertEquals(home.getString(R.string.oss_title), screen.getTitle().toString());
    }
}
