package com.valrebex.player.vhx;

/**
 * Reports a VHX API call that got an error response from the server.
 */
public class FetchFailedException extends Exception {

    /**
     * A checked exception, so callers must handle a failed API call.
     */
    public FetchFailedException(String message) {
        super(message);
    }
}
