package com.soldedex.andapps21;

import android.os.AsyncTask;

/**
 * Base of the background lookups of a track's info: a live stream's stats page or an audio
 * file's tags. The result goes to the task's listener on the UI thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Milliseconds to wait for a connection or for data. */
    static final int TIMEOUT_MS = 15000;

    /** User agent sent with the requests; SHOUTcast servers answer browsers with their pages. */
    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
}
