/*
 * Fetches the tail of a remote audio file on the worker thread and gives its parsed ID3v1 tags to
 * the listener on the UI thread. The request asks for only the last tag-sized bytes. The server
 * may send just those bytes or the whole file, and either way they pass through a ring buffer that
 * keeps only the final bytes. An HTTP status other than 200 or 206, or any IOException, gives null
 * to the listener.
 */
package com.soldedex.andapps21;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v1 tag of a remote audio file: asks for its last 128 bytes, or reads it to the
 * end when the server ignores the range.
 */
public class HttpInfoTask extends MetadataTask<String, EpisodeInfo> {
    private final InfoListener listener;

    public HttpInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected EpisodeInfo doInBackground(String... params) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Range", "bytes=-" + EpisodeInfo.ID3V1_SIZE);

            int code = connection.getResponseCode();

            // 206 means the range was honoured; 200 means the whole body follows.
            if ((code != HttpURLConnection.HTTP_OK) && (code != HttpURLConnection.HTTP_PARTIAL)) {
                return null;
            }

            // The last 128 bytes read are kept in a ring, so a whole file needs no more memory.
            byte[] ring = new byte[EpisodeInfo.ID3V1_SIZE];
            byte[] buffer = new byte[8192];
            long total = 0;
            InputStream in = connection.getInputStream();

            try {
                int n;

                while (((n = in.read(buffer)) > 0) && !isCancelled()) {
                    for (int i = 0; i < n; i++) {
                        // Byte number total+i goes to slot (total+i) mod size, so with a 128-byte
                        // ring, byte 300 overwrites slot 44.
                        ring[(int) ((total + i) % ring.length)] = buffer[i];
                    }

                    total += n;
                }
            } finally {
                in.close();
            }

            // A body shorter than the ring, such as 50 bytes, yields a 50-byte tail.
            int length = (int) Math.min(total, ring.length);
            byte[] tail = new byte[length];

            for (int i = 0; i < length; i++) {
                // The oldest kept byte sits at (total-length) mod size: for total 300, reading
                // starts at slot 44 and wraps round to 43.
                tail[i] = ring[(int) ((total - length + i) % ring.length)];
            }

            return EpisodeInfo.fromId3v1(tail, length);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(EpisodeInfo info) {
        listener.onInfoLoaded(info);
    }
}
