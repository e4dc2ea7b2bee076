/*
 * Holds one process-wide client for the VHX API, created through an initWith method and read back
 * with getInstance. A client carries either an API key, or an access token together with a
 * refresher. VHXRequestInterceptor reads these and the customer id from the current instance on
 * each request, and stores on it any user id a response carries. Video info is fetched
 * asynchronously and delivered on a Handler. refreshUrl fetches playable file URLs synchronously
 * and records a session id per video.
 */
package com.valrebex.player.vhx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import android.text.TextUtils;

import com.valrebex.player.vhx.model.VHXVideoInfo;
import com.valrebex.player.vhx.model.VHXVideoQuality;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VHXClient {

    private static final String VHX_SESSION_ID_HEADER = "X-Authorization-Token";

    private static final String ADS_ENABLED_HEADER = "X-Ads-Enabled";
    private static final String ADS_ENABLED_TRUE = "1";

    // URLs
    private static final String PRODUCTION_SERVER = "https://api.vhx.tv";
    private static final String QA_SERVER = "https://api.vhxqa1.com";
    private static final String CUSTOMERS = "/customers/";

    /**
     * Null until the first init call, so getInstance callers must init first; an init call with a
     * different key, token or base URL replaces it.
     */
    private static VHXClient instance;

    public interface TokenRefresher {
        String refreshToken();
    }

    private VHXApiService vhxApiService;

    private String apiKey;
    private String accessToken;

    @Nullable
    private String vhxCustomerId = null;
    @Nullable
    private String vhxUserId = null;

    /**
     * Maps a video id to the last X-Authorization-Token header value that refreshUrl saw for it; a
     * later refresh for the same id overwrites the entry.
     */
    @SuppressLint("UseSparseArrays")
    private final HashMap<Long, String> sessionIdMap = new HashMap<>();

    /**
     * Bound to the Looper of the HandlerThread that the constructor starts; it delivers video info
     * results when the caller passes no Handler.
     */
    private Handler backgroundHandler;

    private String baseUrl;

    /**
     * Initializes the VHX Client and allows to choose between production or QA server.
     */
    public static void initWithApiKey(@NonNull Context context, @NonNull String apiKey, boolean production) {
        initWithApiKey(apiKey, production);
    }

    public static void initWithApiKey(@NonNull String apiKey, boolean isProduction) {
        initWithApiKey(apiKey, isProduction ? PRODUCTION_SERVER : QA_SERVER);
    }

    /**
     * Initializes the VHX Client with the given server.
     */
    public static void initWithApiKey(@NonNull Context context, @NonNull String apiKey, String baseUrl) {
        initWithApiKey(apiKey, baseUrl);
    }

    public static void initWithApiKey(@NonNull String apiKey, String baseUrl) {
        // The existing instance is kept only if its API key and base URL both match, so state such
        // as the customer id and session ids survives repeated calls; a new instance has a null
        // access token and no refresher.
        if (instance == null || !TextUtils.equals(instance.apiKey, apiKey) || !instance.getBaseUrl().equals(baseUrl)) {
            instance = new VHXClient(baseUrl);
            instance.apiKey = apiKey;
        }
    }

    public static void initWithAccessToken(@NonNull String accessToken, boolean isProduction, @NonNull TokenRefresher tokenRefresher) {
        initWithAccessToken(accessToken, isProduction ? PRODUCTION_SERVER : QA_SERVER, tokenRefresher);
    }

    public static void initWithAccessToken(@NonNull String accessToken, String baseUrl, @NonNull TokenRefresher tokenRefresher) {
        // Token and base URL are compared the same way; the new instance has a null API key, so
        // the interceptor sends Bearer auth and the refresher can retry on a 401.
        if (instance == null || !TextUtils.equals(instance.getAccessToken(), accessToken) || !instance.getBaseUrl().equals(baseUrl)) {
            instance = new VHXClient(baseUrl, tokenRefresher);
            instance.accessToken = accessToken;
        }
    }

    public static VHXClient getInstance() {
        return instance;
    }

    private VHXClient(String baseUrl) {
        this(baseUrl, null);
    }

    private VHXClient(String baseUrl, @Nullable TokenRefresher refresher) {
        this.baseUrl = baseUrl;
        this.vhxApiService = VHXApiClient.getApiService(baseUrl, refresher);

        // Each construction starts a new thread with its own Looper for result delivery.
        final HandlerThread infoLoadingHandlerThread = new HandlerThread("BackgroundHandlerThread");
        infoLoadingHandlerThread.start();
        this.backgroundHandler = new Handler(infoLoadingHandlerThread.getLooper());
    }

    public void loadVHXVideoInfo(long vhxVideoId, @NonNull FetchListener<VHXVideoInfo> fetchListener) {
        loadVHXVideoInfo(vhxVideoId, fetchListener, null);
    }

    public void loadVHXVideoInfo(long vhxVideoId, @NonNull FetchListener<VHXVideoInfo> fetchListener, @Nullable Handler infoLoadingHandler) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        // Returns at once; the outcome reaches the listener later, through VideoInfoCallback, on
        // the chosen Handler.
        vhxApiService.fetchVideoInfo(vhxVideoId)
                .enqueue(new VideoInfoCallback(fetchListener, infoLoadingHandler));
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Nullable
    public String getVhxCustomerId() {
        return vhxCustomerId;
    }

    @Nullable
    String getVhxCustomerUrl() {
        // For example, base URL B and id 42 give B/customers/42; the interceptor sends this as the
        // VHX-Customer header, but only in API-key mode.
        return vhxCustomerId != null
                ? getBaseUrl() + CUSTOMERS + vhxCustomerId
                : null;
    }

    public void setVhxCustomerId(@NonNull String vhxCustomerId) {
        this.vhxCustomerId = vhxCustomerId;
    }

    @Nullable
    public String getVhxUserId() {
        return vhxUserId;
    }

    void setVhxUserId(@Nullable String vhxUserId) {
        this.vhxUserId = vhxUserId;
    }

    /**
     * Null until refreshUrl has seen a session header for this video id.
     */
    public String getSessionId(long videoId) {
        return sessionIdMap.get(videoId);
    }

    @NonNull
    @WorkerThread
    public VideoQualityRefreshResponse refreshUrl(@NonNull VHXVideoQuality quality) throws IOException, NullPointerException {
        // execute blocks on the network, hence the worker-thread rule; transport failures surface
        // as IOException.
        Response<List<VHXVideoQuality>> response = vhxApiService.fetchVideoFiles(quality.getVhxId()).execute();

        // Ads count as enabled only when the header is exactly "1"; a missing header or any other
        // value gives false.
        boolean adsEnabled = ADS_ENABLED_TRUE.equals(response.headers().get(ADS_ENABLED_HEADER));

        // Headers are read before the success check, so a session id is stored even from an error
        // response.
        String sessionId = response.headers().get(VHX_SESSION_ID_HEADER);
        if (sessionId != null) {
            sessionIdMap.put(quality.getVhxId(), sessionId);
        }

        if (response.isSuccessful()) {
            List<VHXVideoQuality> vhxVideoQualities = response.body();
            if (vhxVideoQualities != null && !vhxVideoQualities.isEmpty()) {
                // The entry equal to the requested quality is preferred; otherwise the first entry
                // wins, so asking for a quality absent from [A, B] yields A's source URL.
                for (VHXVideoQuality loopedVHXVideoQuality : vhxVideoQualities) {
                    if (quality.equals(loopedVHXVideoQuality)) {
                        return new VideoQualityRefreshResponse(loopedVHXVideoQuality.getSourceUrl(), adsEnabled);
                    }
                }
                return new VideoQualityRefreshResponse(vhxVideoQualities.get(0).getSourceUrl(), adsEnabled);
            } else {
                // A null or empty body counts as failure even when the status was 2xx.
                throw new IOException("No video file was returned by the server");
            }
        } else {
            // The text of the error body becomes the exception message.
            throw new IOException(response.errorBody().string());
        }
    }

    /**
     * Bridges Retrofit's callback to a FetchListener, posting each outcome onto a Handler so the
     * listener runs on that Handler's thread.
     */
    private class VideoInfoCallback implements Callback<VHXVideoInfo> {

        private FetchListener<VHXVideoInfo> fetchListener;
        private Handler infoLoadingHandler;

        VideoInfoCallback(FetchListener<VHXVideoInfo> fetchListener, Handler infoLoadingHandler) {
            this.fetchListener = fetchListener;
            this.infoLoadingHandler = infoLoadingHandler != null ? infoLoadingHandler : backgroundHandler;
        }

        @Override
        public void onResponse(Call<VHXVideoInfo> call, Response<VHXVideoInfo> response) {
            final VHXVideoInfo vhxVideoInfo = response.body();

            // Checked before the body: an error body means a non-2xx response, which is reported
            // with the HTTP status message.
            if (response.errorBody() != null) {
                onFailure(call, new FetchFailedException("Server response: " + response.message()));
                return;
            }

            // A 2xx response with an empty body ends here; both failures are routed through
            // onFailure, so they are posted just like network errors.
            if (vhxVideoInfo == null) {
                onFailure(call, new NullPointerException("VHXVideoInfo is null"));
                return;
            }

            if (fetchListener != null) {
                infoLoadingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchListener.onSuccess(vhxVideoInfo);
                    }
                });
            }
        }

        @Override
        public void onFailure(Call<VHXVideoInfo> call, final Throwable t) {
            if (fetchListener != null) {
                infoLoadingHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchListener.onFailure(t);
                    }
                });
            }
        }
    }
}
