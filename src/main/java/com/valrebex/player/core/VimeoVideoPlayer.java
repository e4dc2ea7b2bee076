/*
 * Plays a PlaybackInfo in the given parent view. loadVideo releases any earlier player, fetches
 * the quality's URL on a background thread, then, back on the main thread, prepare builds an
 * ExoPlayer whose source is the video plus one single-sample source per side-loaded subtitle. The
 * class registers itself as ExoPlayer's listener and turns its state, play-when-ready, seek,
 * error, track and cue events into VimeoVideoPlayerListener calls, with a progress tick while
 * playing. loadCount drops fetch results that belong to a replaced load, and playRequested carries
 * a play or pause made before the player exists into prepare. Text tracks list the side-loaded
 * subtitles first, then the captions found in the stream, and a selection is applied through
 * DefaultTrackSelector overrides whenever tracks are known.
 */
package com.valrebex.player.core;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.valrebex.player.chromecast.CastManager;
import com.valrebex.player.controls.VimeoPlayerControls;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays a {@link PlaybackInfo} with ExoPlayer in the {@link FrameLayout} it is given: the video
 * surface, a subtitle line and the control layer on top. Every listener callback runs on the main
 * thread.
 */
public class VimeoVideoPlayer implements Player.Listener {

    /**
     * Gap between onVideoPlayerProgress calls; the tick reposts itself at this delay only while
     * ExoPlayer reports it is playing.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * Util.getUserAgent combines this name with the app's version and the device's Android version
     * to form the HTTP user agent.
     */
    private static final String USER_AGENT = "VimeoVideoPlayer";

    private final Context context;
    private final FrameLayout parentView;
    private final SurfaceView videoView;
    private final TextView subtitleView;
    /**
     * Runs the fetch result and the progress ticks on the main thread, where the player and its
     * views must be touched.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write set lets a listener add or remove listeners from inside a callback while the
     * loop iterates, and adding the same listener twice keeps one entry.
     */
    private final Set<VimeoVideoPlayerListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Kept in step with the control layer by setControlLayer.
     */
    private final Set<VimeoVideoPlayerAdListener> adListeners = new CopyOnWriteArraySet<>();
    private final CastManager castManager;

    /**
     * Null until the URL fetch of the current load finishes and after a release, so each public
     * method checks it before use.
     */
    @Nullable private SimpleExoPlayer exoPlayer;
    @Nullable private DefaultTrackSelector trackSelector;
    @Nullable private PlaybackInfo playbackInfo;
    @Nullable private VimeoPlayerControls controlLayer;
    @Nullable private FullscreenBehavior fullscreenBehavior;
    @Nullable private VimeoVideoPlayerListener vimeoAnalyticsListener;
    /**
     * The side-loaded subtitles of the current load, rebuilt by loadVideo.
     */
    @NonNull private List<TextTrack> subtitleTracks = new ArrayList<>();
    /**
     * Subtitles followed by stream captions; the same list object as subtitleTracks until
     * onTracksChanged replaces it with a new list.
     */
    @NonNull private List<TextTrack> textTracks = new ArrayList<>();
    /**
     * Stored so the choice is applied again when the tracks change after it was made.
     */
    @Nullable private String selectedTextTrackId;
    /** Counts the loads, so a URL fetched for an older load is dropped. */
    private int loadCount;
    /**
     * Records play or pause calls made before the player is built; prepare passes it to
     * setPlayWhenReady.
     */
    private boolean playRequested;
    /**
     * Makes onVideoPlayerStarted fire once per load and hides pause and resume events before that
     * first start; cleared by loadVideo and by a replay from the end.
     */
    private boolean started;
    /**
     * Pairs the buffering events: a start is sent only when not already buffering and a finish
     * only after a start.
     */
    private boolean buffering;

    /**
     * Registered with the fullscreen behavior by setFullscreenBehavior and forwards each change to
     * all listeners.
     */
    private final FullscreenBehavior.OnFullscreenStateChangedListener fullscreenListener =
            new FullscreenBehavior.OnFullscreenStateChangedListener() {
                @Override
                public void onChange(boolean isFullscreen) {
                    for (VimeoVideoPlayerListener listener : listeners) {
                        listener.onFullscreenStateChanged(isFullscreen);
                    }
                }
            };

