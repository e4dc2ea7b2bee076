// Part of the stand-in for the app's API servers (see ApiStandIn): the media its hrefs point at,
// made from the catalogue on request. HLS playlists, DASH manifests (two video representations,
// 360p and 1080p, each one MP4 file) and WebVTT/SRT subtitles are real text; the
// images are real PNGs of one colour; every video is the same real 2-second clip of one colour
// (media/video.mp4, and media/segment.ts for each HLS segment, made with ffmpeg), whatever its
// catalogue duration.
package standin.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Media {

    private static final int SEGMENT_SECONDS = 2;
    private static final java.util.List<Integer> REPRESENTATIONS = java.util.List.of(360, 1080);
    private static final Pattern STREAM = Pattern.compile("/media/videos/(\\d+)/(\\d+)(?:-(\\d+))?\\.(m3u8|ts|mp4|mpd)");
    private static final Pattern SUBTITLE = Pattern.compile("/media/videos/(\\d+)/subtitles/([a-z]+)\\.(vtt|srt)");
    private static final Pattern IMAGE = Pattern.compile("/media/images/([\\w-]+)\\.png");
    private static final Pattern FILE = Pattern.compile("/media/files/(\\d+)");

    private Media() {}

    /** {content type, bytes} for a media path, or null when the catalogue has nothing there. */
    static Object[] get(Catalog catalog, String path) {
        Matcher m;
        if ((m = STREAM.matcher(path)).matches()) {
            long videoId = Long.parseLong(m.group(1)), fileId = Long.parseLong(m.group(2));
            JsonObject file = catalog.fileData(videoId, fileId);
            String ext = m.group(4);
            if (file == null) return null;
            boolean hls = "m3u8".equals(Catalog.str(file, "format")), dash = "mpd".equals(Catalog.str(file, "format"));
            if (ext.equals("mpd") && dash && m.group(3) == null) return new Object[]{"application/dash+xml", fileBytes(catalog, videoId, fileId)};
            if (ext.equals("mp4") && dash && m.group(3) != null && REPRESENTATIONS.contains(Integer.parseInt(m.group(3)))) return new Object[]{"video/mp4", resource("video.mp4")};
            if (ext.equals("mp4") && !hls && !dash && m.group(3) == null) return new Object[]{"video/mp4", fileBytes(catalog, videoId, fileId)};
            if (ext.equals("m3u8") && hls && m.group(3) == null) return new Object[]{"application/x-mpegURL", masterPlaylist(fileId)};
            if (ext.equals("m3u8") && hls && "0".equals(m.group(3))) return new Object[]{"application/x-mpegURL", fileBytes(catalog, videoId, fileId)};
            if (ext.equals("ts") && hls && m.group(3) != null
                    && Integer.parseInt(m.group(3)) < segments(catalog.videos.get(videoId))) return new Object[]{"video/mp2t", resource("segment.ts")};
            return null;
        }
        if ((m = SUBTITLE.matcher(path)).matches()) {
            JsonObject video = catalog.videos.get(Long.parseLong(m.group(1)));
            if (video == null || !video.has("subtitles")) return null;
            boolean known = false;
            for (JsonElement s : video.getAsJsonArray("subtitles")) known |= m.group(2).equals(Catalog.str(s.getAsJsonObject(), "srclang"));
            if (!known) return null;
            boolean vtt = m.group(3).equals("vtt");
            return new Object[]{vtt ? "text/vtt" : "application/x-subrip", subtitle(Catalog.str(video, "title"), m.group(2), vtt)};
        }
        if ((m = IMAGE.matcher(path)).matches()) return new Object[]{"image/png", png(m.group(1))};
        if ((m = FILE.matcher(path)).matches()) {
            JsonObject file = catalog.files.get(Long.parseLong(m.group(1)));
            if (file == null) return null;
            // The file's body is its catalogue byte count of zeros, with a PDF header written over
            // the start, whatever its mime_type. A real file would carry its uploaded content.
            byte[] bytes = new byte[file.get("bytes").getAsInt()];
            byte[] head = "%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(head, 0, bytes, 0, head.length);
            return new Object[]{Catalog.str(file, "mime_type"), bytes};
        }
        return null;
    }

    /** An HLS source href's master playlist: one variant, its media playlist; the clips hold no closed captions. */
    private static byte[] masterPlaylist(long fileId) {
        return ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000,CLOSED-CAPTIONS=NONE\n" + fileId + "-0.m3u8\n").getBytes(StandardCharsets.UTF_8);
    }

    /** The bytes a quality entry's file is: the HLS media playlist (under its master), the DASH manifest or the MP4. */
    static byte[] fileBytes(Catalog catalog, long videoId, long fileId) {
        JsonObject video = catalog.videos.get(videoId);
        if ("mpd".equals(Catalog.str(catalog.fileData(videoId, fileId), "format"))) {
            StringBuilder mpd = new StringBuilder("<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT")
                    .append(video.get("duration").getAsLong()).append("S\" minBufferTime=\"PT2S\" profiles=\"urn:mpeg:dash:profile:isoff-on-demand:2011\">\n")
                    .append("<Period><AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">\n")
                    .append("<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"/>\n");
            for (int height : REPRESENTATIONS) {
                // Every representation gets the same codecs string and a bandwidth of height times
                // 1000, rather than values read from an encoded file. For example, 360 gives a
                // bandwidth of 360000 and a width of 640.
                mpd.append("<Representation id=\"").append(height).append("\" codecs=\"avc1.64000a\" bandwidth=\"").append(height * 1000)
                        .append("\" width=\"").append(height * 16 / 9).append("\" height=\"").append(height).append("\"><BaseURL>")
                        .append(fileId).append('-').append(height).append(".mp4</BaseURL></Representation>\n");
            }
            return mpd.append("</AdaptationSet></Period>\n</MPD>\n").toString().getBytes(StandardCharsets.UTF_8);
        }
        if (!"m3u8".equals(Catalog.str(catalog.fileData(videoId, fileId), "format"))) {
            return resource("video.mp4");
        }
        boolean live = video.has("live");
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
        m3u8.append("#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:").append(live ? "EVENT" : "VOD").append('\n');
        // Each segment is the same clip, so its timestamps start over: a discontinuity each time.
        for (int i = 0; i < segments(video); i++) m3u8.append(i > 0 ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(fileId).append('-').append(i).append(".ts\n");
        if (!live) m3u8.append("#EXT-X-ENDLIST\n");
        return m3u8.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static int segments(JsonObject video) {
        return (int) Math.max(1, (video.get("duration").getAsLong() + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS);
    }

    private static byte[] resource(String name) {
        try (InputStream in = Media.class.getResourceAsStream("/standin/api/media/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] subtitle(String title, String lang, boolean vtt) {
        // The subtitles are two fixed cues: one naming the title and language, and one fixed line.
        // They are not a video's real captions.
        String[] lines = {title + " [" + lang + "]", "Stand-in subtitles"};
        StringBuilder s = new StringBuilder(vtt ? "WEBVTT\n\n" : "");
        for (int i = 0; i < lines.length; i++) {
            String from = String.format("00:00:%02d%s000", 1 + i * 4, vtt ? "." : ",");
            String to = String.format("00:00:%02d%s000", 4 + i * 4, vtt ? "." : ",");
            if (!vtt) s.append(i + 1).append('\n');
            s.append(from).append(" --> ").append(to).append('\n').append(lines[i]).append("\n\n");
        }
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] png(String name) {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xFFFF) / 65536f, 0.5f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
