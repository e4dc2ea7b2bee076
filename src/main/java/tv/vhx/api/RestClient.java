/*
 * Builds each Retrofit service interface on first use and caches it in a static field until
 * reset(). Each build reads the base URL from Preferences once, but the token interceptor reads
 * the stored access token on every request, so signing in or out needs no rebuild. A change of
 * base URL does need one, which is why reset() drops the cached services. Gson decodes answers
 * with the shared date format and the ListHolder adapter, and callbacks of enqueued calls are
 * posted to the UI handler.
 */
package tv.vhx.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import tv.vhx.Preferences;
import tv.vhx.R;
import tv.vhx.VHXApplication;
import tv.vhx.api.models.authentication.AuthenticationResponse;

/**
 * The app's REST clients on the server that Preferences.baseUrl names. Calls carry the signed-in
 * user's bearer token when there is one, and answer on the main thread. reset() rebuilds them
 * after the server changes.
 */
public class RestClient {

    public static final String QA1_SERVER = "https://api.vhxqa1.com";
    /**
     * The quoted separators must match literally, SSS reads milliseconds and X reads an ISO 8601
     * zone such as Z or +0100.
     */
    public static final String DATE_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSX";

    /**
     * Only a path; authenticate() prefixes it with the base URL current at call time.
     */
    private static final String AUTHENTICATION_PATH = "/customers/authenticate";

    /**
     * Each one is null until its getter first runs and again after reset(); the synchronized
     * methods guard all three with the class lock.
     */
    private static ApiServices apiServices;
    private static ApiServicesKt apiServicesKt;
    private static PublicAPIServices publicApiServices;

    /**
     * Public so that other parsers read and write dates in the same format as the REST clients.
     */
    public static GsonBuilder getBaseGsonBuilder() {
        return new GsonBuilder().setDateFormat(DATE_FORMAT);
    }

    /**
     * Each call makes a new OkHttp client and Retrofit, so the three services share no connection
     * pool.
     */
    private static Retrofit retrofit() {
        final Context context = VHXApplication.Companion.getContext();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    String token = Preferences.with(context).getAccessToken();
                    Request request = chain.request();
                    // A request that already sets Authorization keeps its own value; with no
                    // stored token the request goes out without the header.
                    if (token != null && request.header("Authorization") == null) {
                        request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        Gson gson = getBaseGsonBuilder()
                .registerTypeAdapter(ListHolder.class, new ListHolderDeserializer())
                .create();
        // The callback executor only affects callbacks of Call.enqueue, which therefore run on the
        // main thread; RxJava calls follow their own schedulers.
        return new Retrofit.Builder()
                .baseUrl(Preferences.with(context).getBaseUrl())
                .client(client)
                .callbackExecutor(command -> VHXApplication.Companion.getUiHandler().post(command))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    /**
     * Being synchronized keeps two threads from each building a service and one overwriting the
     * other.
     */
    public static synchronized ApiServices getApiServices() {
        if (apiServices == null) {
            apiServices = retrofit().create(ApiServices.class);
        }
        return apiServices;
    }

    public static synchronized ApiServicesKt apiServices() {
        if (apiServicesKt == null) {
            apiServicesKt = retrofit().create(ApiServicesKt.class);
        }
        return apiServicesKt;
    }

    public static synchronized PublicAPIServices getPublicApiServices() {
        if (publicApiServices == null) {
            publicApiServices = retrofit().create(PublicAPIServices.class);
        }
        return publicApiServices;
    }

    /** Forgets the clients, so the next call builds them on the current base URL; the player's too. */
    public static synchronized void reset() {
        // Services already handed out keep their old base URL; only getter calls after this see
        // the new server.
        apiServices = null;
        apiServicesKt = null;
        publicApiServices = null;
        VHXApplication.Companion.initVHXClient();
    }

    /** The OAuth password grant for the stored e-mail and the given password. */
    public static Map<String, String> getLoginMap(Context context, String password) {
        // A new map on each call. The username is the stored e-mail, so that must be saved first;
        // if none is stored, null goes in as the value.
        Map<String, String> map = new HashMap<>();
        map.put("grant_type", "password");
        map.put("username", Preferences.with(context).getUserEmail());
        map.put("password", password);
        map.put("client_id", context.getString(R.string.client_id));
        map.put("client_secret", context.getString(R.string.client_secret));
        return map;
    }

    public static Call<AuthenticationResponse> authenticate(Context context, RequestBody body) {
        // Passes a full address read now, so the request follows the current server even if the
        // cached public services were built for an older one.
        return getPublicApiServices().authenticate(Preferences.with(context).getBaseUrl() + AUTHENTICATION_PATH, body);
    }
}
