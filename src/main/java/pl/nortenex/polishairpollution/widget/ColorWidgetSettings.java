/*
 * Reads the widget colour options from the given preferences, using the unsuffixed keys that
 * SettingsWidgetActivity.saveSettings writes, so every widget shares the same values.
 */
package pl.nortenex.polishairpollution.widget;

import android.content.SharedPreferences;

public class ColorWidgetSettings {
    private boolean customColors;
    private boolean appColors;
    private boolean customBackground;
    private int backgroundColor;

    public ColorWidgetSettings(SharedPreferences prefs, boolean isPro) {
        // Without pro, every field keeps its Java default: all flags false and backgroundColor 0
        // rather than the stored default.
        if (isPro) {
            customColors = prefs.getBoolean("customColors", false);
            appColors = prefs.getBoolean("appColors", false);
            customBackground = prefs.getBoolean("customBackground", false);
            backgroundColor = prefs.getInt("customBackgroundColor", 0xaa676767);
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isAppColors() {
        return appColors;
    }

    public boolean isCustomBackground() {
        return customBackground;
    }

    public boolean isCustomColors() {
        return customColors;
    }
}
