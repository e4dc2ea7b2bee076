package com.valrebex.player.vhx;

import androidx.annotation.Nullable;

/**
 * This class holds the Video Url and another property to know if ads should be enabled or not.
 */
public class VideoQualityRefreshResponse {
    private String url;
    private boolean adsEnabled;

    /**
     * The URL may be null when the server returns a file entry without a source.
     */
    public VideoQualityRefreshResponse(@Nullable String url, boolean adsEnabled) {
        this.url = url;
        this.adsEnabled = adsEnabled;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }
}
