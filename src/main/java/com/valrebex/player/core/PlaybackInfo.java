package com.valrebex.player.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player needs to play one video: the qualities to choose from and the chosen one, the
 * metadata, the subtitles, the resume time and the DRM callback. Built with {@link Builder}.
 */
public class PlaybackInfo {

    public enum ContentType {
        HLS,
        DASH,
        SS,
        OTHER
    }

    @NonNull private final List<VideoQuality> videoQualities;
    @Nullable private final VideoQuality videoQuality;
    private final long videoId;
    @NonNull private final List<Subtitle> subtitles;
    private final String videoTitle;
    private final String videoDescription;
    private final String videoThumbnail;
    private final long videoDuration;
    @Nullable private final String adsUrl;
    @Nullable private final MediaDrmCallback mediaDrmCallback;
    private final boolean isLive;
    /**
     * The only mutable field, so a resume time can change without a rebuild.
     */
    private long initialTime;

    private PlaybackInfo(Builder builder) {
        // Lists are kept as given, not copied: later changes to the caller's list show here.
        videoQualities = builder.videoQualities;
        videoQuality = builder.videoQuality;
        videoId = builder.videoId;
        subtitles = builder.subtitles;
        videoTitle = builder.videoTitle;
        videoDescription = builder.videoDescription;
        videoThumbnail = builder.videoThumbnail;
        videoDuration = builder.videoDuration;
        adsUrl = builder.adsUrl;
        mediaDrmCallback = builder.mediaDrmCallback;
        isLive = builder.isLive;
        initialTime = builder.initialTime;
    }

    /** The quality to play, or null when there is none. */
    @Nullable
    VideoQuality getVideoQuality() {
        // Package-private: code outside the package sees only the URL, through getUrl.
        return videoQuality;
    }

    public long getVideoId() {
        return videoId;
    }

    @NonNull
    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    /**
     * The URL of the chosen quality; null while it has not been fetched or when no quality was
     * chosen.
     */
    @Nullable
    public String getUrl() {
        return videoQuality != null ? videoQuality.getUrl() : null;
    }

    public boolean isLive() {
        return isLive;
    }

    @Nullable
    public MediaDrmCallback getMediaDrmCallback() {
        return mediaDrmCallback;
    }

    /** Where playback starts, in milliseconds. */
    public long getInitialTime() {
        return initialTime;
    }

    /**
     * A Builder made from this info afterwards copies the new value.
     */
    public void setInitialTime(long initialTime) {
        this.initialTime = initialTime;
    }

    public static class Builder {
        @NonNull private final List<VideoQuality> videoQualities;
        @Nullable private final VideoQuality videoQuality;
        private long videoId;
        /**
         * Never null: empty by default, and setSubtitles turns null into an empty list.
         */
        @NonNull private List<Subtitle> subtitles = new ArrayList<>();
        private String videoTitle;
        private String videoDescription;
        private String videoThumbnail;
        private long videoDuration;
        @Nullable private String adsUrl;
        @Nullable private MediaDrmCallback mediaDrmCallback;
        private boolean isLive;
        private long initialTime;

        /**
         * @param videoQualities the qualities offered to the viewer
         * @param videoQuality   the quality to play, or null when there is none
         */
        public Builder(@NonNull List<VideoQuality> videoQualities, @Nullable VideoQuality videoQuality) {
            // No setter exists for either, so both are fixed for the builder's life.
            this.videoQualities = videoQualities;
            this.videoQuality = videoQuality;
        }

        /** Starts from a copy of every value of the given info. */
        public Builder(@NonNull PlaybackInfo playbackInfo) {
            // The lists are shared with the source info, not copied.
            videoQualities = playbackInfo.videoQualities;
            videoQuality = playbackInfo.videoQuality;
            videoId = playbackInfo.videoId;
            subtitles = playbackInfo.subtitles;
            videoTitle = playbackInfo.videoTitle;
            videoDescription = playbackInfo.videoDescription;
            videoThumbnail = playbackInfo.videoThumbnail;
            videoDuration = playbackInfo.videoDuration;
            adsUrl = playbackInfo.adsUrl;
            mediaDrmCallback = playbackInfo.mediaDrmCallback;
            isLive = playbackInfo.isLive;
            // Copies the current resume time, after any setInitialTime.
            initialTime = playbackInfo.initialTime;
        }

        public Builder setVideoId(long videoId) {
            this.videoId = videoId;
            return this;
        }

        /** A null list counts as no subtitles. */
        public Builder setSubtitles(@Nullable List<Subtitle> subtitles) {
            this.subtitles = subtitles != null ? subtitles : new ArrayList<Subtitle>();
            return this;
        }

        public Builder setVideoTitle(String videoTitle) {
            this.videoTitle = videoTitle;
            return this;
        }

        public Builder setVideoDescription(String videoDescription) {
            this.videoDescription = videoDescription;
            return this;
        }

        public Builder setVideoThumbnail(String videoThumbnail) {
            this.videoThumbnail = videoThumbnail;
            return this;
        }

        /** In milliseconds. */
        public Builder setVideoDuration(long videoDuration) {
            this.videoDuration = videoDuration;
            return this;
        }

        public Builder setAdsUrl(@Nullable String adsUrl) {
            this.adsUrl = adsUrl;
            return this;
        }

        /** In milliseconds. */
        public Builder setInitialTime(long initialTime) {
            this.initialTime = initialTime;
            return this;
        }

        /** Null for content without DRM. */
        public Builder setMediaDrmCallback(@Nullable MediaDrmCallback mediaDrmCallback) {
            this.mediaDrmCallback = mediaDrmCallback;
            return this;
        }

        public Builder setIsLive(boolean isLive) {
            this.isLive = isLive;
            return this;
        }

        public PlaybackInfo build() {
            // Nothing is checked: unset numbers are 0, unset strings null, and initial time 0
            // starts at the beginning.
            return new PlaybackInfo(this);
        }
    }
}
