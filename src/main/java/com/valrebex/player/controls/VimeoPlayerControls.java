/*
 * Turns the player's playback and ad callbacks into on-screen state, and turns taps on its own
 * views into player calls or VimeoPlayerControlsListener calls. allControlsHidden blocks show and
 * the popup. continuousPopupShown lets the popup open once per video until onLoadingVideo clears
 * it. hideRunnable is the single pending auto-hide that scheduleHide cancels and reposts. Without
 * a config, next/previous visibility, outer seek bar mirroring, auto-play and the live texts are
 * all skipped.
 */
package com.valrebex.player.controls;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valrebex.player.core.VimeoVideoPlayer;
import com.valrebex.player.core.VimeoVideoPlayerAdListener;
import com.valrebex.player.core.VimeoVideoPlayerListener;
import com.valrebex.player.live.VHXLiveStreamManager;
import com.valrebex.player.live.VHXLiveStreamPlaybackFailedException;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import tv.vhx.R;

/**
 * The control layer over a {@link VimeoVideoPlayer}: play/pause, a seek bar (mirrored into the
 * config's outer seek bar), next/previous, fullscreen, subtitles, a buffering spinner, the
 * continuous-play popup near the end, and the live event texts. A tap on the video shows or hides
 * the controls; they hide by themselves while the video plays.
 */
public class VimeoPlayerControls extends FrameLayout implements VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {

    /**
     * Every call into it checks for null first, so with no listener set the next, previous, popup
     * and subtitles taps do nothing.
     */
    public interface VimeoPlayerControlsListener {
        /** The popup is about to show: fill it with the next video. */
        void setupContinuousPopupForNextMedia(@NonNull ContinuousPopupView continuousPopupView);

        void onSubtitlesAvailable();

        void onSubtitlesButtonPressed();

        /**
         * Called here only from onVideoPlayerFinished, with hasEnded true, and playNext true only
         * when the config enables both auto-play and next.
         */
        void onVideoEnded(boolean hasEnded, boolean playNext);

        void onFullscreen(boolean fullscreen);

        void goToNextMedia();

        void goToPreviousMedia();

        void onControlsVisibilityChanged(boolean isShowing);

        /**
         * Gets a plain Exception when the player reported a null one.
         */
        void onError(@NonNull Exception ex);
    }

    /**
     * The panel hides this long after the last show, resume or seek release, but only if the
     * player was playing when the hide was scheduled.
     */
    private static final long HIDE_DELAY_MS = 3000;
    /**
     * Example: duration 600000 ms at 590500 ms leaves 9500 ms, truncated to 9 seconds, so the
     * popup opens and counts down from 9.
     */
    private static final int CONTINUOUS_POPUP_SECONDS = 10;

    private final VimeoVideoPlayer player;
    private final View panel;
    private final ImageButton playPauseButton;
    private final ImageButton previousButton;
    private final ImageButton nextButton;
    private final ImageButton fullscreenButton;
    private final ImageButton subtitlesButton;
    private final SeekBar seekBar;
    private final TextView timeText;
    private final TextView liveText;
    private final View builtInSpinner;
    private final ContinuousPopupView continuousPopupView;

    @Nullable private VimeoPlayerControlsListener controlsListener;
    @Nullable private VimeoPlayerControlsConfig config;
    @Nullable private View customBufferingSpinner;
    /** Set by hideAllControls: nothing shows until showAllControls. */
    private boolean allControlsHidden;
    /**
     * Reset only by onLoadingVideo, so the popup opens at most once per loaded video.
     */
    private boolean continuousPopupShown;

