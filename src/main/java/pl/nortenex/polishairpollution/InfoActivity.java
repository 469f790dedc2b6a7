/*
 * Routes each launch. On the first start it opens IntroActivity and records in preferences that
 * the intro was shown, along with a default menu item and, when available, the app version code.
 * Later starts go straight to InfoNewActivity. The activity finishes itself after starting either
 * one.
 */
package pl.nortenex.polishairpollution;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import pl.nortenex.polishairpollution.activity.intro.IntroActivity;

public class InfoActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = AppPrefs.getPrefs(getBaseContext());
        // A missing flag counts as a first start.
        boolean firstStart = !prefs.getBoolean("introShown",false);
        Intent i;
        if(firstStart) {
            i = new Intent(this, IntroActivity.class);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("introShown", true);
            // Sets the initial menu selection to the "all" item.
            editor.putInt("currentMenuItemId",R.id.all);
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                editor.putInt("version_no", pInfo.versionCode);
            } catch (Exception e) {
                // version number is optional
            }
            // apply writes the preferences in the background without blocking the launch.
            editor.apply();
        } else {
            i = new Intent(this, InfoNewActivity.class);
        }
        startActivity(i);
        finish();
    }
}
