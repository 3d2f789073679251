package com.soldedex.andapps21;

import java.nio.charset.StandardCharsets;

/**
 * The tags of an audio file: title, artist, album and year, read from its ID3v1 tag.
 */
public final class EpisodeInfo {
    /** Size of an ID3v1 tag, which fills the last bytes of a file. */
    static final int ID3V1_SIZE = 128;

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    EpisodeInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Parses the last 128 bytes of a file as an ID3v1 tag, or returns null if they hold none.
     */
    static EpisodeInfo fromId3v1(byte[] tail, int length) {
        if ((length < ID3V1_SIZE) || (tail[length - ID3V1_SIZE] != 'T')
                || (tail[length - ID3V1_SIZE + 1] != 'A') || (tail[length - ID3V1_SIZE + 2] != 'G')) {
            return null;
        }

        int start = length - ID3V1_SIZE;

        return new EpisodeInfo(text(tail, start + 3, 30), text(tail, start + 33, 30),
                text(tail, start + 63, 30), text(tail, start + 93, 4));
    }

    /** A tag field: ISO-8859-1 text, padded with NULs or spaces. */
    private static String text(byte[] bytes, int offset, int length) {
        int end = offset;

        while ((end < offset + length) && (bytes[end] != 0)) {
            end++;
        }

        return new String(bytes, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
