/*
 * Shows the settings screen and applies changes as they happen. The screen is built from common
 * preferences plus either a free set, whose items open the purchase flow, or a pro set with color
 * items and a widget-color checkbox that switches those items on and off. The fragment listens to
 * the shared preferences: language and day/night changes are applied and the activity is
 * recreated, while source changes go to SourcesPreferenceHandler and reach the map only in
 * onPause. Map fade and nearest-station changes are passed straight to the map and list fragments
 * found by tag.
 */
package pl.nortenex.polishairpollution.settings;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.support.v7.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import pl.nortenex.polishairpollution.AirPollutionWidget;
import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.details2.MapFragment;
import pl.nortenex.polishairpollution.list.StationListFragment;
import pl.nortenex.polishairpollution.location.PermissionHelper;
import pl.nortenex.polishairpollution.ui2.DialogHelper;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.views.ReflectivePreferenceFragment;

public class SettingsFragment extends ReflectivePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

  private boolean proMode;
  private SourcesPreferenceHandler sourcesHandler;

  /**
   * Only called on the pro screen, where all eight keys have been inflated; on the free screen
   * findPreference would not find them.
   */
  private void setColorPrefsEnabled(boolean enabled) {
    findPreference("pref_color_very4_bad").setEnabled(enabled);
    findPreference("pref_color_very3_bad").setEnabled(enabled);
    findPreference("pref_color_very_very_bad").setEnabled(enabled);
    findPreference("pref_color_very_bad").setEnabled(enabled);
    findPreference("pref_color_bad").setEnabled(enabled);
    findPreference("pref_color_average").setEnabled(enabled);
    findPreference("pref_color_good").setEnabled(enabled);
    findPreference("pref_color_very_good").setEnabled(enabled);
  }

  private void buildPreferences(boolean proMode, boolean clearPrevious) {
    // Removing the old items first keeps a rebuild from stacking a second copy onto the screen.
    if (clearPrevious) {
      PreferenceScreen ps = getPreferenceScreen();
      if (ps != null) ps.removeAll();
    }
    inflatePreferences(R.xml.preferences_common);
    if (!proMode) {
      inflatePreferences(R.xml.preferences_free);
      // Returning true consumes the click, so the free item itself does nothing beyond opening the
      // purchase flow.
      Preference.OnPreferenceClickListener freePrefsClickListener = preference -> {
        BillingHelper.startBuyActivity(getActivity());
        return true;
      };
      findPreference("pref_unit").setOnPreferenceClickListener(freePrefsClickListener);
      findPreference("pref_colors").setOnPreferenceClickListener(freePrefsClickListener);
      findPreference("pref_daynight").setOnPreferenceClickListener(freePrefsClickListener);
    } else {
      inflatePreferences(R.xml.preferences_pro);

      findPreference("pref_color_very4_bad").setTitle(R.string.n1000p);
      findPreference("pref_color_very3_bad").setTitle(R.string.n8011000);
      findPreference("pref_color_very_very_bad").setTitle(R.string.n601800);
      findPreference("pref_color_very_bad").setTitle(R.string.n401600);
      findPreference("pref_color_bad").setTitle(R.string.n201400);
      findPreference("pref_color_average").setTitle(R.string.n101200);
      findPreference("pref_color_good").setTitle(R.string.n51100);
      findPreference("pref_color_very_good").setTitle(R.string.n050);

      SharedPreferences prefs = getActivity().getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);
      // The widget checkbox is usable only when customColors is true and appColors is false. For
      // example, customColors true with appColors left at its default of true disables it.
      if (!prefs.getBoolean("customColors", false) || prefs.getBoolean("appColors", true)) {
        findPreference("pref_colors_widget").setEnabled(false);
      } else {
        CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("pref_colors_widget");
        checkBoxPreference.setOnPreferenceClickListener(preference -> {
          // By the time this listener runs, the checkbox has already toggled. Checking it
          // therefore disables the eight color items, and unchecking it enables them.
          setColorPrefsEnabled(!((CheckBoxPreference) preference).isChecked());
          return false;
        });
        // Applies the same rule to the saved state when the screen is first built.
        if (checkBoxPreference.isChecked()) setColorPrefsEnabled(false);
      }
    }
  }

  /**
   * Only delegates. SourcesPreferenceHandler calls it to reach the sources preference.
   */
  @Override
  public Preference findPreference(CharSequence key) {
    return super.findPreference(key);
  }

  /**
   * Rebuilds as the pro layout, clearing whatever is shown first.
   */
  public void bindPreferenceScreen() {
    buildPreferences(true, true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
    Activity activity = getActivity();
    AppPrefs.applyLanguage(activity);
    AppPrefs.applyDayNightMode(activity);
    // proMode only decides whether billing is disposed in onDestroy. The layout follows
    // isPremium.
    proMode = BillingHelper.initialize(activity);
    boolean validProPurchase = BillingHelper.isPremium();
    // No clearing is needed here, because nothing has been inflated yet.
    buildPreferences(validProPurchase, false);

    AppPrefs.getPrefs(activity).
        registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
    ((InfoNewActivity) getActivity()).updateToolbar(R.drawable.chimney, getString(R.string.settings), R.id.settings, false, true, false);
    return super.onCreateView(inflater, container, b);
  }

  @Override
  public void onDestroy() {
    // Billing is disposed only when initialize reported success in onCreate.
    if (proMode) {
      BillingHelper.disposeBilling();
    }
    PreferenceManager.getDefaultSharedPreferences(getActivity()).
        unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      navigateUp();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    //save changes if any
    if (sourcesHandler != null) sourcesHandler.refreshMap(getActivity());
    // Reloads AppSettings on every pause, so values changed on this screen are in effect once the
    // user leaves it.
    AppSettings.load(this.getContext());
    super.onPause();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Hides and disables the refresh and share actions while settings are shown.
    MenuItem item = menu.findItem(R.id.action_refresh);
    item.setVisible(false).setEnabled(false);
    item = menu.findItem(R.id.action_share);
    item.setVisible(false).setEnabled(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    PermissionHelper helper = new PermissionHelper();
    // Checked on every resume. Without location permission, a snackbar offers to request it.
    if (!helper.hasLocationPermission(getActivity(), this, false)) {
      DialogHelper.getInstance().showSnackbarAction(getView(), R.string.location_no_access, R.string.enable, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          helper.requestLocationPermission(SettingsFragment.this);
        }
      });
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only language and day/night reach recreate at the end. Every other key, handled or not,
    // returns early.
    if (key.equals("pref_lang")) {
      AppPrefs.applyLanguage(getContext());
      sendWidgetUpdate();
    } else if (key.equals("pref_daynight")) {
      AppPrefs.applyDayNightMode(getContext());
    } else if (key.equals("pref_sources")) {
      // Created lazily and kept so onPause can later apply any source change to the map.
      if (sourcesHandler == null) sourcesHandler = new SourcesPreferenceHandler(this);
      sourcesHandler.onSourcesChanged(sharedPreferences, key);
      // No recreate here. The map is updated in onPause through refreshMap.
      return;
    } else if (key.equals("pref_map_fade")) {
      MapFragment mapFragment = (MapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("mapFragment");
      if (mapFragment != null) {
        // A missing value counts as enabled.
        mapFragment.setFadeEnabled(sharedPreferences.getBoolean(key, true));
      }

      return;
    } else if (key.equals("pref_nearest_stations")) {
      // "0" means off. A missing value is read as "1", so it counts as on, and switching on does
      // nothing here.
      boolean enabled = !sharedPreferences.getString(key, "1").equals("0");
      if (!enabled) {
        AppSettings.nearestStations = 0;
        StationListFragment slf = (StationListFragment) getActivity()
            .getSupportFragmentManager().
                findFragmentByTag("userList");
        if (slf != null) slf.onLocationUnchanged();
      }
      return;
    } else return;
    // Recreating the activity redraws it with the newly applied language or day/night mode.
    getActivity().recreate();
  }

  private void navigateUp() {
    Intent upIntent = NavUtils.getParentActivityIntent(getActivity());
    NavUtils.navigateUpTo(getActivity(), upIntent);
  }

  private void sendWidgetUpdate() {
    Activity activity = getActivity();
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);
    ComponentName componentName = new ComponentName(activity, AirPollutionWidget.class);
    int[] ids = appWidgetManager.getAppWidgetIds(componentName);
    // The broadcast is sent only when at least one widget of this provider is placed.
    if (ids != null && ids.length > 0) {
      Intent intent = new Intent(getActivity(), AirPollutionWidget.class);
      intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
      activity.sendBroadcast(intent);
    }
  }

}
