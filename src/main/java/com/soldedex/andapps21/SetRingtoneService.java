/*
 * onHandleIntent reads the item, asset folder and sound type from the intent, copyToStorage writes
 * the file, addToMediaStore registers it and returns its content uri, and that uri becomes the
 * default for the type. The outcome is reported only by a local broadcast, and a failure carries
 * the exception's message. IntentService handles the intents one at a time on its worker thread.
 */
package com.soldedex.andapps21;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies its file (a bundled
 * asset, or the copy the download cache holds) to the matching folder of the external storage,
 * registers it in the MediaStore and sets it as the default of that type. The screens check
 * storage, permissions and the track kind before they start it.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM",
            EXTRA_AUDIO_FOLDER = "com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER",
            EXTRA_RINGTONE_TYPE = "com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE",
            BROADCAST_RINGTONE_SET = "com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET",
            BROADCAST_ERROR = "com.soldedex.andapps21.SetRingtoneService.ERROR",
            EXTRA_ERROR_MESSAGE = "com.soldedex.andapps21.extra.ERROR_MESSAGE";

    /** The cache file the screens keep their downloads in. */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Both IOException and RuntimeException, including the NullPointerException from a null
        // item, end in the error broadcast.
        try {
            File file = copyToStorage(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);

            // Reached only when the copy and the MediaStore insert have both succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            Intent error = new Intent(BROADCAST_ERROR);
            // getMessage can return null, so the message extra may be null.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast(error);
        }
    }

    /** Copies the track's file into Ringtones, Notifications or Alarms. */
    private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
        InputStream in;

        // Assets are opened at folder/uri; any other item needs a finished download in the cache
        // map, or the not-downloaded error is thrown before any file is created.
        if (item.isAsset()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(AUDIO_CACHE_FILE);

            if (cacheMap == null || !cacheMap.hasLocalFile(item.uri)) {
                throw new IOException(getString(R.string.error_track_not_downloaded));
            }
            in = new FileInputStream(cacheMap.getLocalPath(item.uri));
        }

        // The notification and alarm types pick their own folders; any other type value, the
        // ringtone type included, goes to Ringtones.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION)
                ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // Named after the last path segment of the item's uri, so a uri ending in tones/bell.mp3
        // gives bell.mp3; an existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        // The nested finally blocks close the output and then the input, even when reading or
        // writing throws.
        try {
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                // Copies in chunks of up to 8192 bytes until read returns -1.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Registers the file as a sound of the type; an earlier entry for the same file goes. */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Each of the three standard types sets exactly one of these flags; any other type value
        // sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting by DATA path first removes an earlier row for the same file, so setting it
        // again leaves a single entry.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[] { path });
        Uri uri = getContentResolver().insert(contentUri, values);

        // A null from insert becomes an IOException, which onHandleIntent turns into the error
        // broadcast.
        if (uri == null) {
            throw new IOException(getString(R.string.error_unable_to_set_ringtone));
        }
        return uri;
    }

    private void broadcast(Intent intent) {
        // Both the success and error intents get the default category and are sent only within the
        // app's own process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
