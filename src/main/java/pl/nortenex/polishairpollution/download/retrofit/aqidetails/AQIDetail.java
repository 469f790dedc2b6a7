/*
 * Gson target for one element of the AQI details list, holding a station id and nullable pollutant
 * readings that asArray flattens into a fixed-order array.
 */
package pl.nortenex.polishairpollution.download.retrofit.aqidetails;

import com.google.gson.annotations.SerializedName;

public class AQIDetail {
    public int stationId;
    public Values values;

    public class Values {
        public Double C6H6;
        public Double PM10;
        /**
         * The JSON key contains a dot, which no Java identifier can hold, so the name is mapped
         * explicitly.
         */
        @SerializedName("PM2.5")
        public Double PM2_5;
        public Double NO2;
        public Double SO2;
        public Double O3;
        public Double CO;

        /**
         * Return -8 684 677 for {@code null} values.
         */
        public double[] asArray() {
            double defNull = -8684677;

            // The order is PM10, PM2.5, NO2, SO2, O3, CO, C6H6, not the declaration order. For
            // example, index 2 is NO2, so a missing NO2 puts the sentinel -8684677 there.
            return new double[]{PM10 != null ? PM10.doubleValue() : defNull,
                    PM2_5 != null ? PM2_5.doubleValue() : defNull,
                    NO2 != null ? NO2.doubleValue() : defNull,
                    SO2 != null ? SO2.doubleValue() : defNull,
                    O3 != null ? O3.doubleValue() : defNull,
                    CO != null ? CO.doubleValue() : defNull,
                    C6H6 != null ? C6H6.doubleValue() : defNull};
        }

        @Override
        public String toString() {
            return "Values{" +
                    "C6H6=" + C6H6 +
                    ", PM10=" + PM10 +
                    ", PM2_5=" + PM2_5 +
                    ", NO2=" + NO2 +
                    ", SO2=" + SO2 +
                    ", O3=" + O3 +
                    ", CO=" + CO +
                    '}';
        }
    }
}
