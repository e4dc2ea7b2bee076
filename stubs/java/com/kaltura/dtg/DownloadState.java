// Stand-in for Kaltura download-to-go (com.kaltura.dtg): the states of a download item.
package com.kaltura.dtg;

public enum DownloadState {
    NEW, INFO_LOADED, IN_PROGRESS, PAUSED, COMPLETED, FAILED
}
