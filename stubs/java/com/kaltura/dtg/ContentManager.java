// Stand-in for Kaltura download-to-go (com.kaltura.dtg): a small working replacement of the
// content manager, for the members the app calls. Items live while the process does; their files
// are kept under the app's files dir (dtg/<itemId>/), the manifest beside its media.
package com.kaltura.dtg;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentManager {

    public interface OnStartedListener {
        void onStarted();
    }

    private static ContentManager instance;

    final Context context;
    final List<DownloadStateListener> listeners = new ArrayList<>();
    final ExecutorService transfers = Executors.newSingleThreadExecutor();
    private final Map<String, DownloadItem> items = new ConcurrentHashMap<>();
    private Handler callbacks;

    private ContentManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ContentManager getInstance(Context context) {
        if (instance == null) instance = new ContentManager(context);
        return instance;
    }

    public void addDownloadStateListener(DownloadStateListener listener) {
        listeners.add(listener);
    }

    /** Starts the manager's threads; the listener hears of it at once. */
    public synchronized void start(OnStartedListener listener) {
        if (callbacks == null) {
            HandlerThread thread = new HandlerThread("dtg-callbacks");
            thread.start();
            callbacks = new Handler(thread.getLooper());
        }
        listener.onStarted();
    }

    public synchronized boolean isStarted() {
        return callbacks != null;
    }

    public DownloadItem createItem(String itemId, String contentURL) {
        DownloadItem item = new DownloadItem(this, itemId, contentURL, new File(context.getFilesDir(), "dtg/" + itemId));
        items.put(itemId, item);
        return item;
    }

    public DownloadItem findItem(String itemId) {
        return items.get(itemId);
    }

    /** Forgets the item, stops its transfer and deletes its files. */
    public void removeItem(String itemId) {
        DownloadItem item = items.remove(itemId);
        if (item != null) item.remove();
    }

    /** The local manifest's URL (file:...). */
    public String getPlaybackURL(String itemId) {
        return Uri.fromFile(new File(new File(context.getFilesDir(), "dtg/" + itemId), DownloadItem.MANIFEST)).toString();
    }

    /** Starts again every paused item. */
    public void resumeDownloads() {
        for (DownloadItem item : items.values()) {
            if (item.getState() == DownloadState.PAUSED) item.startDownload();
        }
    }

    void post(Runnable callback) {
        callbacks.post(callback);
    }
}
