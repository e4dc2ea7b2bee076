package com.mux.stats.sdk.core.event;

/**
 * An event that is forwarded, not tracked and not fatal unless a subclass says otherwise.
 */
public abstract class BaseEvent implements Event {
    /**
     * All three flags default to false; subclasses override only the ones that differ.
     */
    @Override
    public boolean isLocalOnly() {
        return false;
    }

    @Override
    public boolean isTrackable() {
        return false;
    }

    @Override
    public boolean isFatal() {
        return false;
    }
}
