/*
 * A TrackableData record with nothing beyond the inherited put, update and toQuery.
 */
package com.mux.stats.sdk.core.model;

public class PlaybackData extends TrackableData {
}
