package tv.vhx.api;

import com.google.gson.annotations.SerializedName;

/**
 * A device code to sign in with, and how often to poll for its token.
 */
public class CodeResponse {
    @SerializedName("code") public String code;
    /**
     * Kept as sent; nothing here converts these to another unit.
     */
    @SerializedName("expires_in") public long expiresIn;
    @SerializedName("interval") public long interval;
}
