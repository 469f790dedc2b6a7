/*
 * Drives one station card: it looks up the card's views once, then fills them from station info
 * and from the latest measurements. The constructor creates the pollution bar rows through
 * StationViews only when the bar container is still empty, and keeps the per-row view ids that
 * renderBars later uses to find each row. bindStation sets the text lines and the click action,
 * which either opens the user list or offers to add the station. bindMeasurements hides the
 * progress bar, then either shows the timestamp and bars or shows the no-data layout.
 * setLoading(true) clears the texts while data is pending.
 */
package pl.nortenex.polishairpollution.details2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.nortenex.polishairpollution.AppPrefs;
import pl.nortenex.polishairpollution.InfoNewActivity;
import pl.nortenex.polishairpollution.R;
import pl.nortenex.polishairpollution.database.fire.AirQualityCalculator;
import pl.nortenex.polishairpollution.database.fire.Measurement;
import pl.nortenex.polishairpollution.database.fire.StationInfo;
import pl.nortenex.polishairpollution.database.fire.StationMeasurements;
import pl.nortenex.polishairpollution.pollution.PollutionWithoutStation;
import pl.nortenex.polishairpollution.ui.ImageUtils;
import pl.nortenex.polishairpollution.ui2.StationViews;
import pl.nortenex.polishairpollution.util.AppSettings;
import pl.nortenex.polishairpollution.util.StationRegistry;

public class StationCard {
    StationViews stationViews;
    private View container;
    private TextView firstLineText;
    private TextView secondLineText;
    private TextView dateText;
    private LinearLayout barsContainer;
    private ProgressBar progressBar;
    private View noDataLayout;
    private View detailsLayout;
    private TextView providerText;

    /**
     * Taken from firstLineText once and used to restore the timestamp colour after it has been
     * painted red for stale data.
     */
    private ColorStateList defaultTextColors;//цвет текста времени под баром

    private int barBackgroundColor;
    private int barCount;
    private int[] rowIds;
    private int[] iconIds;
    private int[] unitTextIds;
    private int[] valueTextIds;
    private int[] labelTextIds;

    public StationCard(Context context, View container) {
        stationViews=StationViews.getInstance();

        this.container=container.findViewById(R.id.relativeLay);
        firstLineText = container.findViewById(R.id.firstLineText);
        secondLineText = container.findViewById(R.id.secondLineText);
        dateText = container.findViewById(R.id.dateText);
        barsContainer = container.findViewById(R.id.barsContainer);
        progressBar = container.findViewById(R.id.progressBar);
        noDataLayout = container.findViewById(R.id.noDataLay);
        detailsLayout = container.findViewById(R.id.stationDetailsLayout);
        providerText = container.findViewById(R.id.stationProviderText);

        // One shared background colour for all bar rows, passed to StationViews when the rows are
        // created.
        barBackgroundColor = barsContainer.getResources().getColor(R.color.barBackground);

        applyTypeface(context);

        // Landscape shows two more rows than the configured count. For example, an
        // AppSettings.barCount of 5 gives 7 rows when the device is sideways.
        barCount = barsContainer.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? AppSettings.barCount + 2 : AppSettings.barCount;
        // Every id array has one slot per row. renderBars and resetRows look up a row's views
        // through the slot with the same row index.
        rowIds = new int[barCount];
        valueTextIds = new int[barCount];
        unitTextIds=new int[barCount];
        iconIds = new int[barCount];
        labelTextIds = new int[barCount];

        // Rows are added only to an empty container, so a container that already has rows does not
        // get a second set.
        if (barsContainer.getChildCount() == 0) {
           stationViews.addRows(context, barsContainer, barCount, barBackgroundColor,
                   rowIds, valueTextIds, iconIds, labelTextIds,unitTextIds);

        }

        if(defaultTextColors == null) {
            defaultTextColors = firstLineText.getTextColors();
        }
    }

    private void applyTypeface(Context context) {
        // The font is loaded from the app assets on every card construction and applied to all
        // four text lines.
        Typeface robotoLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        firstLineText.setTypeface(robotoLight);
        secondLineText.setTypeface(robotoLight);
        dateText.setTypeface(robotoLight);
        providerText.setTypeface(robotoLight);
    }

