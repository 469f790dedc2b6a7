/*
 * Preference row whose layout depends on the Android version: from Lollipop on, the whole row uses
 * the material ribbon layout, while older versions keep the standard row and put the ribbon only
 * in its widget area.
 */
package pl.nortenex.polishairpollution;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;

public class RibbonPreference extends Preference {

    public RibbonPreference(Context context) {
        super(context);
        initLayout();
    }

    public RibbonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private void initLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLayoutResource(R.layout.preference_ribbon_material);
        } else {
            setWidgetLayoutResource(R.layout.preference_ribbon);
        }
    }

}
