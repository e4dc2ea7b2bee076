package com.valrebex.player.core;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.valrebex.player.vhx.VHXClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Widevine callback for Castlabs DRMtoday. Provisioning goes to the device's default provisioning
 * server; key requests are POSTed to the license URL with the DRMtoday custom data (user, session,
 * merchant and asset) as a base64 JSON header.
 */
public class CastlabsWidevineDrmCallback implements MediaDrmCallback {

    /**
     * The request header DRMtoday reads the custom data from.
     */
    static final String CUSTOM_DATA_HEADER = "dt-custom-data";

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @NonNull private final String merchant;
    @NonNull private final String assetId;
    private final long vhxId;
    @NonNull private final HttpMediaDrmCallback httpCallback;

    /**
     * @param license  the DRMtoday Widevine license URL
     * @param merchant the DRMtoday merchant
     * @param assetId  the DRMtoday asset id of the video
     * @param vhxId    the VHX video id, whose session id goes into the custom data
     * @throws IllegalArgumentException if the license URL, merchant or asset id is null or empty
     */
    public CastlabsWidevineDrmCallback(String license, String merchant, String assetId, long vhxId) {
        // Checked here, so a missing value fails at setup rather than on the first key request.
        if (TextUtils.isEmpty(license)) {
            throw new IllegalArgumentException("Missing license URL");
        }
        if (TextUtils.isEmpty(merchant)) {
            throw new IllegalArgumentException("Missing merchant");
        }
        if (TextUtils.isEmpty(assetId)) {
            throw new IllegalArgumentException("Missing asset id");
        }
        this.merchant = merchant;
        this.assetId = assetId;
        this.vhxId = vhxId;
        // The license URL from the API always wins over one carried in the stream.
        this.httpCallback = new HttpMediaDrmCallback(license, true, new DefaultHttpDataSource.Factory());
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request)
            throws MediaDrmCallbackException {
        return httpCallback.executeProvisionRequest(uuid, request);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request)
            throws MediaDrmCallbackException {
        // Built per request: the session id only exists once the video's files were fetched.
        httpCallback.setKeyRequestProperty(CUSTOM_DATA_HEADER, getCustomData());
        // Both answer shapes reach the player as a raw license.
        return unwrapLicense(httpCallback.executeKeyRequest(uuid, request));
    }

    /**
     * Base64 of the JSON {userId, sessionId, merchant, assetId}; the user and session are left out
     * while {@link VHXClient} does not know them.
     */
    @NonNull
    String getCustomData() {
        JSONObject json = new JSONObject();
        try {
            VHXClient client = VHXClient.getInstance();
            if (client != null) {
                // putOpt skips a null, so an unknown user or session leaves the key out instead of
                // writing null.
                json.putOpt("userId", client.getVhxUserId());
                json.putOpt("sessionId", client.getSessionId(vhxId));
            }
            // Always present: the constructor rejects null or empty values.
            json.put("merchant", merchant);
            json.put("assetId", assetId);
        } catch (JSONException e) {
            // Only thrown for non-finite numbers, which are never put here.
            throw new IllegalStateException(e);
        }
        // NO_WRAP: the default flags add line breaks, which don't belong in a header value.
        return Base64.encodeToString(json.toString().getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * DRMtoday answers either with the raw license or, on its JSON endpoint, with
     * {"status": "OK", "license": "<base64>"}; the latter is decoded to the raw license.
     */
    @NonNull
    static byte[] unwrapLicense(@NonNull byte[] response) {
        String license = readJsonLicense(response);
        // A malformed base64 license makes decode throw IllegalArgumentException.
        return license != null ? Base64.decode(license, Base64.DEFAULT) : response;
    }

    @Nullable
    private static String readJsonLicense(@NonNull byte[] response) {
        // A raw Widevine license is a protobuf message, which never starts with '{'.
        if (response.length == 0 || response[0] != '{') {
            return null;
        }
        try {
            // A JSON body with no license field yields null, so the bytes are passed on unchanged.
            return new JSONObject(new String(response, UTF_8)).optString("license", null);
        } catch (JSONException e) {
            // A body that starts with '{' but isn't JSON is also passed on unchanged.
            return null;
        }
    }
}
