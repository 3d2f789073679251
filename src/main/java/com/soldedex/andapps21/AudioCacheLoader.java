package com.soldedex.andapps21;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and registers its map under the file name before
 * reporting LOADED, so AudioCacheService finds it there. A missing file gives FILE_NOT_FOUND, an
 * unreadable one ERROR. The replies echo the file name and the merge-and-delete flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.soldedex.andapps21.extra.FILENAME",
            EXTRA_MERGE_AND_DELETE = "com.soldedex.andapps21.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            FileInputStream in = openFileInput(key);
            try {
                AudioCacheService.registerCacheMap(key,
                        AudioCacheMap.read(new BufferedInputStream(in)));
            } finally {
                in.close();
            }
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.soldedex.andapps21.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, key);
        reply.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
