package com.soldedex.andapps21;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under the given file name to that file in the app's files
 * folder, then reports SAVED, CANCELLED (no map registered) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.soldedex.andapps21.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification the saver and the updater show while they write a cache file. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build();
    }

    /** Writes the map to the file of that name in the app's files folder. */
    static void save(Context context, AudioCacheMap map, String fileName) throws IOException {
        FileOutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(key);
        String result = "CANCELLED";
        if (map != null) {
            try {
                save(this, map, key);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.soldedex.andapps21.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
