/*
 * Supplies the cast menu item with a single CustomMediaRouteButton built at construction, so
 * getButton exposes the same button the menu shows.
 */
package tv.vhx.util.chromecast;

import android.content.Context;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

public class CustomMediaRouteActionProvider extends MediaRouteActionProvider {

    private final CustomMediaRouteButton button;

    public CustomMediaRouteActionProvider(Context context) {
        super(context);
        button = new CustomMediaRouteButton(getContext());
    }

    @Override
    public MediaRouteButton onCreateMediaRouteButton() {
        // The same instance is returned on every call rather than a new button.
        return button;
    }

    public CustomMediaRouteButton getButton() {
        return button;
    }
}
