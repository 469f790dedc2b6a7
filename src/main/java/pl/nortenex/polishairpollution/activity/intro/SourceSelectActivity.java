/*
 * Lets the user choose which data sources to use, with at least one required. onCreate loads the
 * saved sources into AppSettings and ticks the gios and look boxes to match. Pressing OK builds a
 * new set from the ticked boxes and stores it under "pref_sources" and in AppSettings on a
 * background thread. It then opens InfoNewActivity and finishes.
 */
package pl.nortenex.polishairpollution.activity.intro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.HashSet;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.ui2.DialogHelper;
import pl.nortenex.polishairpollution.util.AppSettings;

public class SourceSelectActivity extends AppCompatActivity {

    private void openInfoNew() {
        startActivity(new Intent(this, InfoNewActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sources_select_activity);

        overridePendingTransition(R.anim.slide_left, R.anim.stay);

        Button ok = findViewById(R.id.okButton);
        CheckBox gios = findViewById(R.id.giosCheckBox);
        CheckBox look = findViewById(R.id.lookCheckBox);

        final SharedPreferences sharedPrefs = AppPrefs.getPrefs(this);

        // Must run before the checkboxes are set, since both checks below read
        // AppSettings.sources.
        AppSettings.loadSources(sharedPrefs);

        if(AppSettings.sources.contains("gios"))
            gios.setChecked(true);
        else {
            gios.setChecked(false);
        }

        if(AppSettings.sources.contains("look"))
            look.setChecked(true);
        else
            look.setChecked(false);

        ok.setOnClickListener(view -> {
            boolean giosChecked = gios.isChecked();
            boolean lookChecked = look.isChecked();

            // With neither box ticked only a dialog appears and the activity stays open.
            if (!giosChecked && !lookChecked) {
                DialogHelper.getInstance().showDialog(this, R.string.source_select_no_source);
            } else {

                final HashSet<String> sources = new HashSet<>();
                if (giosChecked)
                    sources.add("gios");
                if (lookChecked)
                    sources.add("look");

                // openInfoNew runs right after start() without waiting for this thread.
                new Thread(() -> {
                    SharedPreferences.Editor edit = sharedPrefs.edit();
                    edit.putStringSet("pref_sources", sources);
                    edit.apply();

                    AppSettings.setSources(sources);
                }).start();

                openInfoNew();
            }
        });
    }
}