    /**
     * One shared instance, so that removeCallbacks in hide and scheduleHide can find and cancel
     * the pending post.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public VimeoPlayerControls(@NonNull VimeoVideoPlayer player, @NonNull Context context) {
        super(context);
        this.player = player;
        inflate(context, R.layout.vimeo_player_controls, this);
        panel = findViewById(R.id.player_controls_panel);
        playPauseButton = findViewById(R.id.player_play_pause);
        previousButton = findViewById(R.id.player_previous);
        nextButton = findViewById(R.id.player_next);
        fullscreenButton = findViewById(R.id.player_fullscreen);
        subtitlesButton = findViewById(R.id.player_subtitles);
        seekBar = findViewById(R.id.player_seek_bar);
        timeText = findViewById(R.id.player_time);
        liveText = findViewById(R.id.player_live_text);
        builtInSpinner = findViewById(R.id.player_buffering);
        continuousPopupView = findViewById(R.id.player_continuous_popup);

        // While hideAllControls is in force the panel is gone and show returns early, so taps do
        // nothing visible.
        setOnClickListener(v -> {
            if (panel.getVisibility() == VISIBLE) {
                hide();
            } else {
                show();
            }
        });
        // The icon is not changed here; it follows the player's paused and resumed callbacks.
        playPauseButton.setOnClickListener(v -> {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        });
        previousButton.setOnClickListener(v -> {
            if (controlsListener != null) controlsListener.goToPreviousMedia();
        });
        nextButton.setOnClickListener(v -> {
            if (controlsListener != null) controlsListener.goToNextMedia();
        });
        continuousPopupView.setOnClickListener(v -> {
            if (controlsListener != null) controlsListener.goToNextMedia();
        });
        fullscreenButton.setOnClickListener(v -> player.toggleFullscreen());
        subtitlesButton.setOnClickListener(v -> {
            if (controlsListener != null) controlsListener.onSubtitlesButtonPressed();
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags are copied outward; progress set in code already moves the outer bar
                // in onVideoPlayerProgress.
                if (fromUser && config != null && config.getOuterSeekBar() != null) {
                    config.getOuterSeekBar().setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the panel from vanishing while the thumb is held.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Seeks once on release, not on every move; progress shares the player's
                // millisecond timecodes because onVideoPlayerProgress sets max and progress from
                // them.
                player.seekToTime(bar.getProgress());
                scheduleHide();
            }
        });
    }

    public void setControlsListener(@Nullable VimeoPlayerControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

    public void setConfig(@NonNull VimeoPlayerControlsConfig config) {
        this.config = config;
        // Next and previous visibility is decided only here, so it changes only with a new config.
        nextButton.setVisibility(config.isNextEnabled() ? VISIBLE : GONE);
        previousButton.setVisibility(config.isPreviousEnabled() ? VISIBLE : GONE);
    }

    public void setProfile(@NonNull VimeoPlayerControlProfile profile) {
        fullscreenButton.setVisibility(profile == VimeoPlayerControlProfile.FIXED_FULLSCREEN ? GONE : VISIBLE);
    }

    /** A spinner of the screen's own, shown instead of the built-in one. */
    public void setCustomBufferingSpinner(@Nullable View spinner) {
        customBufferingSpinner = spinner;
        // Hidden at once, since setBuffering will no longer reach it while a custom spinner is
        // set.
        builtInSpinner.setVisibility(GONE);
    }

    public void show() {
        if (allControlsHidden) {
            return;
        }
        panel.setVisibility(VISIBLE);
        if (controlsListener != null) controlsListener.onControlsVisibilityChanged(true);
        // A show while paused stays up, because scheduleHide posts nothing then.
        scheduleHide();
    }

    public void hide() {
        removeCallbacks(hideRunnable);
        panel.setVisibility(GONE);
        if (controlsListener != null) controlsListener.onControlsVisibilityChanged(false);
    }

    public void showAllControls() {
        // Cleared first, or show would return early; the popup is not brought back.
        allControlsHidden = false;
        show();
    }

    /** Hides the controls and the popup, and keeps them hidden until showAllControls. */
    public void hideAllControls() {
        allControlsHidden = true;
        continuousPopupView.stopCountdown();
        continuousPopupView.setVisibility(GONE);
        hide();
    }

    private void scheduleHide() {
        // Cancelling first keeps at most one hide pending; when the player is not playing this
        // also drops any earlier pending hide, so the panel stays.
        removeCallbacks(hideRunnable);
        if (player.isPlaying()) {
            postDelayed(hideRunnable, HIDE_DELAY_MS);
        }
    }

    private void setBuffering(boolean buffering) {
        View spinner = customBufferingSpinner != null ? customBufferingSpinner : builtInSpinner;
        spinner.setVisibility(buffering ? VISIBLE : GONE);
    }

    private void showLiveText(@Nullable String text) {
        liveText.setText(text);
        liveText.setVisibility(text != null ? VISIBLE : GONE);
    }

    // Player events

    @Override
    public void onLoadingVideo() {
        // Cleared so the popup can open again for the new video, and the previous countdown is
        // stopped with it.
        continuousPopupShown = false;
        continuousPopupView.stopCountdown();
        continuousPopupView.setVisibility(GONE);
        showLiveText(null);
        setBuffering(true);
    }

    @Override
    public void onVideoLoaded() {
    }

    @Override
    public void onVideoPlayerStarted() {
        setBuffering(false);
        onVideoPlayerResumed();
    }

    @Override
    public void onVideoPlayerPaused() {
        playPauseButton.setImageResource(R.drawable.ic_player_play);
        // show also calls scheduleHide, which posts nothing while the player is not playing, so
        // the panel stays up while paused.
        show();
    }

    @Override
    public void onVideoPlayerResumed() {
        playPauseButton.setImageResource(R.drawable.ic_player_pause);
        scheduleHide();
    }

    @Override
    public void onVideoPlayerFinished() {
        playPauseButton.setImageResource(R.drawable.ic_player_play);
        continuousPopupView.stopCountdown();
        continuousPopupView.setVisibility(GONE);
        if (player.isLive() && config != null) {
            showLiveText(config.getLiveEventFinishedText());
        }
        if (controlsListener != null) {
            // playNext uses two of the popup's conditions: auto-play and next both enabled.
            controlsListener.onVideoEnded(true, config != null && config.getAutoPlayEnabled() && config.isNextEnabled());
        }
    }

