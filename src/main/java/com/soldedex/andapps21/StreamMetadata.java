package com.soldedex.andapps21;

/**
 * A live stream's stats as its SHOUTcast server reports them on its stats page (/7.html):
 * listeners, status, bitrate and the song now playing.
 */
public final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Nonzero while the stream is online. */
    public int streamStatus;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The instance that stands for "no stats"; callers compare against it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a stats page, whose body is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * Returns empty() for a page that isn't one.
     */
    public static StreamMetadata fromHtml(String html) {
        if (html == null) {
            return EMPTY;
        }

        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);

        if (fields.length < 7) {
            return EMPTY;
        }

        StreamMetadata metadata = new StreamMetadata();

        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }

        metadata.songTitle = fields[6].trim();

        return metadata;
    }

    /** The song now playing, or "" if none. */
    public String getSongTitle() {
        return songTitle;
    }
}
