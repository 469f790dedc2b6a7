/*
 * Runs a two-slide intro with the skip button hidden and a fine-location permission request
 * attached, then on Done opens SourceSelectActivity and finishes itself so back does not return
 * here.
 */
package pl.nortenex.polishairpollution.activity.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro2;

import pl.nortenex.polishairpollution.R;

public class IntroActivity extends AppIntro2 {

    private void openSourceSelect() {
        startActivity(new Intent(this, SourceSelectActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views are built with it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        showSkipButton(false);

        addSlide(IntroSlideFragment.newInstance(R.layout.intro_first));
        addSlide(IntroSlideFragment.newInstance(R.layout.intro_second));

        askForPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        setSwipeLock(false);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        openSourceSelect();
    }
}
