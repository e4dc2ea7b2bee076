package com.valrebex.player.core;

import androidx.annotation.WorkerThread;

/**
 * One playable rendition of a video. The URL is not known up front: {@link #fetchUrl()} looks it
 * up and stores it with {@link #setUrl(String)}.
 */
public abstract class VideoQuality {

    /**
     * The name shown for this rendition.
     */
    private String label;
    private String url;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Null until {@link #fetchUrl()} has run or a URL was set.
     */
    public String getUrl() {
        return url;
    }

    /**
     * fetchUrl implementations store their result here; buildMediaSource reads it.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Picks the media source: HLS, DASH, or otherwise a progressive file.
     */
    public abstract PlaybackInfo.ContentType getContentType();

    public abstract boolean isAdsEnabled();

    public abstract String getMimeType();

    /**
     * Fetches the playable URL and stores it with {@link #setUrl(String)}. Blocks on the network.
     */
    @WorkerThread
    public abstract void fetchUrl() throws FetchVideoQualityFailedException;
}
