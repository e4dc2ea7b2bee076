package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/**
 * An OAuth token of a signed-in customer.
 */
data class OAuthToken(
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("refresh_token") val refreshToken: String?,
    @SerializedName("token_type") val tokenType: String?,
    @SerializedName("expires_in") val expiresIn: Long
)
