package pl.nortenex.polishairpollution;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.nortenex.polishairpollution.database.fire.AirQualityCalculator;
import pl.nortenex.polishairpollution.database.fire.StationId;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.database.fire.listeners.AbstractStationSync;
import pl.nortenex.polishairpollution.database.fire.listeners.StationSetSync;
import pl.nortenex.polishairpollution.pollution.PollutionWithoutStation;
import pl.nortenex.polishairpollution.prefs.StationPreferenceStore;
import pl.nortenex.polishairpollution.ui.ImageUtils;
import pl.nortenex.polishairpollution.util.StationRegistry;
import pl.nortenex.polishairpollution.widget.ColorWidgetSettings;
import pl.nortenex.polishairpollution.widget.SettingsWidgetActivity;
import pl.nortenex.polishairpollution.widget.StationWidgetSettings;

/**
 * Home screen widget showing one station's name, time and latest bars, from the settings that
 * SettingsWidgetActivity saves in "WidgetSettings". A tap shows a menu with refresh and the
 * widget settings; HideMenu, a tap on the menu, or any redraw hides it again.
 */
public class AirPollutionWidget extends AppWidgetProvider {

    private static final String ACTION_PREFERENCES_UPDATED = "pl.nortenex.polishairpollution.PreferencesUpdated";
    private static final String ACTION_SHOW_MENU = "pl.nortenex.polishairpollution.ShowMenu";
    private static final String ACTION_HIDE_MENU = "pl.nortenex.polishairpollution.HideMenu";
    /**
     * The layout's own background, also ColorWidgetSettings' default.
     */
    private static final int DEFAULT_BACKGROUND = 0xaa676767;

    /**
     * The seven bar slots of widget_lay, as many as the largest bar count.
     */
    private static final int[] barIds = {R.id.widgetBar0, R.id.widgetBar1, R.id.widgetBar2, R.id.widgetBar3,
            R.id.widgetBar4, R.id.widgetBar5, R.id.widgetBar6};
    private static final int[] barImageIds = {R.id.widgetBarImage0, R.id.widgetBarImage1, R.id.widgetBarImage2,
            R.id.widgetBarImage3, R.id.widgetBarImage4, R.id.widgetBarImage5, R.id.widgetBarImage6};
    private static final int[] valueTextIds = {R.id.widgetValueText0, R.id.widgetValueText1, R.id.widgetValueText2,
            R.id.widgetValueText3, R.id.widgetValueText4, R.id.widgetValueText5, R.id.widgetValueText6};
    private static final int[] unitTextIds = {R.id.widgetUnitText0, R.id.widgetUnitText1, R.id.widgetUnitText2,
            R.id.widgetUnitText3, R.id.widgetUnitText4, R.id.widgetUnitText5, R.id.widgetUnitText6};
    private static final int[] nameTextIds = {R.id.widgetNameText0, R.id.widgetNameText1, R.id.widgetNameText2,
            R.id.widgetNameText3, R.id.widgetNameText4, R.id.widgetNameText5, R.id.widgetNameText6};

