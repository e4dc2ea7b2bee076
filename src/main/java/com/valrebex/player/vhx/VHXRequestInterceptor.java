/*
 * Adds a User-Agent and authorization to each request of the VHX API client, then inspects the
 * response. It reads the API key, access token and customer URL from VHXClient.getInstance() at
 * request time, so changes made on the client apply from the next request. On a 401 with a
 * refresher present, it gets a new token, saves it on the client and retries once. A user id
 * header in the final response is saved on the client.
 */
package com.valrebex.player.vhx;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.Nullable;

class VHXRequestInterceptor implements Interceptor {

    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String VHX_USER_ID_HEADER = "X-User-Id";
    private static final int UNAUTHORIZED_STATUS_CODE = 401;
    private static final String AUTH_TYPE_BASIC = "Basic";
    private static final String AUTH_TYPE_BEARER = "Bearer";
    private static final String ACCEPT_TYPE = "application/json";
    private static final String ACCEPT_HEADER = "Accept";
    private static final String VHX_CUSTOMER_HEADER = "VHX-Customer";

    @Nullable
    private VHXClient.TokenRefresher tokenRefresher;

    VHXRequestInterceptor(@Nullable VHXClient.TokenRefresher tokenRefresher) {
        this.tokenRefresher = tokenRefresher;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        request = request.newBuilder()
                .header(USER_AGENT_HEADER, System.getProperty("http.agent"))
                .build();

        final String apiKey = VHXClient.getInstance().getApiKey();
        final String accessToken = VHXClient.getInstance().getAccessToken();

        Log.d("RequestInterceptor", String.format("Sending request on url: %s", request.url()));

        // When both are set, the API key wins; it is sent as Basic credentials, the key followed
        // by a colon and nothing after it, Base64 encoded without line breaks.
        if (apiKey != null) {
            String credentials = apiKey + ":";
            String basic = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

            final Request.Builder builder = request.newBuilder();
            builder.header(AUTHORIZATION_HEADER, AUTH_TYPE_BASIC + " " + basic);
            builder.header(ACCEPT_HEADER, ACCEPT_TYPE);

            // if it's a customer's VHX client, we send the VHX-Customer header
            final String vhxCustomerUrl = VHXClient.getInstance().getVhxCustomerUrl();
            if (vhxCustomerUrl != null) {
                builder.header(VHX_CUSTOMER_HEADER, vhxCustomerUrl);
            }

            request = builder.build();
        } else if (accessToken != null) {
            final Request.Builder builder = request.newBuilder();
            builder.header(AUTHORIZATION_HEADER, AUTH_TYPE_BEARER + " " + accessToken);
            request = builder.build();
        }

        Response response = chain.proceed(request);

        // Retries once with the refreshed token, which the client keeps for later requests.
        if (response.code() == UNAUTHORIZED_STATUS_CODE && tokenRefresher != null) {
            try {
                // If refreshToken throws, the exception is printed and the original 401 response
                // is returned.
                final String newAccessToken = tokenRefresher.refreshToken();
                VHXClient.getInstance().setAccessToken(newAccessToken);
                final Request.Builder builder = request.newBuilder();
                // header() replaces the earlier Authorization value instead of adding a second
                // one.
                builder.header(AUTHORIZATION_HEADER, AUTH_TYPE_BEARER + " " + newAccessToken);
                // OkHttp 3.14 makes no new request while the 401 response is still open.
                response.close();
                response = chain.proceed(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Taken from whichever response is final, which is the retry's response if a retry was
        // made.
        final String vhxUserId = response.header(VHX_USER_ID_HEADER);
        if (vhxUserId != null) {
            VHXClient.getInstance().setVhxUserId(vhxUserId);
        }

        return response;
    }
}
