package com.soldedex.andapps21;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the stats page of a live stream's SHOUTcast server (/7.html on the stream's host).
 */
public class StreamInfoTask extends MetadataTask<String, StreamMetadata> {

    /** The server answered with something that is not a stats page. */
    public static final int ERROR_NOT_STATS = -1;

    /** The server could not be reached or the connection broke. */
    public static final int ERROR_CONNECTION = -2;

    /** The server has no stats page (an HTTP error status). */
    public static final int ERROR_NO_PAGE = -3;

    /**
     * Receives the result of a StreamInfoTask on the UI thread.
     */
    public interface DownloadListener {
        /** The stats, or StreamMetadata.empty() when there are none (after onDownloadError). */
        void onMetadataDownloaded(StreamMetadata metadata);

        /**
         * The lookup of the stream at url failed with one of the ERROR_ codes. -1 and -3 mean
         * the server has no stats to give, so asking again is of no use.
         */
        void onDownloadError(String url, int errorCode);
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;

        try {
            URL streamUrl = new URL(url);
            URL statsUrl = new URL(streamUrl, "/7.html");

            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_PAGE;
                return StreamMetadata.empty();
            }

            // A stats page is short; a stream would never end, so reading stops after 16 KB.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            InputStream in = connection.getInputStream();

            try {
                int n;

                while ((out.size() < 16384) && ((n = in.read(buffer)) > 0)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }

            StreamMetadata metadata = StreamMetadata.fromHtml(out.toString("ISO-8859-1"));

            if (metadata == StreamMetadata.empty()) {
                errorCode = ERROR_NOT_STATS;
            }

            return metadata;
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (errorCode != 0) {
            listener.onDownloadError(url, errorCode);
        }

        listener.onMetadataDownloaded(metadata);
    }
}
