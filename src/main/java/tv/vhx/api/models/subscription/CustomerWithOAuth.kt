package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken

/**
 * A customer as a sign-up or restore answers it, with the token of its new session.
 */
data class CustomerWithOAuth(
    val id: Long,
    val name: String?,
    val email: String?,
    @SerializedName("_embedded") private val embedded: AuthenticationResponse.OAuthEmbedded?
) {
    /** The new session's token, under _embedded.oauth. */
    val oAuthToken: OAuthToken? get() = embedded?.oauth
}
