package com.valrebex.player.core;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What entering and leaving fullscreen does to the screen. This base only keeps the state and
 * tells the listeners; subclasses change the window (orientation, system bars) and call super.
 */
public class FullscreenBehavior {

    public interface OnFullscreenStateChangedListener {
        void onChange(boolean isFullscreen);
    }

    /**
     * Copy-on-write lets a listener add or remove listeners inside onChange; a listener added
     * twice is called once.
     */
    private final Set<OnFullscreenStateChangedListener> listeners = new CopyOnWriteArraySet<>();
    private boolean fullscreen;

    /**
     * The starting state is told to no one; listeners hear only later changes.
     */
    public FullscreenBehavior(boolean isFullscreen) {
        fullscreen = isFullscreen;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void enterFullscreen() {
        setFullscreen(true);
    }

    public void exitFullscreen() {
        setFullscreen(false);
    }

    public void addOnFullscreenStateChangedListener(OnFullscreenStateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnFullscreenStateChangedListener(OnFullscreenStateChangedListener listener) {
        listeners.remove(listener);
    }

    /** Listeners hear only real changes. */
    private void setFullscreen(boolean isFullscreen) {
        if (fullscreen == isFullscreen) {
            return;
        }
        // Set before listeners run, so isFullscreen already answers the new state inside onChange.
        fullscreen = isFullscreen;
        for (OnFullscreenStateChangedListener listener : listeners) {
            listener.onChange(isFullscreen);
        }
    }
}
