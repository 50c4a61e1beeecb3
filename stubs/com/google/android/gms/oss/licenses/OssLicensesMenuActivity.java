// Stand-in for Google Play services' OssLicensesMenuActivity (the oss-licenses plugin's generated
// licence list is not available to this build): a plain screen naming the open-source libraries
// the app is built with and their licence.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {

    private static String sActivityTitle;

    public static void setActivityTitle(String title) {
        sActivityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sActivityTitle != null) setTitle(sActivityTitle);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(this);
        text.setPadding(padding, padding, padding, padding);
        text.setText("Open-source licences\n\n"
                + "This app is built with these open-source libraries, each under the "
                + "Apache License, Version 2.0 (https://www.apache.org/licenses/LICENSE-2.0):\n\n"
                + "AndroidX (Jetpack) libraries\n"
                + "Material Components for Android\n"
                + "osmdroid\n"
                + "Apache HttpComponents HttpClient\n");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
