/*
 * Configures one home-screen widget. loadSettings reads the widget id, starting station, bars
 * count and, for premium users, the unit and colour options from the launching intent or the
 * "WidgetSettings" preferences; setupViews then unlocks or locks the controls to match. The
 * station comes from StationsSelectActivity, whose result may also report a purchase, while the
 * checkboxes and colour pickers write straight into fields. ok() requires a picked station and may
 * show a disclaimer before applyAndClose saves through saveSettings and, if something changed,
 * refreshes the widget; otherwise, and on back, cancel closes with RESULT_CANCELED.
 */
package pl.nortenex.polishairpollution.widget;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;

import pl.nortenex.polishairpollution.AirPollutionWidget;
import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.BillingHelper;
import pl.nortenex.polishairpollution.ColorPanelView;
import pl.nortenex.polishairpollution.ColorWheelView;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.activity.stationsselect.StationsSelectActivity;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.views.ColorPickerFragment;
import pl.nortenex.views.RibbonSpinnerAdapter;

public class SettingsWidgetActivity extends AppCompatActivity {
    /**
     * Eight colour keys, indexed like customColorValues and the colour panels: colorClick parses a
     * panel's tag as the index, and saveSettings writes customColorValues[i] under
     * colorPrefKeys[i].
     */
    private static final String[] colorPrefKeys = {"pref_color_very_good", "pref_color_good", "pref_color_average",
            "pref_color_bad", "pref_color_very_bad", "pref_color_very_very_bad", "pref_color_very3_bad",
            "pref_color_very4_bad"};
    /**
     * The widget being configured; it also suffixes the per-widget keys in saveSettings.
     */
    private int widgetId;
    private boolean isPro;
    private boolean customColors;
    private boolean appColors;
    private boolean customBackground;
    /**
     * Colours picked in this session; null entries were never picked, and their stored values are
     * left untouched.
     */
    private Integer[] customColorValues = new Integer[colorPrefKeys.length];
    /**
     * The station the widget had when the screen opened, or null for a new widget; saveSettings
     * compares it with pickedStation to detect a change.
     */
    private StationId station;
    /**
     * The station currently chosen; it stays null until readStationFromIntent sees an "id" extra,
     * and ok() refuses to save while it is null.
     */
    private StationId pickedStation;
    /**
     * The bars count the screen opened with; saveSettings compares the spinner against it.
     */
    private int barsNumber;
    private int selectedUnit;
    private SharedPreferences prefs;
    /**
     * Starts true, and the colour pickers only ever set it to true, so a pro save writes the
     * colours and reports a change.
     */
    private boolean colorsChanged = true;
    /**
     * The same default ColorWidgetSettings uses when no background colour is stored.
     */
    private int backgroundColor = 0xaa676767;