    /**
     * Fills the rows in the order given by the calculator's measurement list and clears every row
     * left over. maxIndex is the largest index among the first barCount measurements, and each bar
     * is drawn relative to it.
     */
    private void renderBars(Context context, StationMeasurements measurements) {
        //найти максимальный процент
        int maxIndex = AirQualityCalculator.getInstance().getIndexUpTo(measurements, barCount);

        //какую позицию на экране осталось заполнить
        boolean[] filled = new boolean[barCount];
        //массив названий параметров
        String[] names=context.getResources().getStringArray(R.array.pollutionType_array);

        //создаём массив, в котором каждый элемент содержит тип, процент, значение и уровень
        List<PollutionWithoutStation> sortedList = AirQualityCalculator.getInstance().getMeasurementList(measurements);
        // The inner loop always takes the first free row, so the k-th accepted measurement lands
        // in row k. Once all rows are filled, later measurements find no free row and are dropped.
        for (PollutionWithoutStation pollution : sortedList) {
            int type = pollution.type;

            // Only types 0 to 7 are drawn, and the type is also used to index the names array.
            if (type < 0 || type >= 8) {
                continue;
            }

            //если всё-таки какие-то данные отсутствуют, можно не показывать этот бар
            int color = pollution.level;
            // Measurements whose level equals this fixed value are skipped and get no row.
            if(color == -8684677) {
                continue;
            }

                for (int row = 0; row < barCount; row++) {

                    if (!filled[row]) {
                        //если в этой строке ещё нечего не заполнено, выводим станцию сюда
                        TextView percentText = barsContainer.findViewById(valueTextIds[row]);
                        TextView unitText = barsContainer.findViewById(unitTextIds[row]);

                        // Chooses which number goes in the main text and which in the unit text.
                        // With percent 45 and value 22: unit 0 shows "45%" with an empty unit; 1
                        // shows "22" plus the µg/m³ string; 2 shows "45%" and "(22)"; 3 shows "22"
                        // and "(45%)". Any other setting leaves the texts as they were.
                        if(AppSettings.unit==0){
                            percentText.setText(pollution.percent + "%");
                            if(unitText!=null){
                                unitText.setText("");
                            }
                        }
                        else if(AppSettings.unit==1){
                            percentText.setText(String.valueOf(pollution.value));
                            if(unitText!=null){
                                unitText.setText(Html.fromHtml(context.getString(R.string.ugm3oneline)));
                            }
                        }
                        else if(AppSettings.unit==2){
                            percentText.setText(pollution.percent+"%");
                            if(unitText!=null){
                                unitText.setText("("+String.valueOf(pollution.value)+")");
                            }
                        }
                        else if(AppSettings.unit==3){
                            percentText.setText(String.valueOf(pollution.value));
                            if(unitText!=null){
                                unitText.setText("("+pollution.percent+"%)");
                            }
                        }

                        ((TextView) barsContainer.findViewById(labelTextIds[row])).setText(Html.fromHtml(names[pollution.type]));

                        ImageView iconImageView = barsContainer.findViewById(iconIds[row]);

                        iconImageView.setVisibility(View.VISIBLE);

                        if (AppSettings.colorsEnabled){
                           // The level is recomputed only when colours are enabled. It must happen
                           // before showBar, which reads pollution.level.
                           pollution.computeLevel();
                        }
                        ImageUtils.showBar(pollution.level, iconImageView, pollution.percent, maxIndex, false);

                        filled[row] = true;//эта строка заполнена

                        final int pollutionType = pollution.type;
                        //переход на активность для станции
                        if (pollutionType < 7) {
                            barsContainer.findViewById(rowIds[row])
                                    .setOnClickListener(v -> ((InfoNewActivity) context).selectStation(pollutionType, measurements.id));
                        }

                        break;//следующая станция
                    }
                }//следующая строка
        }//следующее измерение

        //проходимся по свободным строкам и устанавливаем пустые иконки
        for (int i = 0; i < barCount; i++) {
            if (!filled[i]) {
                stationViews.resetRows(i, barsContainer, rowIds, valueTextIds, iconIds, labelTextIds,unitTextIds);
            }
        }
    }

