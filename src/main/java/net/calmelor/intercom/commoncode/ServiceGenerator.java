package net.calmelor.intercom.commoncode;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit services for the TD API. Every service sends the app's User-Agent and device
 * id, and the user's token as a Bearer Authorization header when there is one.
 */
public class ServiceGenerator {

    /**
     * Set once in MainApplication.onCreate and read on every request, so services built before
     * that still send the values set later. An empty value is not sent.
     */
    public static String USER_AGENT = "";
    public static String DEVICE_ID = "";

    /**
     * One base client whose connection pool and threads every service shares; each service only
     * adds its own header interceptor.
     */
    private static OkHttpClient sBaseClient;

    /**
     * Base URL of the TD API. It ends with "/", as the relative paths in TdApiInterface require.
     */
    public static String getTdApiUrl() {
        return Consts.ApiKeys.server("/api/", Consts.ApiKeys.TD_API_URL);
    }

    /**
     * A new service for the given token. An empty token (a guest) sends no Authorization header,
     * so calls that need one answer 401.
     */
    public static <S> S createTdApiService(Class<S> serviceClass, String token) {
        OkHttpClient client = baseClient().newBuilder()
                .addInterceptor(new HeadersInterceptor(token))
                .build();

        // Scalars first, so Call<String> gets the raw body; everything else goes through Gson.
        // Callbacks run on the main thread, as Retrofit does by itself only when it runs on Dalvik.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getTdApiUrl())
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(serviceClass);
    }

    private static synchronized OkHttpClient baseClient() {
        if (sBaseClient == null) {
            sBaseClient = new OkHttpClient();
        }
        return sBaseClient;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static class HeadersInterceptor implements Interceptor {
        private final String mToken;

        HeadersInterceptor(String token) {
            mToken = token;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            if (!isEmpty(USER_AGENT)) {
                builder.header("User-Agent", USER_AGENT);
            }
            if (!isEmpty(DEVICE_ID)) {
                builder.header("X-Device-Id", DEVICE_ID);
            }
            if (!isEmpty(mToken)) {
                builder.header("Authorization", "Bearer " + mToken);
            }
            return chain.proceed(builder.build());
        }
    }
}
