package com.soldedex.andapps21;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** Opens HTTP connections and copies their bodies to files, reporting progress on the way. */
public class HttpHelper {

    /** Hears a download's progress and can abort it. */
    public interface ProgressCallback {
        /** Returns true to abort the download. */
        boolean onProgress(long bytesSoFar);

        /** The body's length, or 0 when unknown. */
        void setTotalBytes(long total);

        /** The number of bytes read between two progress reports. */
        int bufferSize();
    }

    /**
     * Returns null when the url is not an HTTP one. The user agent is sent when not null.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeout, int readTimeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        httpConnection.setConnectTimeout(connectTimeout);
        httpConnection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            httpConnection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            httpConnection.setRequestProperty("User-Agent", userAgent);
        }
        return httpConnection;
    }

    /** The reply's content type, without its parameters, is one of the given ones. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection,
            Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String type : unacceptableMimeTypes) {
            if (type.equalsIgnoreCase(contentType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body to the file. An aborted or failed copy leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file,
            ProgressCallback callback) throws IOException {
        boolean complete = false;
        try {
            long total = connection.getContentLength();
            callback.setTotalBytes(Math.max(total, 0));
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    long bytes = 0, reported = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        if (bytes - reported >= callback.bufferSize()) {
                            reported = bytes;
                            if (callback.onProgress(bytes)) {
                                return;
                            }
                        }
                    }
                    complete = !callback.onProgress(bytes);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
