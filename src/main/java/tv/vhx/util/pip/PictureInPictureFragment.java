/*
 * Shows a modal video fragment that can shrink into a corner picture-in-picture window, driven by
 * drags and taps from a SwipeRelativeLayout. setSwipeContainer registers the fragment as that
 * layout's listener and must come before setPictureInPicture. Mode changes go through
 * resetVideoContentSize, which moves and scales the container from getFragmentContainer and fades
 * the info panel, dim background and player borders together. The PiP x it computes is kept in
 * contentOriginX and used as home by horizontal drags and dismiss. fragmentMode moves between
 * NORMAL, PICTURE_IN_PICTURE and DISMISSED, and the mode listener is told of each enter and exit.
 */
package tv.vhx.util.pip;

import android.content.res.Configuration;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import tv.vhx.ModalBaseFragment;
import tv.vhx.R;

public abstract class PictureInPictureFragment extends ModalBaseFragment implements SwipeRelativeLayout.OnInteractionListener {

    public enum FragmentMode {
        DISMISSED, PICTURE_IN_PICTURE, NORMAL
    }

    private OnFragmentModeChangedListener onFragmentModeChangedListener;
    private SwipeRelativeLayout swipeContainer;

    private boolean enablePiP = false;

    private FragmentMode fragmentMode = FragmentMode.NORMAL;

    // The variables that represent one animation from Normal to PiP mode
    private final long ANIMATION_DURATION = 200;
    /**
     * Container x last set by resetVideoContentSize; horizontal drags fade relative to it and
     * dismiss uses it to pick the exit side.
     */
    private float contentOriginX;
    /**
     * Gap kept between the minimized window and the edges, in view coordinate units.
     */
    private float PIP_MARGIN = 20;
    private float PIP_MINIMIZED_SCALE = 0.5f;
    private float DEFAULT_BACKGROUND_DIM = 0.85f;

    /**
     * Alpha given to the dim background at full size; it fades to 0 as the content shrinks to the
     * PiP scale.
     */
    private float backgroundDim = DEFAULT_BACKGROUND_DIM;

    public interface OnFragmentModeChangedListener {
        void onFragmentModeChanged();
    }

    public void setOnFragmentModeChangedListener(OnFragmentModeChangedListener listener) {
        this.onFragmentModeChangedListener = listener;
    }

    public FragmentMode getFragmentMode() {
        return fragmentMode;
    }

    public boolean isPiPEnabled() {
        return enablePiP;
    }

    public void setPictureInPicture(boolean pictureInPicture) {
        this.enablePiP = pictureInPicture;
        // swipeContainer must already be set through setSwipeContainer, since it is used here
        // without a null check.
        swipeContainer.setSwipeEnable(this.enablePiP);
    }

    public void setSwipeContainer(SwipeRelativeLayout swipeContainer) {
        this.swipeContainer = swipeContainer;
        this.swipeContainer.setOnInteractionListener(this);
    }

    @Override
    public View inflate(LayoutInflater inflater, int layoutId, ViewGroup container) {
        View inflatedView = super.inflate(inflater, layoutId, container);
        listenForLayoutChange(inflatedView);

        return inflatedView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        listenForLayoutChange(getView());
    }

