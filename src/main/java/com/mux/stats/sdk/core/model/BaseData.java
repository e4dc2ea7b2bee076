/*
 * A TrackableData record that adds no fields or methods of its own.
 */
package com.mux.stats.sdk.core.model;

public class BaseData extends TrackableData {
}