    /**
     * Old widget preferences are migrated here, not on every redraw: the system sends this update
     * to the placed widgets when the app is updated.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        new StationPreferenceStore().migrateSelectedStations(appWidgetIds,
                context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE));
        updateWidgets(context, appWidgetManager, appWidgetIds, false);
    }

    /**
     * AppWidgetProvider handles APPWIDGET_UPDATE (and the other system actions) in super. The
     * app's own actions carry a single widget id, as SettingsWidgetActivity sends them.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        String action = intent.getAction();
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (ACTION_PREFERENCES_UPDATED.equals(action) || ACTION_HIDE_MENU.equals(action)) {
            updateWidgets(context, appWidgetManager, new int[]{widgetId}, false);
        } else if (ACTION_SHOW_MENU.equals(action)) {
            updateWidgets(context, appWidgetManager, new int[]{widgetId}, true);
        }
    }

    /**
     * A widget with a station is drawn loading at once and again as its station and its
     * measurements arrive; a widget without one is drawn once.
     */
    private void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean showMenu) {
        SharedPreferences prefs = context.getSharedPreferences("WidgetSettings", Context.MODE_PRIVATE);
        AppPrefs.applyLanguage(context);

        // Billing is bound only for the check, and released again if it was bound here, so the
        // main screen can still bind it with its own handler.
        Context appContext = context.getApplicationContext();
        boolean bound = BillingHelper.initialize(appContext);
        boolean isPro = BillingHelper.isPremium();
        if (bound) {
            BillingHelper.releaseBilling();
        }
        ColorWidgetSettings colorSettings = new ColorWidgetSettings(prefs, isPro);

        for (int widgetId : appWidgetIds) {
            int index = prefs.getInt("stationId" + widgetId, -1);
            if (index == -1) {
                appWidgetManager.updateAppWidget(widgetId, buildViews(appContext, widgetId, null, colorSettings,
                        null, null, false, showMenu));
                continue;
            }
            StationId station = new StationId(prefs.getString("stationSource" + widgetId, "gios"), index);
            StationWidgetSettings settings = new StationWidgetSettings(widgetId, station, prefs, isPro);
            new WidgetLoader(appContext, appWidgetManager, settings, colorSettings, showMenu).start();
        }
    }

    /**
     * Every view property is set on each draw, since the host may apply the views onto the ones
     * it already shows. A null settings draws the widget with no station; until loaded, the
     * progress shows instead of the bars.
     */
    private static RemoteViews buildViews(Context context, int widgetId, StationWidgetSettings settings,
                                          ColorWidgetSettings colorSettings, StationInfo info,
                                          StationMeasurements measurements, boolean loaded, boolean showMenu) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_lay);

        views.setInt(R.id.widgetRoot, "setBackgroundColor",
                colorSettings.isCustomBackground() ? colorSettings.getBackgroundColor() : DEFAULT_BACKGROUND);
        views.setTextViewText(R.id.widgetDateText, "");
        views.setTextColor(R.id.widgetDateText, Color.WHITE);

        boolean barsShown = false;
        if (settings == null) {
            views.setTextViewText(R.id.widgetStationText, context.getString(R.string.select));
            views.setViewVisibility(R.id.widgetProgressBar, View.GONE);
            views.setViewVisibility(R.id.widgetNoDataText, View.GONE);
        } else {
            String name = info != null ? info.getSingleLineName() : null;
            views.setTextViewText(R.id.widgetStationText, name != null ? name : context.getString(R.string.no_data_symbol));
            views.setViewVisibility(R.id.widgetProgressBar, loaded ? View.GONE : View.VISIBLE);
            if (loaded && measurements != null) {
                barsShown = bindBars(context, views, settings, colorSettings, measurements);
            }
            views.setViewVisibility(R.id.widgetNoDataText, loaded && !barsShown ? View.VISIBLE : View.GONE);
        }
        views.setViewVisibility(R.id.widgetBarsLayout, barsShown ? View.VISIBLE : View.GONE);

        views.setViewVisibility(R.id.widgetMenuLayout, showMenu ? View.VISIBLE : View.GONE);
        views.setOnClickPendingIntent(R.id.widgetRoot, buildBroadcast(context, widgetId, ACTION_SHOW_MENU));
        views.setOnClickPendingIntent(R.id.widgetMenuLayout, buildBroadcast(context, widgetId, ACTION_HIDE_MENU));
        views.setOnClickPendingIntent(R.id.widgetRefreshButton,
                buildBroadcast(context, widgetId, AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        views.setOnClickPendingIntent(R.id.widgetSettingsButton, PendingIntent.getActivity(context, widgetId,
                buildSettingsIntent(context, widgetId, settings, colorSettings, info), PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /**
     * Fills the first barsNumber slots the way the station cards fill their rows, in the
     * widget's unit and colours, and hides the other slots. Returns false when no record could
     * be shown.
     */
    private static boolean bindBars(Context context, RemoteViews views, StationWidgetSettings settings,
                                    ColorWidgetSettings colorSettings, StationMeasurements measurements) {
        int barsNumber = settings.getBarsNumber();
        int unit = settings.getSelectedUnit();
        int maxIndex = AirQualityCalculator.getInstance().getIndexUpTo(measurements, barsNumber);
        String[] names = context.getResources().getStringArray(R.array.pollutionType_array);
        int[] bands = getBands(context, colorSettings);
        List<PollutionWithoutStation> list = AirQualityCalculator.getInstance().getMeasurementList(measurements);

        int row = 0;
        for (PollutionWithoutStation record : list) {
            if (row == barsNumber) {
                break;
            }
            if (record.type < 0 || record.type >= 8 || record.level == -8684677) {
                continue;
            }
            // The first shown record gives the time, as on the cards.
            if (row == 0) {
                bindDate(views, record.date);
            }
            // Unit modes as on the cards: 0 percent, 1 value with unit, 2 percent with the value
            // in brackets, 3 value with the percent in brackets.
            CharSequence valueText = "";
            CharSequence unitText = "";
            if (unit == 0) {
                valueText = record.percent + "%";
            } else if (unit == 1) {
                valueText = String.valueOf(record.value);
                unitText = Html.fromHtml(context.getString(R.string.ugm3oneline));
            } else if (unit == 2) {
                valueText = record.percent + "%";
                unitText = "(" + record.value + ")";
            } else if (unit == 3) {
                valueText = String.valueOf(record.value);
                unitText = "(" + record.percent + "%)";
            }
            views.setTextViewText(valueTextIds[row], valueText);
            views.setTextViewText(unitTextIds[row], unitText);
            views.setTextViewText(nameTextIds[row], Html.fromHtml(names[record.type]));

            if (bands != null) {
                record.computeLevelFromBands(bands);
            }
            // ImageUtils draws the bar into an ImageView; the widget takes its bitmap.
            ImageView barImage = new ImageView(context);
            ImageUtils.showBar(record.level, barImage, record.percent, maxIndex, false);
            views.setImageViewBitmap(barImageIds[row], ((BitmapDrawable) barImage.getDrawable()).getBitmap());
            views.setViewVisibility(barImageIds[row], View.VISIBLE);
            views.setViewVisibility(barIds[row], View.VISIBLE);
            row++;
        }
        int shown = row;
        // Slots within the bar count but without a record show the no-data symbol, like the
        // cards' empty rows; slots beyond the bar count are hidden.
        for (; row < barIds.length; row++) {
            views.setTextViewText(valueTextIds[row], "");
            views.setTextViewText(unitTextIds[row], "");
            views.setTextViewText(nameTextIds[row], context.getString(R.string.no_data_symbol));
            views.setViewVisibility(barImageIds[row], View.GONE);
            views.setViewVisibility(barIds[row], row < barsNumber ? View.VISIBLE : View.GONE);
        }
        return shown > 0;
    }

    /**
     * Same format as the cards. A reading older than the refresh interval turns red.
     */
    private static void bindDate(RemoteViews views, long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        views.setTextViewText(R.id.widgetDateText, sdf.format(timestamp));
        if (new Date().getTime() - timestamp > AppPrefs.getRefreshInterval()) {
            views.setTextColor(R.id.widgetDateText, Color.RED);
        }
    }

    /**
     * Custom colours come from the app's scale when appColors is set, else from the widget's own
     * scale; without custom colours the default levels stay.
     */
    private static int[] getBands(Context context, ColorWidgetSettings colorSettings) {
        if (!colorSettings.isCustomColors()) {
            return null;
        }
        return AppPrefs.getColorScale(context, !colorSettings.isAppColors());
    }

    /**
     * The widget id is the request code, so every widget keeps its own pending intent.
     */
    private static PendingIntent buildBroadcast(Context context, int widgetId, String action) {
        Intent intent = new Intent(context, AirPollutionWidget.class);
        intent.setAction(action);
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
        } else {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Starts the settings as the system does when a widget is added, plus the saved values that
     * SettingsWidgetActivity reads from its extras, so it opens on this widget's current choice.
     */
    private static Intent buildSettingsIntent(Context context, int widgetId, StationWidgetSettings settings,
                                              ColorWidgetSettings colorSettings, StationInfo info) {
        Intent intent = new Intent(context, SettingsWidgetActivity.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        if (settings != null) {
            intent.putExtra("id", settings.getStation().getIndex());
            intent.putExtra("source", settings.getStation().getKey());
            if (info != null) {
                intent.putExtra("city", info.city);
                intent.putExtra("street", info.street);
            }
            intent.putExtra("barsNumber", settings.getBarsNumber());
            intent.putExtra("selectedUnit", settings.getSelectedUnit());
            intent.putExtra("customColors", colorSettings.isCustomColors());
            intent.putExtra("appColors", colorSettings.isAppColors());
            intent.putExtra("customBackground", colorSettings.isCustomBackground());
            intent.putExtra("customBackgroundColor", colorSettings.getBackgroundColor());
        }
        return intent;
    }

    /**
     * Fetches one widget's station and latest measurements, redrawing the widget as each arrives.
     * Both references are detached once both have arrived.
     */
    private static class WidgetLoader implements AbstractStationSync.StationListener {
        private final Context context;
        private final AppWidgetManager appWidgetManager;
        private final StationWidgetSettings settings;
        private final ColorWidgetSettings colorSettings;
        private final boolean showMenu;
        private StationSetSync sync;
        private StationInfo info;
        private StationMeasurements measurements;
        private boolean infoReceived;
        private boolean measurementsReceived;

        WidgetLoader(Context context, AppWidgetManager appWidgetManager, StationWidgetSettings settings,
                     ColorWidgetSettings colorSettings, boolean showMenu) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.settings = settings;
            this.colorSettings = colorSettings;
            this.showMenu = showMenu;
            // A station already known in this process names the widget before its info arrives.
            info = StationRegistry.findStation(settings.getStation());
        }

        void start() {
            redraw();
            sync = new StationSetSync(this, true);
            sync.addStation(settings.getStation());
        }

        @Override
        public void onMeasurements(StationId sid, StationMeasurements sm) {
            measurements = sm;
            measurementsReceived = true;
            redraw();
            detachWhenDone();
        }

        @Override
        public void onStationInfo(StationInfo si) {
            if (si != null) {
                info = si;
            }
            infoReceived = true;
            redraw();
            detachWhenDone();
        }

        private void redraw() {
            appWidgetManager.updateAppWidget(settings.getWidgetId(), buildViews(context, settings.getWidgetId(),
                    settings, colorSettings, info, measurements, measurementsReceived, showMenu));
        }

        private void detachWhenDone() {
            if (infoReceived && measurementsReceived) {
                sync.detachAll();
            }
        }
    }
}
