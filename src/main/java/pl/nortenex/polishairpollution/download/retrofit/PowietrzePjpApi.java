/*
 * Declares two Retrofit endpoints resolved against baseUrl: a GET of station AQI details filtered
 * by a param query, and a form-encoded POST of chart data for one station over a number of days.
 */
package pl.nortenex.polishairpollution.download.retrofit;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.List;

import pl.nortenex.polishairpollution.download.retrofit.aqidetails.AQIDetail;

public interface PowietrzePjpApi {

    /**
     * Retrofit requires the base URL to end with a slash.
     */
    String baseUrl = "http://powietrze.gios.gov.pl/pjp/current/";
    String paramDefault = "AQI";

    @GET("getAQIDetailsList")
    Call<List<AQIDetail>> getAQIDetailsList(@Query("param") String stationParam);

    @FormUrlEncoded
    @POST("get_data_chart")
    Call<Object> getDataChart(@Field("days") int days, @Field("stationId") int stationId);

}