    /**
     * Missing extras leave widgetId invalid, and an "id" of -1 means the widget has no station
     * yet. For pro users, a known station means the colour options come from the intent extras;
     * otherwise the last values saved in "WidgetSettings" are used. Non-pro users keep unit 0 and
     * all colour flags false.
     */
    private void loadSettings(boolean isPro) {
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            int stationIndex = extras.getInt("id", -1);
            if (stationIndex != -1){
                // Without a "source" extra, the station is taken from the "gios" source.
                String sourceKey = extras.getString("source", "gios");
                station = new StationId(sourceKey, stationIndex);
            }
            barsNumber = extras.getInt("barsNumber", 5);

            if (isPro) {
                selectedUnit = extras.getInt("selectedUnit", 0);
                if (station != null) {
                    customColors = extras.getBoolean("customColors");
                    appColors = extras.getBoolean("appColors");
                    customBackground = extras.getBoolean("customBackground");
                    backgroundColor = extras.getInt("customBackgroundColor");
                } else {
                    SharedPreferences widgetPrefs = getSharedPreferences("WidgetSettings", MODE_PRIVATE);
                    customColors = widgetPrefs.getBoolean("customColors", false);
                    appColors = widgetPrefs.getBoolean("appColors", false);
                    customBackground = widgetPrefs.getBoolean("customBackground", false);
                    backgroundColor = widgetPrefs.getInt("customBackgroundColor", 0xaa676767);
                }
            }
        }
        // finish() only schedules closing, so onCreate still goes on to setupViews.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    /**
     * Builds the control state from the fields loadSettings filled, so it must run after it.
     * afterPurchase is true when re-run after a purchase, which keeps the current station choice
     * and replaces the bars adapter.
     */
    private void setupViews(boolean isPro, boolean afterPurchase) {
        final TextView unitText = findViewById(R.id.unitText);
        final TextView colorsText = findViewById(R.id.colorsText);
        Spinner barsSpinner = findViewById(R.id.barsNumberSpinner);
        Spinner unitSpinner = findViewById(R.id.unitSpinner);
        CheckBox customBackgroundCheckBox = findViewById(R.id.customBackgroundColorCheckBox);
        final CheckBox customColorsCheckBox = findViewById(R.id.customColorsCheckBox);
        final CheckBox appColorsCheckBox = findViewById(R.id.appColorsCheckBox);
        final RelativeLayout customColorsLay = findViewById(R.id.customColorsLay);
        ImageView unitProRibbon = findViewById(R.id.proRibbonImage);
        ImageView colorsProRibbon = findViewById(R.id.proRibbonImage2);
        final TextView selectStationText = findViewById(R.id.selectStationText);

        // Reads the same "id" extra as loadSettings, but into pickedStation, which is what gets
        // saved. Only the first setup reads it, so a purchase keeps the station picked since.
        if (!afterPurchase) readStationFromIntent(getIntent());
        // The selector starts from the current pick, else the original station, else no
        // preselection; its result returns to onActivityResult with request code 7777.
        selectStationText.setOnClickListener(v -> {
            Intent intent = new Intent(SettingsWidgetActivity.this, StationsSelectActivity.class);
            intent.putExtra("widget", true);
            if (pickedStation == null) {
                if (station != null) {
                    intent.putExtra("stationId", station.getIndex());
                    intent.putExtra("stationSource", station.getKey());
                }
            } else {
                intent.putExtra("stationId", pickedStation.getIndex());
                intent.putExtra("stationSource", pickedStation.getKey());
            }
            startActivityForResult(intent, 7777);
        });

        if (!isPro) {
            unitSpinner.setEnabled(false);
            customColorsCheckBox.setEnabled(false);
            customColorsCheckBox.setChecked(false);
            customBackgroundCheckBox.setEnabled(false);
            customBackgroundCheckBox.setChecked(false);
            customColorsLay.setVisibility(View.GONE);
            unitText.setEnabled(false);
            colorsText.setEnabled(false);
            unitProRibbon.setVisibility(View.VISIBLE);
            colorsProRibbon.setVisibility(View.VISIBLE);
            // Indices into pref_bars_number_widget_val, handed to RibbonSpinnerAdapter as the
            // entries to disable for non-pro users.
            int[] valuesToDisable = {1, 2, 3, 5, 6};
            barsSpinner.setAdapter(new RibbonSpinnerAdapter(this,
                    android.R.layout.simple_spinner_item,
                    getResources().getStringArray(R.array.pref_bars_number_widget_val),
                    valuesToDisable));
        } else {
            // After a purchase, the bars adapter is rebuilt with no disabled entries; on the first
            // pro setup, the spinner keeps the adapter it already has.
            if (afterPurchase) {
                barsSpinner.setAdapter(new RibbonSpinnerAdapter(this,
                        android.R.layout.simple_spinner_item,
                        getResources().getStringArray(R.array.pref_bars_number_widget_val),
                        null));
            }
            unitSpinner.setEnabled(true);
            customColorsCheckBox.setEnabled(true);
            customBackgroundCheckBox.setEnabled(true);
            unitText.setEnabled(true);
            colorsText.setEnabled(true);
            unitProRibbon.setVisibility(View.GONE);
            colorsProRibbon.setVisibility(View.GONE);

            if (selectedUnit != 0)
                unitSpinner.setSelection(selectedUnit);
            // Calling the click handler shows the background panel, just as a user tap would.
            if (customBackground) {
                customBackgroundCheckBox.setChecked(true);
                customBackgroundColorCheckBoxClick(customBackgroundCheckBox);
            }
            if (customColors) {
                customColorsCheckBox.setChecked(true);
                customColorsLay.setVisibility(View.VISIBLE);
            }
            /*
               App colors enabled in settings
             */
            if (prefs.getBoolean("pref_colors", false) && !prefs.getBoolean("pref_colors_widget", true)) {
                if (appColors) {
                    appColorsCheckBox.setChecked(true);
                    setCustomColorsHidden(true);
                }
            } else {
                // App colours can be chosen only when pref_colors is on and pref_colors_widget is
                // off in the app preferences; otherwise this box stays disabled.
                appColorsCheckBox.setEnabled(false);
            }
            updateBackgroundPanel();
            updateColorPanels();
        }

        // Spinner positions are the count minus one, so 5 bars selects position 4; saveSettings
        // adds the one back.
        barsSpinner.setSelection(barsNumber - 1);
    }

