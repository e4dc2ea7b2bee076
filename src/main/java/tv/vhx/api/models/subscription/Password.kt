package tv.vhx.api.models.subscription

/**
 * The password rule of the sign-in and new-account steps: more than five characters, as the
 * sign-in screen asks.
 */
object Password {
    private const val MINIMUM_LENGTH = 6

    /**
     * Null fails. "abcde" (5 characters) fails, and "abcdef" (6) passes.
     */
    fun isValidPassword(password: String?): Boolean = password != null && password.length >= MINIMUM_LENGTH
}