    /**
     * Takes the timestamp of the first pollutant present, checked in the fixed order PM10, PM25,
     * NO2, SO2, O3, CO, C6H6. -1 marks that none was found.
     */
    private void showTimestamp(StationMeasurements measurements) {
        //переменная содержит внутреннюю временную метдеку
        long timestamp = -1L;

        if (measurements.PM10 != null) {
            timestamp = measurements.PM10.timestamp;
        } else if (measurements.PM25 != null) {
            timestamp = measurements.PM25.timestamp;
        } else if (measurements.NO2 != null) {
            timestamp = measurements.NO2.timestamp;
        } else if (measurements.SO2 != null) {
            timestamp = measurements.SO2.timestamp;
        } else if (measurements.O3 != null) {
            timestamp = measurements.O3.timestamp;
        } else if (measurements.CO != null) {
            timestamp = measurements.CO.timestamp;
        } else if (measurements.C6H6 != null) {
            timestamp = measurements.C6H6.timestamp;
        }

        //если метку времени нашли, выводим её отображение
        if (timestamp != -1L) {
            // Formatted in the device's default time zone with a fixed pattern. The Locale.US
            // argument only fixes the digits and symbols.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            //отображаем время в том виде, который описали
            dateText.setText(sdf.format(timestamp));

            //если данные устарели - красное
            long refreshInterval = AppPrefs.getRefreshInterval();
            // The age is a millisecond difference, so the refresh interval is treated as
            // milliseconds. With an interval of 3600000, a reading 90 minutes old is painted red
            // and one 30 minutes old keeps the default colour.
            if ((new Date()).getTime() - timestamp > refreshInterval) {
                dateText.setTextColor(Color.RED);
            } else {
                dateText.setTextColor(defaultTextColors);
            }
        } else {
            dateText.setText("");
        }
    }

    /**
     * Text lines are filled by StationViews. The click action depends on the registry at click
     * time, not at bind time.
     */
    public void bindStation(InfoNewActivity activity, final StationInfo stationInfo) {
        stationViews.bindStation(activity, stationInfo,firstLineText,secondLineText,providerText,detailsLayout);

        // The container stays clickable even when stationInfo is null; only its listener is
        // removed then.
        container.setClickable(true);
        if (stationInfo != null) {
            container.setOnClickListener(view -> {
                if (StationRegistry.isSelected(stationInfo.id)) {
                    activity.showUserListForStation(stationInfo.id);
                } else {
                    // The dialog text is "city, street", or just the city when no street is set.
                    String stationString = stationInfo.street != null ? stationInfo.city.concat(", ").concat(stationInfo.street) : stationInfo.city;
                    AddStationDialog msgDialog = AddStationDialog.newInstance(stationInfo.id, stationString);
                    msgDialog.show(activity.getSupportFragmentManager(), "addMarkerStation");
                }
                // The bottom sheet collapses after either branch.
                activity.setBottomSheetExpanded(false);
            });
        } else {
            container.setOnClickListener(null);
        }
    }


    public void bindMeasurements(InfoNewActivity activity, StationMeasurements measurements) {
        // The progress bar is hidden and the bars container made visible first. The null branch
        // then hides the bars again and shows the no-data layout instead.
        setLoading(false);
        if (measurements != null) {
            noDataLayout.setVisibility(View.GONE);

            showTimestamp(measurements);
            renderBars(activity, measurements);
        } else {
            barsContainer.setVisibility(View.INVISIBLE);
            noDataLayout.setVisibility(View.VISIBLE);
            dateText.setText("");
        }
    }

    public void setLoading(boolean state) {
        // Loading clears the date and both name lines, so stale text never shows next to the
        // spinner.
        if (state) {
            progressBar.setVisibility(View.VISIBLE);
            barsContainer.setVisibility(View.INVISIBLE);
            dateText.setText("");
            firstLineText.setText("");
            secondLineText.setText("");
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            barsContainer.setVisibility(View.VISIBLE);
        }
    }
}
