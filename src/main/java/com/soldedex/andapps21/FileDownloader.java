/*
 * Downloads one URL per queued intent to a file or directory on the IntentService worker thread,
 * reporting each stage to in-process receivers as local broadcasts: downloading, progress,
 * downloaded, error or cancelled. Cancel requests are handled in onStartCommand on the main thread
 * before the superclass queues them, and they set volatile flags that the worker and the progress
 * listener read. Each broadcast copies the triggering intent's extras so receivers can match it to
 * their own request.
 */
package com.soldedex.andapps21;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast helper sends through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, replaced at the start of each one and flagged from the
     * main thread on cancel.
     */
    DownloadProgressListener progressListener;
    /**
     * Together with lastTimestamp, written by the worker and compared on the main thread against
     * incoming cancel requests.
     */
    private volatile String fromUri;
    private volatile long lastTimestamp;
    /**
     * Once set, onHandleIntent sends no DOWNLOADED broadcast.
     */
    private volatile boolean cancelled;
    // Set on the main thread once a cancel request has been broadcast for the current download.
    private volatile boolean cancelReported;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the active listener so a running download sees the cancel at
        // its next progress callback, and onHandleIntent reports CANCELLED unless a cancel intent
        // already did.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand but are still queued by the
        // superclass, so the worker drops them here.
        if ("com.soldedex.andapps21.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
        // A missing timestamp reads as 0, which lets any cancel with a matching URI apply to this
        // download.
        lastTimestamp = intent.getLongExtra("com.soldedex.andapps21.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.soldedex.andapps21.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.soldedex.andapps21.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.soldedex.andapps21.extra.UNACCEPTABLE_MIME_TYPES");
        // With the default of true, an existing target file is only reused when the caller passes
        // false.
        boolean overwrite = intent.getBooleanExtra("com.soldedex.andapps21.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri,
                    getString(R.string.error_invalid_parameters),
                    intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        if (cancelled) {
            if (!cancelReported) broadcastCancelled(fromUri, intent);
            return;
        }

        // On this path a null result means downloadFile has already broadcast an ERROR.
        if (downloadedFile != null) {
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.soldedex.andapps21.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.soldedex.andapps21.extra.TIMESTAMP", 0);
                // A cancel applies when either timestamp is 0 or it is no older than the current
                // request: with lastTimestamp 1000, a cancel stamped 900 is ignored while 1000 or
                // 1200 matches.
                boolean match = timestamp == 0 || this.lastTimestamp == 0 || timestamp >= this.lastTimestamp;
                // a cancel request without a URI cancels whatever is being downloaded
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && match)) {
                    // An empty URI never matches. cancelReported is set before cancelled, so a
                    // worker that sees cancelled also sees cancelReported and sends no second
                    // CANCELLED.
                    cancelReported = true;
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // Reports the running download's URI rather than the request's, so a URI-less
                    // cancel still names what was stopped; the copied extras are the cancel
                    // intent's own.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File targetFile = new File(toPath);

        // A directory target gets a file name guessed from the URI; a null guess throws
        // IllegalArgumentException before the try, so no ERROR is broadcast for it.
        if (targetFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, filename);
        }

        // An existing file is returned untouched, with no DOWNLOADING or progress broadcast, and
        // onHandleIntent reports it DOWNLOADED at once.
        if (!overwrite && targetFile.exists()) return targetFile;

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it; a device that
                // refuses the lock still downloads.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toFilePath = targetFile.getAbsolutePath();
            broadcastDownloading(fromUri, toFilePath, originalIntent);

            // Kept in the field so onStartCommand and onDestroy can flag it; it gets a copy of the
            // request intent for its progress broadcasts.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A content type on the caller's list aborts via FileNotFoundException, which the
                // handler below turns into an ERROR broadcast and a null result.
                if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpHelper.downloadToFile(connection, targetFile, listener);
            }
            return targetFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            // Checked with isHeld because acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Starts from the request's extras and then overwrites the keys this broadcast owns.
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", fromUri);
        // The resolved file path, which differs from the requested one when that named a
        // directory.
        intent.putExtra("com.soldedex.andapps21.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", fromUri);
        intent.putExtra("com.soldedex.andapps21.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", fromUri);
        intent.putExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", progressBytes);
        // Whatever HttpHelper last passed to setTotalBytes, or 0 if it never called it.
        intent.putExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            Bundle originalExtras = originalIntent.getExtras();
            if (originalExtras != null) intent.putExtras(originalExtras);
        }
        intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", fromUri);
        intent.putExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns HttpHelper's progress callbacks into PROGRESS broadcasts and passes the cancel flag
     * back on each call.
     */
    final class DownloadProgressListener implements HttpHelper.ProgressCallback {
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more progress is broadcast, and the flag itself is returned to
            // HttpHelper.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int bufferSize() {
            // Five percent of the total, never below 2,097,152: a total of 100,000,000 gives
            // 5,000,000, while 10,000,000 gives 500,000 and so 2,097,152, as does a total of 0.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }
    }
}
