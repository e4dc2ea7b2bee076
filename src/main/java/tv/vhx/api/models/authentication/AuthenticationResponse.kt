package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName
import tv.vhx.api.User

/**
 * Answer of the authenticate call: the user, and either a status URL to poll while a magic link
 * waits to be clicked, or the token of a signed-in session.
 */
class AuthenticationResponse(
    val user: User?,
    @SerializedName("status_url") private val statusUrl: String?,
    @SerializedName("_embedded") private val embedded: OAuthEmbedded?
) {
    /** The token sits under _embedded.oauth. */
    class OAuthEmbedded(val oauth: OAuthToken?)

    /**
     * Read anew on each access, so result always reflects the current fields.
     */
    private val oAuthToken: OAuthToken? get() = embedded?.oauth

    sealed class Result {
        class MagicLink(val statusUrl: String?) : Result()
        class Authenticated(val oAuthToken: OAuthToken?) : Result()
        object Unknown : Result()
    }

    /**
     * A token wins over a status URL when both are present. With neither, the result is Unknown. A
     * new Result is built on every read.
     */
    val result: Result
        get() = when {
            oAuthToken != null -> Result.Authenticated(oAuthToken)
            statusUrl != null -> Result.MagicLink(statusUrl)
            else -> Result.Unknown
        }
}
