/*
 * Builds one OkHttp client with 80-second connect, write and read timeouts, then a Retrofit
 * instance that uses Gson conversion over that client to implement PowietrzePjpApi. Both public
 * methods create a call and enqueue it, so they return at once and results or failures reach only
 * the caller's callback.
 */
package pl.nortenex.polishairpollution.download.retrofit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.nortenex.polishairpollution.download.retrofit.aqidetails.AQIDetail;

public class DownloadAll {

    private OkHttpClient okHttpClient;
    PowietrzePjpApi powietrzePjpApi;

    public DownloadAll() {
        // setApi passes okHttpClient to the Retrofit builder, so the client must be built first.
        setHttpClient();
        setApi();
    }

    private void setApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PowietrzePjpApi.baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        powietrzePjpApi = retrofit.create(PowietrzePjpApi.class);
    }

    private void setHttpClient() {
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(80, TimeUnit.SECONDS)
                .writeTimeout(80, TimeUnit.SECONDS)
                .readTimeout(80, TimeUnit.SECONDS)
                .build();
    }

    public void downloadAllStations(Callback<List<AQIDetail>> callback) {
        // The query param is always the default "AQI" value.
        Call<List<AQIDetail>> call = powietrzePjpApi.getAQIDetailsList(PowietrzePjpApi.paramDefault);
        call.enqueue(callback);
    }

    public void downloadChartData(int days, int stationId, Callback<Object> callback) {
        // The body type is plain Object, so Gson produces untyped maps and lists that the caller
        // must unpack.
        Call<Object> call = powietrzePjpApi.getDataChart(days, stationId);
        call.enqueue(callback);
    }
}
