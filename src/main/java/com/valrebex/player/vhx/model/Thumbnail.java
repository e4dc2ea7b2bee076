package com.valrebex.player.vhx.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a video's "thumbnail" object: image URLs by size.
 */
public class Thumbnail {

    /**
     * Gson leaves a size null when the JSON lacks it.
     */
    @SerializedName("medium")
    private String medium;

    @SerializedName("large")
    private String large;

    public String getMedium() {
        return medium;
    }

    public String getLarge() {
        return large;
    }
}