    /**
     * Saves, then either refreshes the widget, returns RESULT_OK with its id and broadcasts
     * PreferencesUpdated to AirPollutionWidget, or, when nothing changed, leaves through cancel.
     */
    private void applyAndClose() {
        boolean settingsChanged = saveSettings(BillingHelper.isPremium());

        if (settingsChanged) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // Pushes a fresh widget_lay layout for this widget id before the result and broadcast.
            RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget_lay);
            appWidgetManager.updateAppWidget(widgetId, views);

            Intent resultValue = new Intent(this, AirPollutionWidget.class);
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    widgetId);
            setResult(RESULT_OK, resultValue);

            Intent intent = new Intent(this, AirPollutionWidget.class);
            intent.setAction("pl.nortenex.polishairpollution.PreferencesUpdated");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    widgetId);
            sendBroadcast(intent);

            finish();
        } else {
            cancel(null);
        }
    }

    /**
     * Used for both the launching intent and the selector's result. Without an "id", the label
     * reverts to "select" and pickedStation keeps its previous value.
     */
    private void readStationFromIntent(Intent payload) {
        TextView selectStationText = findViewById(R.id.selectStationText);
        int pickedId = payload.getIntExtra("id", -1);

        if (pickedId != -1) {
            String source = payload.getStringExtra("source");

            pickedStation = new StationId(source, pickedId);

            String city = payload.getStringExtra("city");
            String street = payload.getStringExtra("street");
            if (city != null) {
                String text = city;
                if (street != null && !street.isEmpty()) {
                    // For example, city "A" and street "B" give "<b>A</b>, B", showing the city in
                    // bold; an empty street shows the city alone.
                    text = "<b>" + city + "</b>, " + street;
                }
                selectStationText.setText(Html.fromHtml(text));
            } else {
                // A station with no city shows the no-data symbol.
                selectStationText.setText(R.string.no_data_symbol);
            }
        } else {
            selectStationText.setText(R.string.select);
        }
    }

    /**
     * Save settings
     *
     * @param isPro is pro
     * @return true if the station, the bars number or the colors changed
     */
    private boolean saveSettings(boolean isPro) {
        // Needs a non-null pickedStation, which ok() ensures. For a new widget, station is null
        // and equals(null) is false by contract, so this starts true.
        boolean settingsChanged = !pickedStation.equals(station);

        // Save preferences
        SharedPreferences preferences = getSharedPreferences("WidgetSettings", MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // The station, bars and unit keys carry the widget id, so each widget keeps its own; the
        // colour keys below are shared by all widgets.
        edit.putInt("stationId" + widgetId, pickedStation.getIndex());
        edit.putString("stationSource" + widgetId, pickedStation.getKey());
        Spinner barsSpinner = findViewById(R.id.barsNumberSpinner);
        int barsNumber = barsSpinner.getSelectedItemPosition() + 1;
        edit.putInt("barsNumber" + widgetId, barsNumber);
        if (barsNumber != this.barsNumber) {
            settingsChanged = true;
        }
        if (isPro) {
            Spinner unitSpinner = findViewById(R.id.unitSpinner);
            // The unit is saved but never compared with selectedUnit, so changing it alone does
            // not set settingsChanged here.
            int unit = unitSpinner.getSelectedItemPosition();
            edit.putInt("selectedUnit" + widgetId, unit);
            edit.putBoolean("customColors", customColors);
            edit.putBoolean("appColors", appColors);
            edit.putBoolean("customBackground", customBackground);
            if (colorsChanged) {
                for (int i = 0; i < customColorValues.length; i++) {
                    if (customColorValues[i] != null) {
                        edit.putInt(colorPrefKeys[i], customColorValues[i]);
                    }
                }
                edit.putInt("customBackgroundColor", backgroundColor);
                settingsChanged = true;
            }
        }
        // commit writes synchronously, so the values are stored before applyAndClose sends its
        // broadcast.
        edit.commit();

        return settingsChanged;
    }

    /**
     * Rebuilds the controls only when the selector reports a purchase and BillingHelper confirms
     * premium.
     */
    private void handleProPurchase(Intent payload) {
        boolean purchaseReceived = payload.getBooleanExtra("proPurchased", false);
        if (purchaseReceived) {
            if (BillingHelper.isPremium()) {
                setupViews(true, true);
            }
        }
    }

    private void updateBackgroundPanel() {
        ColorPanelView backgroundColorPanel = findViewById(R.id.backgroundColorPanel);
        backgroundColorPanel.setColor(backgroundColor);
    }

    private void setCustomColorsHidden(boolean hidden) {
        final View colorsContainer = findViewById(R.id.colorsContainer);
        // Ticking app colours hides the custom colour panels.
        colorsContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void updateColorPanels() {
        // The panels show the scale AppPrefs returns, which needs at least eight entries for the
        // loop below.
        final int[] colorsArgb = AppPrefs.getColorScale(this, true);

        final int[] colorPanelsIds = {R.id.color0Panel, R.id.color1Panel, R.id.color2Panel, R.id.color3Panel,
                R.id.color4Panel, R.id.color5Panel, R.id.color6Panel, R.id.color7Panel};
        ColorPanelView colorPanelView;
        int i = 0;
        for (int colorPanelId : colorPanelsIds) {
            colorPanelView = findViewById(colorPanelId);
            colorPanelView.setColor(colorsArgb[i]);
            i++;
        }
    }

    private void showDisclaimerDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_disclaimer, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsWidgetActivity.this, R.style.DialogTheme);
        builder.setView(v);
        CheckBox checkBox = v.findViewById(R.id.dontShowCheckbox);
        builder.setTitle(R.string.disclaimer_title);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Ticking the box stores showDisclaimer as false in the app preferences, so ok()
                // skips this dialog next time.
                if (checkBox.isChecked()) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("showDisclaimer", false);
                    edit.apply();
                }
                applyAndClose();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showSelectStationDialog() {
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_fragment, null);
        TextView text = v.findViewById(R.id.dialogText);
        text.setText(R.string.select_station_dialog);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsWidgetActivity.this, R.style.DialogTheme);
        builder.setView(v);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void appColorsCheckBoxClick(View v) {
        appColors = ((CheckBox) v).isChecked();
        setCustomColorsHidden(appColors);
    }

    /**
     * v is unused, so code passes null. The result intent carries the HideMenu action, and a
     * broadcast with the same action goes to AirPollutionWidget with the widget id.
     */
    public void cancel(View v) {
        Intent intent = new Intent();
        intent.setAction("pl.nortenex.polishairpollution.HideMenu");
        setResult(RESULT_CANCELED, intent);

        intent = new Intent(this, AirPollutionWidget.class);
        intent.setAction("pl.nortenex.polishairpollution.HideMenu");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                widgetId);
        sendBroadcast(intent);
        finish();
    }

    public void colorClick(View v) {
        // The panel's tag is its index into customColorValues and colorPrefKeys; child 0 is the
        // category label and child 1 the colour panel.
        final int colorPosition = Integer.parseInt((String) v.getTag());
        RelativeLayout rl = (RelativeLayout) v;
        final ColorPanelView panel = (ColorPanelView) rl.getChildAt(1);
        final ColorWheelView cv = new ColorWheelView(this, null, panel.getColor());
        TextView categoryName = (TextView) rl.getChildAt(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsWidgetActivity.this, R.style.DialogTheme);
        builder.setView(cv);
        final CharSequence categoryNameText = categoryName.getText();
        builder.setTitle(categoryNameText);
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A selectedColor of 0 counts as no choice, so the panel and stored values stay as
                // they were.
                if (cv.selectedColor != 0) {
                    panel.setColor(cv.selectedColor);
                    customColorValues[colorPosition] = cv.selectedColor;
                    colorsChanged = true;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Also called from setupViews to show the panel for a saved custom background.
     */
    public void customBackgroundColorCheckBoxClick(View v) {
        View backgroundColorPanel = findViewById(R.id.backgroundColorPanel);
        boolean isChecked = ((CheckBox) v).isChecked();
        if (isChecked) {
            backgroundColorPanel.setVisibility(View.VISIBLE);
            customBackground = true;
        } else {
            backgroundColorPanel.setVisibility(View.GONE);
            customBackground = false;
        }
    }

    public void customColorsCheckBoxClick(View v) {
        RelativeLayout customColorsLay = findViewById(R.id.customColorsLay);
        boolean isChecked = ((CheckBox) v).isChecked();
        if (isChecked) {
            customColorsLay.setVisibility(View.VISIBLE);
            customColors = true;
        } else {
            customColorsLay.setVisibility(View.GONE);
            customColors = false;
        }
    }

    /**
     * Picks the widget background colour, which saveSettings stores under customBackgroundColor.
     */
    public void newColorPickerClick(View v) {
        final ColorPanelView panel = (ColorPanelView) v;
        ColorPickerFragment colorPickerDialog = ColorPickerFragment.newInstance(panel.getColor());
        colorPickerDialog.setOnColorSelectedListener(new ColorPickerFragment.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                panel.setColor(color);
                backgroundColor = color;
                colorsChanged = true;
            }
        });
        colorPickerDialog.showDialog(getSupportFragmentManager(), "colorPickerDialog");
    }

    /**
     * Blocks saving until a station is picked, then shows the disclaimer unless it was turned off;
     * the disclaimer's OK button calls applyAndClose.
     */
    public void ok(View v) {
        if (pickedStation == null) {
            showSelectStationDialog();
            return;
        }
        boolean showDisclaimer = prefs.getBoolean("showDisclaimer", true);
        if (showDisclaimer) {
            showDisclaimerDialog();
        } else {
            applyAndClose();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The selector's result can carry a purchase flag as well as the station, so the purchase
        // is handled first and the label is set afterwards.
        if (requestCode == 7777 && resultCode == RESULT_OK) {
            handleProPurchase(data);
            readStationFromIntent(data);
        } else if (requestCode == 8104 && resultCode == RESULT_OK) {
            // A RESULT_OK with request code 8104 rebuilds the controls in pro mode.
            setupViews(true, true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        cancel(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupViews, ok() and the disclaimer read these app preferences, so they are loaded
        // before anything else.
        prefs = AppPrefs.getPrefs(this);
        AppPrefs.applyLanguage(this);
        AppPrefs.applyDayNightMode(this);
        AppSettings.loadSources(prefs);
        // Any exit before applyAndClose sets RESULT_OK leaves the widget host with a cancelled
        // result.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_settings_activity);
        // isPro records whether initialize bound billing and governs the release in onDestroy. The
        // views use proVersion instead.
        isPro = BillingHelper.initialize(this);
        BillingHelper.refresh();
        boolean proVersion = BillingHelper.isPremium();
        // loadSettings must run before setupViews, which reads the fields it fills.
        loadSettings(proVersion);
        setupViews(proVersion, false);
    }

    @Override
    public void onDestroy() {
        // Releases billing only when initialize bound it.
        if (isPro) {
            BillingHelper.releaseBilling();
        }
        super.onDestroy();
    }

    public void proRibbonClick(View v) {
        BillingHelper.startBuyActivity(this);
    }
}
