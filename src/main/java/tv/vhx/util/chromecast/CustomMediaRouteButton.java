/*
 * Shows a cast button whose remote indicator is swapped for the app's own drawable, optionally
 * tinted. Each constructor chains to the three-argument one, which installs the drawable right
 * after the superclass is set up. setRemoteIndicatorDrawable writes the superclass's private
 * indicator field directly, then re-syncs the new drawable's callback, state and visibility with
 * the button.
 */
package tv.vhx.util.chromecast;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.mediarouter.app.MediaRouteButton;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.reflect.Field;

import tv.vhx.R;

public class CustomMediaRouteButton extends MediaRouteButton {
    private final static String TAG = "CustomMediaRouteButton";

    public CustomMediaRouteButton(Context context) {
        this(context, null);
    }

    public CustomMediaRouteButton(final Context context, AttributeSet attrs) {
        // Falls back to the library's media route button style attribute when no style is given.
        this(context, attrs, R.attr.mediaRouteButtonStyle);
    }

    public CustomMediaRouteButton(final Context context, final AttributeSet attrs,
                                  final int defStyle) {
        super(context, attrs, defStyle);

        Drawable buttonDrawable = ContextCompat.getDrawable(context, R.drawable.custom_media_route_button);
        setRemoteIndicatorDrawable(buttonDrawable);
    }

    /**
     * A fresh drawable is fetched on each call and multiplied by the color, so only the latest
     * color applies.
     */
    public void setIconColorFilter(final Context context, int color) {
        Drawable buttonDrawable = ContextCompat.getDrawable(context, R.drawable.custom_media_route_button);
        buttonDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        setRemoteIndicatorDrawable(buttonDrawable);
    }

    @Override
    public void setRemoteIndicatorDrawable(Drawable d) {
        try {
            // The support library keeps the indicator in a private field, so it is replaced by reflection
            Field remoteIndicatorField = androidx.mediarouter.app.MediaRouteButton.class.
                    getDeclaredField("mRemoteIndicator");
            remoteIndicatorField.setAccessible(true);
            // The old indicator is detached and its scheduled frames dropped so it no longer
            // redraws this view.
            Drawable remoteIndicator = (Drawable) remoteIndicatorField.get(this);
            if (remoteIndicator != null) {
                remoteIndicator.setCallback(null);
                unscheduleDrawable(remoteIndicator);
            }
            remoteIndicatorField.set(this, d);
            if (d != null) {
                // Without the callback, the view would not hear when the new drawable asks to
                // redraw or animate.
                d.setCallback(this);
                d.setState(getDrawableState());
                // The new indicator is visible exactly when the button is.
                d.setVisible(getVisibility() == VISIBLE, false);
            }
        } catch (Exception ex) {
            // When the field cannot be read or written, the old indicator stays and only this log
            // records it.
            Log.e(TAG, "problem changing drawable:" + ex.getMessage());
        }
        // Runs whether or not the swap worked, so the button's drawable state is refreshed in both
        // cases.
        refreshDrawableState();
    }
}
