package com.valrebex.player.core;

/**
 * Thrown when the playable URL of a {@link VideoQuality} cannot be fetched.
 */
public class FetchVideoQualityFailedException extends Exception {

    /**
     * Checked, so callers of a fetch have to handle the failure.
     */
    public FetchVideoQualityFailedException(String message) {
        super(message);
    }
}
