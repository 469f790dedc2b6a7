/*
 * Builds the image URL for a pollution map from an options array of region, day offset, pollutant
 * and forecast hour. Region 0 goes to buildMalopolskaUrl, which uses a yyyy-MM-dd date and has no
 * hour or query value. Other regions build a file name from the region code, the yyyyMMdd day, a
 * pollutant or index code and an hour suffix. They then add a t query value taken from
 * forecastDates.
 */
package pl.nortenex.polishairpollution.map;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MapUrlBuilder {

    /*
     * options: region, day offset, pollutant, forecast hour
     */
    public static String buildUrl(int[] options) {
        if(options[0] == 0) return buildMalopolskaUrl(options);
        int[] dayDate = forecastDates(options[1]);
        StringBuilder pathBuilder = new StringBuilder("http://ekoprognoza.pl/grafiki/500/");
        if(options[0] == 0) pathBuilder.append("MP");
        else if(options[0] == 1) pathBuilder.append("PL");
        else if(options[0] == 2) pathBuilder.append("EU");
        pathBuilder.append(dayDate[0]);
        // Codes below 8 are pollutants and take an hour suffix. For example, options {1, 0, 1, 1}
        // give PL, today's yyyyMMdd, P25_12U.png and a t value from forecastDates. Codes 8 and 9
        // are index maps and get no hour suffix.
        if(options[2] < 8) {
            if(options[2] == 0) pathBuilder.append("P10");
            else if(options[2] == 1) pathBuilder.append("P25");
            else if(options[2] == 2) pathBuilder.append("NO2");
            else if(options[2] == 3) pathBuilder.append("SO2");
            else if(options[2] == 4) pathBuilder.append("O3");
            else if(options[2] == 5) pathBuilder.append("CO");
            if(options[3] == 0) pathBuilder.append("_00U");
            else if(options[3] == 1) pathBuilder.append("_12U");
        } else if(options[2] == 8) pathBuilder.append("AQI02");
        else if(options[2] == 9) pathBuilder.append("AQI01");
        pathBuilder.append(".png?t=").append(dayDate[1]);
        return pathBuilder.toString();
    }

    /**
     * An offset of 0 returns the same Date object. Other offsets add whole days in milliseconds,
     * so the clock time stays the same.
     */
    private static Date offsetDate(Date referenceDate, int offset) {
        if(offset == 0) return referenceDate;
        // An offset of 2 moves the time forward by 48 hours.
        long millisec = referenceDate.getTime() + DateUtils.DAY_IN_MILLIS * offset;
        return new Date(millisec);
    }

    /*
     * Returns the day as yyyyMMdd and the value used for the "t" parameter
     */
    private static int[] forecastDates(int dayOffset) {
        Date date = offsetDate(new Date(), dayOffset);
        int hour = Integer.parseInt(new SimpleDateFormat("HH", Locale.US).format(date));
        // The hour is read from the offset date, which keeps the current clock time. At 03:00 the
        // path keeps the offset day while t gets the day before it. From 06:00 on, both returned
        // values are equal.
        int day = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
        //before 6 o'clock use the previous date
        if(hour >= 0 && hour < 6) return new int[]{ day, Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(offsetDate(date, -1))) };
        return new int[]{ day, day };
    }

    private static String buildMalopolskaUrl(final int[] options) {
        StringBuilder pathBuilder = new StringBuilder("https://powietrze.malopolska.pl/api/maps/");
        Date date = offsetDate(new Date(), options[1]);
        pathBuilder.append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
        // Codes outside 0 to 5 and 8 add no suffix, so the file name is just the date followed by
        // .png.
        if(options[2] == 0) pathBuilder.append("-pm10");
        else if(options[2] == 1) pathBuilder.append("-pm25");
        else if(options[2] == 2) pathBuilder.append("-no2");
        else if(options[2] == 3) pathBuilder.append("-so2");
        else if(options[2] == 4) pathBuilder.append("-o3");
        else if(options[2] == 5) pathBuilder.append("-co");
        else if(options[2] == 8) pathBuilder.append("-level");
        else return pathBuilder.append(".png").toString();
        return pathBuilder.append(".png").toString();
    }
}
