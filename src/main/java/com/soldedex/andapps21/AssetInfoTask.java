/*
 * Reads the final EpisodeInfo.ID3V1_SIZE bytes of an asset in doInBackground, parses them with
 * EpisodeInfo.fromId3v1, and hands the result to the listener in onPostExecute, with null when
 * reading fails.
 */
package com.soldedex.andapps21;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3v1 tag of an audio file among the app's assets.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, EpisodeInfo> {
    private final InfoListener listener;

    public AssetInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected EpisodeInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];

        try {
            long length = afd.getLength();
            byte[] tail = new byte[EpisodeInfo.ID3V1_SIZE];
            InputStream in = afd.createInputStream();

            try {
                // A file shorter than the tag gives 0, so reading starts at the file's beginning
                // and fills only part of the tail.
                long skip = Math.max(0L, length - tail.length);

                while (skip > 0) {
                    long skipped = in.skip(skip);

                    // A skip that makes no progress ends the read with null rather than looping
                    // forever.
                    if (skipped <= 0) {
                        return null;
                    }

                    skip -= skipped;
                }

                int read = 0;
                int n;

                // A read may return fewer bytes than asked, so it repeats until the tail is full
                // or the stream ends; the parser is told how many bytes are valid.
                while ((read < tail.length) && ((n = in.read(tail, read, tail.length - read)) > 0)) {
                    read += n;
                }

                return EpisodeInfo.fromId3v1(tail, read);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(EpisodeInfo info) {
        listener.onInfoLoaded(info);
    }
}
