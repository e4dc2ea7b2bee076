package tv.vhx.util

/**
 * A screen that redraws what depends on the user being signed in.
 */
interface AuthenticationObserver {
    /**
     * Receives the sign-in state after it changed; true when signed in.
     */
    fun onAuthenticateStateChanged(isAuthenticated: Boolean)
}
