package com.soldedex.andapps21;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soldedex.andapps21.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the item becomes
 * retained and DOWNLOADED at its path, in the registered map of that file or else in the file
 * itself, and the file is saved. The reply (SAVED, CANCELLED for an incomplete request, or ERROR)
 * carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.soldedex.andapps21.extra.AUDIO_CACHE_FILENAME",
            EXTRA_KEY = "com.soldedex.andapps21.extra.KEY",
            EXTRA_PATH = "com.soldedex.andapps21.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "CANCELLED";
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
                if (map == null) {
                    map = readMap(fileName);
                }
                map.setPathKey(key, new File(path).getName());
                map.setRetained(key, true);
                map.setStatus(key, CacheStatus.DOWNLOADED);
                AudioCacheSaver.save(this, map, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.soldedex.andapps21.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The file's map, or an empty one when the file does not exist yet. */
    private AudioCacheMap readMap(String fileName) throws IOException {
        FileInputStream in;
        try {
            in = openFileInput(fileName);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        }
        try {
            return AudioCacheMap.read(new BufferedInputStream(in));
        } finally {
            in.close();
        }
    }
}
