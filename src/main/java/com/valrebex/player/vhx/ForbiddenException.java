package com.valrebex.player.vhx;

import com.valrebex.player.core.FetchVideoQualityFailedException;

/**
 * The server refused the video's files (HTTP 403 or 404), e.g. without a subscription.
 */
public class ForbiddenException extends FetchVideoQualityFailedException {

    /**
     * A FetchVideoQualityFailedException, so loadVideo reports it through onVideoPlayerError.
     */
    public ForbiddenException(String message) {
        super(message);
    }
}
