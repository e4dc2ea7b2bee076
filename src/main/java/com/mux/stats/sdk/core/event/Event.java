package com.mux.stats.sdk.core.event;

/**
 * What handlers receive: a named event with flags that decide where it goes.
 */
public interface Event {
    String getName();

    /** Local-only events are not passed on by a ForwardingHandler. */
    boolean isLocalOnly();

    boolean isTrackable();

    /**
     * BaseEvent answers false here, so a subclass must override this to become fatal.
     */
    boolean isFatal();
}
