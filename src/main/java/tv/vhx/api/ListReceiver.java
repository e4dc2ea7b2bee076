package tv.vhx.api;

import android.content.Context;

import java.util.List;

import tv.vhx.api.legacy.ListReceiverError;

/**
 * Receives the pages of a list as they are loaded.
 */
public interface ListReceiver<T> {
    void setElements(List<T> elements, boolean completed);

    void addElements(List<T> elements);

    void setTotalElements(int total);

    void onElementsUpdated(List<T> elements, int page);

    /**
     * The page that failed; error.isNetworkError() tells no answer from an HTTP status.
     */
    void onError(ListReceiverError error, int page);

    Context getContext();
}