    @Override
    public void onVideoPlayerSeeked(long newTimecode) {
        // A seek goes through the progress path, so seeking into the last ten seconds can open the
        // popup too.
        onVideoPlayerProgress(newTimecode);
    }

    /** A live stream that can't play yet shows the not-started text; every error goes on. */
    @Override
    public void onVideoPlayerError(@Nullable Exception exception) {
        setBuffering(false);
        // Only this exception type swaps in the not-started text; the spinner is cleared for every
        // error.
        if (exception instanceof VHXLiveStreamPlaybackFailedException && config != null) {
            showLiveText(config.getLiveEventNotStartedText());
        }
        if (controlsListener != null) {
            controlsListener.onError(exception != null ? exception : new Exception("Playback failed"));
        }
    }

    /** The live manager's events: a pending event shows its not-started text, one with no file fails. */
    public void onLiveEvent(@NonNull VHXLiveStreamManager.LiveEvent event) {
        // Other event kinds are ignored; NoFileFound goes through the same path as a player error.
        if (event instanceof VHXLiveStreamManager.LiveEvent.NotStarted && config != null) {
            showLiveText(config.getLiveEventNotStartedText());
        } else if (event instanceof VHXLiveStreamManager.LiveEvent.NoFileFound) {
            onVideoPlayerError(((VHXLiveStreamManager.LiveEvent.NoFileFound) event).getError());
        }
    }

    /** Moves both seek bars, and near the end opens the continuous-play popup once. */
    @Override
    public void onVideoPlayerProgress(long currentTimecode) {
        long duration = player.getVideoDuration();
        // Max is set before progress because a SeekBar clamps progress to its current max; the int
        // casts stay exact up to Integer.MAX_VALUE milliseconds, about 24.8 days.
        seekBar.setMax((int) duration);
        seekBar.setProgress((int) currentTimecode);
        if (config != null && config.getOuterSeekBar() != null) {
            config.getOuterSeekBar().setMax((int) duration);
            config.getOuterSeekBar().setProgress((int) currentTimecode);
        }
        // Example: 75000 of 3725000 ms shows 1:15 / 62:05.
        timeText.setText(String.format(Locale.US, "%s / %s", format(currentTimecode), format(duration)));
        // Truncates toward zero: 10999 ms left counts as 10 seconds.
        long remainingSeconds = TimeUnit.MILLISECONDS.toSeconds(duration - currentTimecode);
        // duration > 0 keeps the popup shut while the duration is still 0, when remaining time
        // would be zero or negative and pass the 10-second test.
        if (config != null && config.getAutoPlayEnabled() && config.isNextEnabled() && !player.isLive()
                && duration > 0 && remainingSeconds <= CONTINUOUS_POPUP_SECONDS && !continuousPopupShown && !allControlsHidden) {
            // Set before anything else, so the progress updates that follow in the last seconds
            // neither reopen the popup nor restart its countdown.
            continuousPopupShown = true;
            continuousPopupView.setVisibility(VISIBLE);
            // Must come before startCountdown, which calls the popup's listener at once, so a
            // listener set up here receives the first value.
            if (controlsListener != null) controlsListener.setupContinuousPopupForNextMedia(continuousPopupView);
            continuousPopupView.startCountdown((int) remainingSeconds);
        }
    }

    private static String format(long timeMs) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMs);
        // Minutes are not wrapped into hours: 3725 s gives 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void onTracksLoaded() {
        // The button hides when there are no text tracks, and the listener is told only when some
        // exist.
        boolean hasTextTracks = !player.getTextTracks().isEmpty();
        subtitlesButton.setVisibility(hasTextTracks ? VISIBLE : GONE);
        if (hasTextTracks && controlsListener != null) {
            controlsListener.onSubtitlesAvailable();
        }
    }

    @Override
    public void onSubtitleTrackChanged(int currentSubtitleTrackIndex) {
        subtitlesButton.setActivated(currentSubtitleTrackIndex >= 0);
    }

    @Override
    public void onVideoPlayerStartedBuffering() {
        setBuffering(true);
    }

    @Override
    public void onVideoPlayerFinishedBuffering() {
        setBuffering(false);
    }

    @Override
    public void onCastStateChanged(boolean isCasting) {
    }

    @Override
    public void onFullscreenStateChanged(boolean isFullscreen) {
        if (controlsListener != null) controlsListener.onFullscreen(isFullscreen);
    }

    // Ad events: the controls stay out of the way of an ad.

    @Override
    public void onVideoPlayerAdStarted() {
        // The ad-end, error, skip and tap events leave the panel alone, so after an ad it stays
        // hidden until a tap or a pause calls show.
        hide();
    }

    @Override
    public void onVideoPlayerAdFinished() {
    }

    @Override
    public void onVideoPlayerAdError(Exception exception) {
    }

    @Override
    public void onVideoPlayerAdSkipped() {
    }

    @Override
    public void onVideoPlayerAdTapped() {
    }
}
