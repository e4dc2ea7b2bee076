// Stand-in for Kaltura download-to-go (com.kaltura.dtg): a download item for a DASH manifest URL.
// loadMetadata() reads the manifest's video representations (height, BaseURL) and offers them as
// tracks; startDownload() fetches the chosen one's media and the manifest (kept to that one) over
// HTTP into the item's folder. With no connection the item pauses; resumeDownloads() starts it over.
package com.kaltura.dtg;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadItem {

    public enum TrackType { VIDEO }

    public interface Track {
        int getHeight();
    }

    public interface TrackSelector {
        List<Track> getAvailableTracks(TrackType type);

        void setSelectedTracks(TrackType type, List<Track> tracks);

        void apply() throws IOException;
    }

    static final String MANIFEST = "manifest.mpd";
    /**
     * Only DASH representations that carry both a height attribute and a BaseURL element become
     * tracks in this stub; the Kaltura download-to-go library also downloads HLS content, which
     * this pattern never matches, so loadMetadata fails with no tracks for it.
     */
    private static final Pattern REPRESENTATION = Pattern.compile("\\s*<Representation\\b[^>]*\\bheight=\"(\\d+)\"[^>]*>.*?<BaseURL>([^<]+)</BaseURL>.*?</Representation>\\s*", Pattern.DOTALL);

    private final ContentManager manager;
    private final String itemId;
    private final String contentUrl;
    private final File dir;
    private volatile DownloadState state = DownloadState.NEW;
    private volatile long downloadedSizeBytes;
    private volatile long estimatedSizeBytes;
    private volatile boolean removed;
    private String manifest;
    private final List<Representation> tracks = new ArrayList<>();
    private Representation selected;

    private static final class Representation implements Track {
        final int height;
        final String xml;
        final String baseUrl;

        Representation(Matcher m) {
            height = Integer.parseInt(m.group(1));
            xml = m.group();
            baseUrl = m.group(2).trim();
        }

        @Override
        public int getHeight() {
            return height;
        }
    }

    DownloadItem(ContentManager manager, String itemId, String contentUrl, File dir) {
        this.manager = manager;
        this.itemId = itemId;
        this.contentUrl = contentUrl;
        this.dir = dir;
    }

    public String getItemId() {
        return itemId;
    }

    public DownloadState getState() {
        return state;
    }

    public long getDownloadedSizeBytes() {
        return downloadedSizeBytes;
    }

    public long getEstimatedSizeBytes() {
        return estimatedSizeBytes;
    }

    /** Reads the manifest on the calling thread; the listeners then hear of its tracks and of the metadata. */
    public void loadMetadata() {
        try (InputStream in = open(contentUrl, "GET").getInputStream()) {
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = REPRESENTATION.matcher(manifest);
            while (m.find()) tracks.add(new Representation(m));
            if (tracks.isEmpty()) throw new IOException("No video representation in " + contentUrl);
            selected = tracks.get(0);
        } catch (IOException e) {
            state = DownloadState.FAILED;
            notify(l -> l.onDownloadMetadata(this, e));
            return;
        }
        TrackSelector selector = new TrackSelector() {
            private Representation choice = selected;

            @Override
            public List<Track> getAvailableTracks(TrackType type) {
                return Collections.unmodifiableList(tracks);
            }

            @Override
            public void setSelectedTracks(TrackType type, List<Track> chosen) {
                if (!chosen.isEmpty()) choice = (Representation) chosen.get(0);
            }

            @Override
            public void apply() {
                selected = choice;
            }
        };
        notify(l -> l.onTracksAvailable(this, selector));
        state = DownloadState.INFO_LOADED;
        notify(l -> l.onDownloadMetadata(this, null));
    }

    public void startDownload() {
        if (!isOnline()) {
            pause();
            return;
        }
        state = DownloadState.IN_PROGRESS;
        manager.transfers.execute(this::transfer);
    }

    private void transfer() {
        try {
            String media = resolve(selected.baseUrl);
            estimatedSizeBytes = open(media, "HEAD").getContentLengthLong() + manifest.length();
            downloadedSizeBytes = 0;
            notify(l -> l.onDownloadStart(this));
            Files.createDirectories(dir.toPath());
            if (!isOnline()) throw new IOException("offline");
            File file = new File(dir, selected.baseUrl);
            try (InputStream in = open(media, "GET").getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !removed; ) {
                    out.write(buffer, 0, n);
                    long done = downloadedSizeBytes += n;
                    notify(l -> l.onProgressChange(this, done));
                }
            }
            StringBuilder local = new StringBuilder(manifest);
            for (int i = tracks.size() - 1; i >= 0; i--) {
                Representation t = tracks.get(i);
                if (t != selected) {
                    int at = local.indexOf(t.xml);
                    local.replace(at, at + t.xml.length(), "\n");
                }
            }
            Files.write(new File(dir, MANIFEST).toPath(), local.toString().getBytes(StandardCharsets.UTF_8));
            if (removed) return;
            downloadedSizeBytes += manifest.length();
            state = DownloadState.COMPLETED;
            notify(l -> l.onDownloadComplete(this));
        } catch (IOException e) {
            if (removed) return;
            if (!isOnline()) {
                pause();
            } else {
                state = DownloadState.FAILED;
                notify(l -> l.onDownloadFailure(this, e));
            }
        }
    }

    private void pause() {
        state = DownloadState.PAUSED;
        notify(l -> l.onDownloadPause(this));
    }

    void remove() {
        removed = true;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    private interface Call {
        void on(DownloadStateListener listener);
    }

    private void notify(Call call) {
        manager.post(() -> {
            if (!removed) for (DownloadStateListener l : manager.listeners) call.on(l);
        });
    }

    private String resolve(String relative) {
        return URI.create(contentUrl).resolve(relative).toString();
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
        return c;
    }

    private boolean isOnline() {
        ConnectivityManager manager = this.manager.context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
