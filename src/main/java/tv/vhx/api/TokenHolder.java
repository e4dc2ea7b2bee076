/*
 * Holds the OAuth token fields Gson reads from a sign-in answer; expiresIn is the lifetime the
 * server states.
 */
package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

/**
 * The OAuth token a sign-in answers with.
 */
public class TokenHolder {
    @SerializedName("access_token") public String accessToken;
    @SerializedName("refresh_token") public String refreshToken;
    @SerializedName("token_type") public String tokenType;
    @SerializedName("expires_in") public long expiresIn;
}