    /**
     * Sends the position and reposts itself; once the player is gone or not playing it stops, and
     * onIsPlayingChanged starts it again.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer != null && exoPlayer.isPlaying()) {
                long position = exoPlayer.getCurrentPosition();
                for (VimeoVideoPlayerListener listener : listeners) {
                    listener.onVideoPlayerProgress(position);
                }
                mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /**
     * Views are added in stacking order: the surface first, then the subtitle line above it; a
     * control layer added later lies on top of both.
     */
    public VimeoVideoPlayer(@NonNull Context context, @NonNull FrameLayout parentView) {
        this.context = context;
        this.parentView = parentView;
        this.castManager = new CastManager(context);
        videoView = new SurfaceView(context);
        parentView.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        subtitleView = new TextView(context);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setShadowLayer(4, 0, 0, Color.BLACK);
        // Full width, only as tall as its text, pinned to the bottom of the video.
        parentView.addView(subtitleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Replaces what plays: the quality's URL is fetched off the main thread, then its media is
     * prepared at the info's initial time. Playback begins once {@link #startPlayback()} is called.
     */
    public void loadVideo(@NonNull final PlaybackInfo playbackInfo) {
        // Releasing first stops the old player's callbacks and progress ticks before the new
        // load's state is set.
        releaseExoPlayer();
        this.playbackInfo = playbackInfo;
        // The load's number is captured for the main-thread post, which compares it with loadCount
        // to tell whether this load is still current.
        final int load = ++loadCount;
        // A new load waits for startPlayback; a play request from the previous video is not
        // carried over.
        playRequested = false;
        started = false;
        List<Format> subtitleFormats = new ArrayList<>();
        for (Subtitle subtitle : playbackInfo.getSubtitles()) {
            subtitleFormats.add(subtitle.getFormat());
        }
        // Built from the subtitles' formats, in the same order as playbackInfo.getSubtitles().
        subtitleTracks = TextTrackFactory.INSTANCE.parseSubtitles(subtitleFormats);
        textTracks = subtitleTracks;
        for (VimeoVideoPlayerListener listener : listeners) {
            listener.onLoadingVideo();
        }
        final VideoQuality quality = playbackInfo.getVideoQuality();
        // fetchUrl blocks on the network, so it runs on its own thread and only hands the outcome
        // back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    // A missing quality goes down the same error path as a failed fetch.
                    if (quality == null) {
                        throw new FetchVideoQualityFailedException("The video has no quality to play");
                    }
                    quality.fetchUrl();
                } catch (FetchVideoQualityFailedException e) {
                    error = e;
                }
                final Exception fetchError = error;
                // The error or success is handed to the main thread, where loadCount and the views
                // are read.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: loadVideo(A) takes load 1, loadVideo(B) takes load 2 before A's
                        // fetch ends; A's post sees 1 != 2 and returns, so only B is prepared.
                        // removeVideoPlayer also raises loadCount to drop a pending result.
                        if (load != loadCount) {
                            return;
                        }
                        if (fetchError != null) {
                            notifyError(fetchError);
                        } else {
                            prepare(playbackInfo, quality);
                        }
                    }
                });
            }
        }, "VideoQualityFetch").start();
    }

    /**
     * Builds a new track selector and player for every load, since releaseExoPlayer discards the
     * old ones.
     */
    private void prepare(PlaybackInfo playbackInfo, VideoQuality quality) {
        trackSelector = new DefaultTrackSelector(context);
        exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        exoPlayer.addListener(this);
        exoPlayer.setVideoSurfaceView(videoView);
        // The info's initial time becomes the start position, including a time set by seekToTime
        // before the player existed.
        exoPlayer.setMediaSource(buildMediaSource(playbackInfo, quality), playbackInfo.getInitialTime());
        exoPlayer.prepare();
        // If startPlayback ran while the URL was being fetched, playRequested is true here and
        // playback begins once ready.
        exoPlayer.setPlayWhenReady(playRequested);
        for (VimeoVideoPlayerListener listener : listeners) {
            listener.onVideoLoaded();
        }
    }

    /**
     * Builds the video source for the quality's content type and merges in the side-loaded
     * subtitles, all reading through one HTTP data source factory.
     */
    private MediaSource buildMediaSource(PlaybackInfo playbackInfo, VideoQuality quality) {
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(context, USER_AGENT)));
        // DRM sessions are set up only when the info has a DRM callback, and then only for
        // Widevine; otherwise sources run without DRM.
        DrmSessionManager drmSessionManager = playbackInfo.getMediaDrmCallback() == null
                ? DrmSessionManager.DRM_UNSUPPORTED
                : new DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .build(playbackInfo.getMediaDrmCallback());
        // Uses the URL that fetchUrl stored on the quality.
        MediaItem mediaItem = MediaItem.fromUri(quality.getUrl());
        List<MediaSource> sources = new ArrayList<>();
        switch (quality.getContentType()) {
            case HLS:
                sources.add(new HlsMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager).createMediaSource(mediaItem));
                break;
            case DASH:
                sources.add(new DashMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager).createMediaSource(mediaItem));
                break;
            default:
                // Smooth Streaming has no module here, so it is tried as a plain file like OTHER.
                sources.add(new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager).createMediaSource(mediaItem));
        }
        // Each subtitle becomes its own source, reading the VTT URL if present and the SRT URL
        // otherwise, with the subtitle's format so its track carries that format's id.
        for (Subtitle subtitle : playbackInfo.getSubtitles()) {
            String url = subtitle.getVttUrl() != null ? subtitle.getVttUrl() : subtitle.getSrtUrl();
            sources.add(new SingleSampleMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(url), subtitle.getFormat(), C.TIME_UNSET));
        }
        // Merging is skipped when there is only the video; example: an HLS video with two
        // subtitles gives three sources in one MergingMediaSource.
        return sources.size() == 1 ? sources.get(0) : new MergingMediaSource(sources.toArray(new MediaSource[0]));
    }

    /** Plays the loaded video, or plays it as soon as it is prepared. */
    public void startPlayback() {
        play();
    }

    /** Plays on; a video that has reached its end plays again from its start time. */
    public void play() {
        // Before the player exists this only records the request for prepare.
        playRequested = true;
        if (exoPlayer != null) {
            // An ended video is sent back to the info's initial time and started is cleared, so
            // onVideoPlayerStarted fires again on the replay.
            if (exoPlayer.getPlaybackState() == Player.STATE_ENDED && playbackInfo != null) {
                started = false;
                exoPlayer.seekTo(playbackInfo.getInitialTime());
            }
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public void pause() {
        playRequested = false;
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    /** Prepares the current media again after an error, or loads the info again if none was. */
    public void retry() {
        // With a player, preparing again restarts loading of the same source; without one, the
        // info is loaded from scratch.
        if (exoPlayer != null) {
            exoPlayer.prepare();
            play();
        } else if (playbackInfo != null) {
            loadVideo(playbackInfo);
            // loadVideo clears playRequested, so startPlayback must follow it for the reload to
            // play.
            startPlayback();
        }
    }

    public void seekToTime(long timeMs) {
        if (exoPlayer != null) {
            exoPlayer.seekTo(timeMs);
        } else if (playbackInfo != null) {
            // With no player yet the time is stored as the info's initial time and used as the
            // start position in prepare.
            playbackInfo.setInitialTime(timeMs);
        }
    }

    /** True while playback is wanted and the media is ready or buffering. */
    public boolean isPlaying() {
        // Buffering counts as playing here, unlike ExoPlayer's own isPlaying, which
        // onIsPlayingChanged reports.
        return exoPlayer != null && exoPlayer.getPlayWhenReady()
                && (exoPlayer.getPlaybackState() == Player.STATE_READY || exoPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    public boolean isCasting() {
        return castManager.isConnected();
    }

    /** Ads are not played by this build (the ads SDK is a stand-in that never serves one). */
    public boolean isDisplayingAd() {
        return false;
    }

    public boolean isLive() {
        return playbackInfo != null && playbackInfo.isLive();
    }

    /** The media's duration, or 0 while it is not known. */
    public long getVideoDuration() {
        // ExoPlayer returns C.TIME_UNSET until the duration is known; that case gives 0.
        return exoPlayer != null && exoPlayer.getDuration() != C.TIME_UNSET ? exoPlayer.getDuration() : 0;
    }

    @Nullable
    public PlaybackInfo getPlaybackInfo() {
        return playbackInfo;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public FrameLayout getParentView() {
        return parentView;
    }

    @Nullable
    public CastManager getCastManager() {
        return castManager;
    }

    /** Releases the media and takes the player's views out of the parent view. */
    public void removeVideoPlayer() {
        releaseExoPlayer();
        // Raising the count drops the result of any fetch still in flight, so no player is built
        // after removal.
        loadCount++;
        parentView.removeView(videoView);
        parentView.removeView(subtitleView);
        if (controlLayer != null) {
            parentView.removeView(controlLayer);
        }
    }

    private void releaseExoPlayer() {
        // Stops the progress tick so it does not outlive the player it reads.
        mainHandler.removeCallbacks(progressTick);
        if (exoPlayer != null) {
            // The listener is removed before release so the released player sends no more events
            // into this class.
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
        }
        // Clears the last cue, which would otherwise stay on screen over the next video.
        subtitleView.setText(null);
        buffering = false;
    }

    // Fullscreen

    public void setFullscreenBehavior(@Nullable FullscreenBehavior fullscreenBehavior) {
        // Unhooks the listener from the old behavior so its changes are no longer forwarded.
        if (this.fullscreenBehavior != null) {
            this.fullscreenBehavior.removeOnFullscreenStateChangedListener(fullscreenListener);
        }
        this.fullscreenBehavior = fullscreenBehavior;
        if (fullscreenBehavior != null) {
            fullscreenBehavior.addOnFullscreenStateChangedListener(fullscreenListener);
        }
    }

    public void enterFullscreen() {
        if (fullscreenBehavior != null) {
            fullscreenBehavior.enterFullscreen();
        }
    }

    public void toggleFullscreen() {
        // With no behavior set this falls to enterFullscreen, which then does nothing.
        if (fullscreenBehavior != null && fullscreenBehavior.isFullscreen()) {
            fullscreenBehavior.exitFullscreen();
        } else {
            enterFullscreen();
        }
    }

    // Control layer and listeners

    @Nullable
    public VimeoPlayerControls getControlLayer() {
        return controlLayer;
    }

    /** Puts the controls over the video and makes them a listener of this player. */
    public void setControlLayer(@Nullable VimeoPlayerControls controls) {
        // The old controls are taken off the view and out of both listener sets before the new
        // ones are added.
        if (controlLayer != null) {
            parentView.removeView(controlLayer);
            removeVideoPlayerListener(controlLayer);
            removeVideoPlayerAdListener(controlLayer);
        }
        controlLayer = controls;
        if (controls != null) {
            // Added after the surface and subtitle views, so the controls lie on top of them.
            parentView.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            addVideoPlayerListener(controls);
            addVideoPlayerAdListener(controls);
        }
    }

    public void addVideoPlayerListener(@NonNull VimeoVideoPlayerListener listener) {
        listeners.add(listener);
    }

    public void removeVideoPlayerListener(@NonNull VimeoVideoPlayerListener listener) {
        listeners.remove(listener);
    }

    public void addVideoPlayerAdListener(@NonNull VimeoVideoPlayerAdListener listener) {
        adListeners.add(listener);
    }

    public void removeVideoPlayerAdListener(@NonNull VimeoVideoPlayerAdListener listener) {
        adListeners.remove(listener);
    }

    @Nullable
    public VimeoVideoPlayerListener getVimeoAnalyticsListener() {
        return vimeoAnalyticsListener;
    }

    /** The analytics hear every player event, like any other listener. */
    public void setVimeoAnalyticsListener(@Nullable VimeoVideoPlayerListener analyticsListener) {
        // The old analytics listener is removed first, so at most one set through here is
        // registered.
        if (vimeoAnalyticsListener != null) {
            removeVideoPlayerListener(vimeoAnalyticsListener);
        }
        vimeoAnalyticsListener = analyticsListener;
        if (analyticsListener != null) {
            addVideoPlayerListener(analyticsListener);
        }
    }

    // Text tracks

    /** The side-loaded subtitles, then the captions found in the stream once its tracks load. */
    @NonNull
    public List<TextTrack> getTextTracks() {
        return textTracks;
    }

    /** Shows the text track with this id; null hides the text. */
    public void setSelectedTextTrackId(@Nullable String trackId) {
        // Stored before applying: if the tracks are not mapped yet nothing is applied now, and
        // onTracksChanged applies it later.
        selectedTextTrackId = trackId;
        applyTextTrackSelection();
        // The reported index is -1 for null or an id not in textTracks; if ids repeat, the last
        // match wins.
        int index = -1;
        for (int i = 0; trackId != null && i < textTracks.size(); i++) {
            if (trackId.equals(textTracks.get(i).getId())) {
                index = i;
            }
        }
        for (VimeoVideoPlayerListener listener : listeners) {
            listener.onSubtitleTrackChanged(index);
        }
    }

    public void hideSubtitles() {
        setSelectedTextTrackId(null);
    }

    public void setVideoViewActivated(boolean activated) {
        videoView.setActivated(activated);
    }

    /**
     * For each text renderer, clears earlier overrides, disables the renderer when nothing is
     * selected and otherwise overrides it to the track whose format id equals the selected id.
     */
    private void applyTextTrackSelection() {
        MappingTrackSelector.MappedTrackInfo mapped = trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        // Null before prepare and until the player has mapped its tracks to renderers.
        if (mapped == null) {
            return;
        }
        for (int renderer = 0; renderer < mapped.getRendererCount(); renderer++) {
            if (mapped.getRendererType(renderer) != C.TRACK_TYPE_TEXT) {
                continue;
            }
            TrackGroupArray groups = mapped.getTrackGroups(renderer);
            // Clearing first keeps an override from a previous choice from staying in force.
            DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters()
                    .clearSelectionOverrides(renderer).setRendererDisabled(renderer, selectedTextTrackId == null);
            for (int group = 0; group < groups.length; group++) {
                for (int track = 0; track < groups.get(group).length; track++) {
                    // Side-loaded subtitles are matched by the id of the format given to their
                    // source; a format without an id never matches.
                    if (groups.get(group).getFormat(track).id != null
                            && groups.get(group).getFormat(track).id.equals(selectedTextTrackId)) {
                        parameters.setSelectionOverride(renderer, groups,
                                new DefaultTrackSelector.SelectionOverride(group, track));
                    }
                }
            }
            // Parameters are set once per text renderer, after all its groups are scanned.
            trackSelector.setParameters(parameters);
        }
    }

    private void notifyError(Exception exception) {
        for (VimeoVideoPlayerListener listener : listeners) {
            listener.onVideoPlayerError(exception);
        }
    }

    // ExoPlayer events

    @Override
    public void onPlaybackStateChanged(int state) {
        // Example: BUFFERING then READY sends one start and one finish; BUFFERING reported twice
        // in a row sends a single start.
        if (state == Player.STATE_BUFFERING && !buffering) {
            buffering = true;
            for (VimeoVideoPlayerListener listener : listeners) {
                listener.onVideoPlayerStartedBuffering();
            }
        } else if (state != Player.STATE_BUFFERING && buffering) {
            buffering = false;
            for (VimeoVideoPlayerListener listener : listeners) {
                listener.onVideoPlayerFinishedBuffering();
            }
        }
        // Sent in addition to any finish of buffering sent just above.
        if (state == Player.STATE_ENDED) {
            for (VimeoVideoPlayerListener listener : listeners) {
                listener.onVideoPlayerFinished();
            }
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            // Removing before posting keeps a single tick chain when playing turns on again.
            mainHandler.removeCallbacks(progressTick);
            mainHandler.post(progressTick);
        }
        if (isPlaying && !started) {
            started = true;
            for (VimeoVideoPlayerListener listener : listeners) {
                listener.onVideoPlayerStarted();
            }
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Play-when-ready changes before the first start are ignored, so pressing play does not
        // report a resume before onVideoPlayerStarted.
        if (!started) {
            return;
        }
        for (VimeoVideoPlayerListener listener : listeners) {
            if (playWhenReady) {
                listener.onVideoPlayerResumed();
            } else {
                listener.onVideoPlayerPaused();
            }
        }
    }

    @Override
    public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {
        // Only seeks are reported; other position jumps, such as an automatic transition, are not.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            for (VimeoVideoPlayerListener listener : listeners) {
                listener.onVideoPlayerSeeked(newPosition.positionMs);
            }
        }
    }

    @Override
    public void onPlayerError(@NonNull ExoPlaybackException error) {
        notifyError(error);
    }

    /** Adds the stream's own captions (those that are no side-loaded subtitle) to the tracks. */
    @Override
    public void onTracksChanged(@NonNull TrackGroupArray trackGroups, @NonNull TrackSelectionArray selections) {
        List<Format> captions = new ArrayList<>();
        for (int group = 0; group < trackGroups.length; group++) {
            for (int track = 0; track < trackGroups.get(group).length; track++) {
                Format format = trackGroups.get(group).getFormat(track);
                // Side-loaded subtitles also appear as text track groups, so they are left out
                // here to avoid listing them twice.
                if (MimeTypes.isText(format.sampleMimeType) && !isSubtitle(format.id)) {
                    captions.add(format);
                }
            }
        }
        // A new list keeps the subtitles first, so their indices match the order of the info's
        // subtitles.
        textTracks = new ArrayList<>(subtitleTracks);
        textTracks.addAll(TextTrackFactory.INSTANCE.parseCloseCaptions(captions));
        // Applies a selection made before the tracks were known, now that they are mapped.
        applyTextTrackSelection();
        for (VimeoVideoPlayerListener listener : listeners) {
            listener.onTracksLoaded();
        }
    }

    /**
     * True only for a non-null id shared with a side-loaded subtitle; a null id gives false.
     */
    private boolean isSubtitle(@Nullable String id) {
        for (TextTrack textTrack : subtitleTracks) {
            if (textTrack.getId() != null && textTrack.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCues(@NonNull List<Cue> cues) {
        // Joins the text of all active cues with line breaks, skipping cues without text; an empty
        // list clears the line.
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) {
            if (cue.text != null) {
                text.append(text.length() > 0 ? "\n" : "").append(cue.text);
            }
        }
        subtitleView.setText(text);
    }
}
