/*
 * Builds the Retrofit VHXApiService that VHXClient uses for its API calls. It pairs a Gson
 * converter, which has shared date and field rules, with an OkHttp client whose
 * VHXRequestInterceptor adds auth headers and may retry on a 401. VHXClient calls getApiService
 * once per client instance, passing its base URL and an optional token refresher.
 */
package com.valrebex.player.vhx;

import androidx.annotation.NonNull;

import com.google.gson.GsonBuilder;
import com.valrebex.player.vhx.tls.EnableTls12;

import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class VHXApiClient {

    private static final int TIME_OUT_IN_SECONDS = 20;
    private static final long KEEP_ALIVE_IN_MINUTES = 5;
    // URLs
    private static final String PRODUCTION_SERVER = "https://api.vhx.tv";
    private static final String QA_SERVER = "https://api.vhxqa1.com";

    @NonNull
    private static GsonBuilder getBaseGsonBuilder() {
        // Fields marked final, static or transient are skipped in both directions, and null fields
        // are written out as JSON null rather than left out.
        final GsonBuilder gsonBuilder = new GsonBuilder();

        // The zone suffix ("Z" or an offset) is read as the ISO 8601 zone, so a UTC time stays
        // UTC on a device in another time zone.
        gsonBuilder.setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSX")
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT)
                .serializeNulls();

        return gsonBuilder;
    }

    static VHXApiService getApiService(String baseUrl, VHXClient.TokenRefresher refresher) {
        final GsonBuilder gsonBuilder = getBaseGsonBuilder();

        // A pool that keeps zero idle connections evicts each connection once it goes idle, so
        // sockets are not reused between calls; both timeouts are 20 seconds.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new VHXRequestInterceptor(refresher))
                .connectionPool(new ConnectionPool(0, KEEP_ALIVE_IN_MINUTES, TimeUnit.MINUTES))
                .connectTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .client(EnableTls12.onPreApi22(httpClientBuilder).build())
                .build();

        return retrofit.create(VHXApiService.class);
    }
}