    /**
     * Only with PiP enabled, this adds a one-shot listener; each call, including every
     * configuration change, adds another.
     */
    private void listenForLayoutChange(final View rootView) {
        if (isPiPEnabled()) {
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                // Width captured when the listener is added; the first layout with a different
                // width triggers the handler.
                private int currentWidth = rootView.getWidth();

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (currentWidth != rootView.getWidth()) {
                        if (fragmentMode == FragmentMode.PICTURE_IN_PICTURE) {
                            // Re-places the minimized window for the new width at once, without
                            // animation.
                            resetVideoContentSize(FragmentMode.PICTURE_IN_PICTURE, false);
                        }
                        // Removed after the first width change, so later resizes need a new
                        // listener.
                        v.removeOnLayoutChangeListener(this);
                    }
                    currentWidth = rootView.getWidth();
                }
            });
        }
    }

    public void setBackgroundDim(float backgroundDim) {
        this.backgroundDim = backgroundDim;
    }

    /**
     * @return background dim factor
     */
    public float getBackgroundDim() {
        return backgroundDim;
    }

    private void resetVideoContentSize(final FragmentMode toMode) {
        resetVideoContentSize(toMode, true);
    }

    /**
     * Computes the target x, y and scale for the mode and animates the container there, with the
     * update listener keeping the overlay alphas in step with the current scale.
     */
    private void resetVideoContentSize(final FragmentMode toMode, boolean animated) {
        final boolean isFullScreen = toMode == FragmentMode.NORMAL;
        final View videoInfoContainer = findViewById(R.id.video_info_container);
        final View dimBackground = getDimBackgroundView();
        final View playerBorders = findViewById(R.id.controller_borders);

        final float scale = isFullScreen ? 1f : PIP_MINIMIZED_SCALE;

        // Stored for later swipes and dismissal; at scale 1 it reduces to half the width gap
        // between root and container.
        contentOriginX = getMinimizedX(scale);

        float contentOriginY = getMinimizedY(scale);

        // A duration of 0 makes the move take effect at once.
        long duration = animated ? ANIMATION_DURATION : 0;
        Interpolator interpolator = new DecelerateInterpolator(.5f);

        ViewCompat.animate(getFragmentContainer())
                .x(contentOriginX)
                .y(contentOriginY)
                .scaleX(scale)
                .scaleY(scale)
                .setDuration(duration)
                .setInterpolator(interpolator)
                .setUpdateListener(new ViewPropertyAnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(View view) {

                        // Equals 2 × scale − 1 for the 0.5 PiP scale: 1 at full size, 0.5 at 0.75,
                        // 0 when minimized.
                        float alphaDelta = 1 / PIP_MINIMIZED_SCALE * view.getScaleX() - 1;

                        if (videoInfoContainer != null) {
                            videoInfoContainer.setAlpha(alphaDelta);
                        }

                        if (dimBackground != null) {
                            dimBackground.setAlpha(backgroundDim * alphaDelta);
                        }

                        if (playerBorders != null) {
                            playerBorders.setAlpha(1f - alphaDelta);
                        }
                    }
                })
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {

                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        // The status bar turns black only once the content is back at full size.
                        if (scale == 1f) {
                            if (getHomeActivity() != null) {
                                getHomeActivity().setStatusBarColorId(R.color.black);
                            }
                        }
                    }

                    @Override
                    public void onAnimationCancel(View view) {

                    }
                })
                .start();
    }

    /**
     * Example: root and container both 1080 wide at scale 0.5 gives 1080 × 0.25 − (20 − 10) + 0 =
     * 260.
     */
    private float getMinimizedX(float scale) {
        float width = getView().getWidth();
        float containerWidth = getFragmentContainer().getWidth();

        return calculateAxisOnScale(containerWidth, scale) -
                (PIP_MARGIN - (PIP_MARGIN * scale)) +
                ((width - containerWidth) / 2f) * (1f / scale);
    }

    /**
     * Example: container 600 high, info panel 200, scale 0.5 gives 150 + 2 × 50 − 10 = 240; at
     * scale 1 every term is 0.
     */
    private float getMinimizedY(float scale) {
        float videoInfoHeight = 0f;
        View videoInfo = findViewById(R.id.video_info_container);
        if (videoInfo != null) {
            videoInfoHeight = videoInfo.getHeight();
        }

        return calculateAxisOnScale(getFragmentContainer().getHeight(), scale) +
                (calculateAxisOnScale(videoInfoHeight, scale) * 2) -
                (PIP_MARGIN - (PIP_MARGIN * scale));
    }

    public void enterPiPMode() {
        // The mode is assigned right after the animation starts, so listeners see the new mode
        // before it finishes.
        resetVideoContentSize(FragmentMode.PICTURE_IN_PICTURE);
        // The dim background stops taking clicks while the content is minimized; exitPipMode
        // restores this.
        getDimBackgroundView().setClickable(false);

        fragmentMode = FragmentMode.PICTURE_IN_PICTURE;
        if (onFragmentModeChangedListener != null) {
            onFragmentModeChangedListener.onFragmentModeChanged();
        }
    }

    public void exitPipMode() {
        resetVideoContentSize(FragmentMode.NORMAL);
        getDimBackgroundView().setClickable(true);

        fragmentMode = FragmentMode.NORMAL;
        if (onFragmentModeChangedListener != null) {
            onFragmentModeChangedListener.onFragmentModeChanged();
        }
    }

    @Override
    public void onSwipingHorizontal(float dx) {
        View fragmentContainer = getFragmentContainer();

        // Horizontal drags only move the window while it is minimized.
        if (fragmentMode == FragmentMode.PICTURE_IN_PICTURE) {
            float currentContainerX = fragmentContainer.getX() + dx;
            fragmentContainer.setX(currentContainerX);

            // fade out by x
            float alpha = 1 - Math.abs(contentOriginX - currentContainerX) / contentOriginX;
            // Once the drag passes contentOriginX away, alpha drops to 0 or below and the last
            // positive alpha is kept.
            if (alpha > 0) {
                fragmentContainer.setAlpha(alpha);
            }

            findViewById(R.id.black_background_filler)
                    .setVisibility(alpha == 1 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSwipingVertical(float dy) {
        View fragmentContainer = getFragmentContainer();
        // Vertical drags act in either mode, moving between full size at y 0 and the PiP position
        // at the bottom bound.
        float currentContainerY = fragmentContainer.getY() + dy;

        // Constraining bounds
        float boundBottom = getMinimizedY(PIP_MINIMIZED_SCALE);
        if (currentContainerY > boundBottom) {
            currentContainerY = boundBottom;
        } else if (currentContainerY < 0) {
            currentContainerY = 0;
        }

        // y is clamped to [0, boundBottom], so with a positive bound the scale runs from 1 down to
        // 0.5; halfway down gives 1 − 0.25 = 0.75.
        float pipAlpha = PIP_MINIMIZED_SCALE * currentContainerY / boundBottom;
        float scale = 1 - pipAlpha;
        // x is taken from the scale before the clamp below, which with a positive bound already
        // lies in range.
        float currentContainerX = getMinimizedX(scale);

        if (scale > 1f) {
            scale = 1f;
        } else if (scale < PIP_MINIMIZED_SCALE) {
            scale = PIP_MINIMIZED_SCALE;
        }

        fragmentContainer.setX(currentContainerX);
        fragmentContainer.setY(currentContainerY);
        fragmentContainer.setScaleX(scale);
        fragmentContainer.setScaleY(scale);
        findViewById(R.id.video_info_container).setAlpha(1 / PIP_MINIMIZED_SCALE * scale - 1);
        findViewById(R.id.controller_borders).setAlpha(1 - (1 / PIP_MINIMIZED_SCALE * scale - 1));

        getDimBackgroundView().setAlpha(backgroundDim * (1 / PIP_MINIMIZED_SCALE * scale - 1));
    }

    @Override
    public void onFinishedSwiping(int type) {
        View fragmentContainer = getFragmentContainer();

        if (type == SwipeRelativeLayout.HORIZONTAL_STATE && fragmentMode == FragmentMode.PICTURE_IN_PICTURE) {
            float dstToInitPosition = Math.abs(contentOriginX - fragmentContainer.getX());
            // Integer division: a 540-wide container snaps back when released within 135 of home;
            // anything further dismisses.
            if (dstToInitPosition >= 0 && dstToInitPosition < fragmentContainer.getWidth() / 4) {
                ViewCompat.animate(fragmentContainer)
                        .x(contentOriginX)
                        .alpha(1)
                        .setListener(new ViewPropertyAnimatorListener() {
                            @Override
                            public void onAnimationStart(View view) {
                            }

                            @Override
                            public void onAnimationEnd(View view) {
                                findViewById(R.id.black_background_filler).setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(View view) {
                            }
                        })
                        .start();
            } else {
                dismiss();
            }
        } else if (type == SwipeRelativeLayout.VERTICAL_STATE) {
            // A drag released at scale above 0.7, or exactly 0.7 when starting from full size,
            // returns to full screen; smaller scales minimize.
            if ((fragmentMode == FragmentMode.PICTURE_IN_PICTURE && fragmentContainer.getScaleX() > 0.7) ||
                    (fragmentMode == FragmentMode.NORMAL && fragmentContainer.getScaleX() >= 0.7)) {
                exitPipMode();
            } else {
                enterPiPMode();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back minimizes when PiP is enabled, otherwise closes; a second back while minimized
        // closes.
        switch (fragmentMode) {
            case NORMAL:
                if (isPiPEnabled()) {
                    enterPiPMode();
                } else {
                    dismiss();
                }
                return true;
            case PICTURE_IN_PICTURE:
                dismiss();
                return true;
        }
        // Only reached in DISMISSED mode, leaving the back press unhandled.
        return false;
    }

    /**
     * Dismiss the picture in picture from the screen.
     */
    public void dismiss() {
        if (fragmentMode == FragmentMode.PICTURE_IN_PICTURE) {
            View fragmentContainer = getFragmentContainer();

            // The window slides off toward the side it sits on, by its own width.
            float targetX = fragmentContainer.getX() > contentOriginX ?
                    fragmentContainer.getWidth() : -fragmentContainer.getWidth();

            ViewCompat.animate(fragmentContainer).x(targetX).alpha(0).setListener(new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {

                }

                @Override
                public void onAnimationEnd(View view) {
                    // The mode is set to DISMISSED before the activity's back press, so if that
                    // press reaches this fragment's onBackPressed it returns false.
                    fragmentMode = FragmentMode.DISMISSED;
                    getActivity().onBackPressed();
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            }).start();
        } else {
            fragmentMode = FragmentMode.DISMISSED;
            getActivity().onBackPressed();
        }
    }

    /**
     * If is in PIP mode expand back to full screen
     */
    @Override
    public boolean onTap() {
        if (fragmentMode == FragmentMode.PICTURE_IN_PICTURE) {
            exitPipMode();
            return true;
        }

        return false;
    }

    public abstract View getFragmentContainer();

    private float calculateAxisOnScale(float size, float scale) {
        // Equals size × (1 − scale)²: 0 at scale 1 and a quarter of size at scale 0.5, e.g. 1000 →
        // 250.
        return (size * scale * scale) - (2 * size * scale) + size;
    }
}
