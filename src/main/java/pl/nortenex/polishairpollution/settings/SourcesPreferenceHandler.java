/*
 * Handles changes to the multi-select sources preference on behalf of SettingsFragment. An empty
 * selection shows a dialog and writes the default sources back, while a set that differs from
 * AppSettings.sources is stored and remembered as a change. refreshMap, called from the fragment's
 * onPause, then calls StationRegistry.removeUnsourced and resets the map's stations, but only
 * after such a change.
 */
package pl.nortenex.polishairpollution.settings;

import android.content.SharedPreferences;
import android.preference.MultiSelectListPreference;
import android.support.v4.app.FragmentActivity;

import java.util.Set;

import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.details2.MapFragment;
import pl.nortenex.polishairpollution.ui2.DialogHelper;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;

class SourcesPreferenceHandler {

  private SettingsFragment fragment;
  /**
   * Set when a differing source set is stored. Nothing in this class clears it.
   */
  private boolean sourcesChanged;

  SourcesPreferenceHandler(SettingsFragment fragment) {
    this.fragment = fragment;
  }

  void onSourcesChanged(SharedPreferences prefs, String key) {
    Set<String> sourcesSet = prefs.getStringSet(key, null);
    // setValues writes the defaults back, which can fire this listener again with a non-empty set.
    if (sourcesSet.size() == 0) {
      DialogHelper.getInstance().showDialog(fragment.getContext(), R.string.pref_select_source);
      Set<String> values = AppSettings.defaultSources();
      ((MultiSelectListPreference) fragment.findPreference(key)).setValues(values);
    } else if (!sourcesSet.equals(AppSettings.sources)) {
      sourcesChanged = true;
      AppSettings.setSources(sourcesSet);
    }
  }

  void refreshMap(FragmentActivity activity) {
    if (sourcesChanged) {
      StationRegistry.removeUnsourced();
      MapFragment mapFragment = (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("mapFragment");
      if (mapFragment != null) {
        mapFragment.resetStations();
      }
    }
  }
}
