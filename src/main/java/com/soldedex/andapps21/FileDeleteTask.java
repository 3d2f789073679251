/*
 * Deletes each given path in doInBackground, then passes one combined success flag to the optional
 * listener in onPostExecute, which AsyncTask runs on the main thread.
 */
package com.soldedex.andapps21;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the main thread and reports whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // A failed delete, including one for a missing file, clears the flag but the loop keeps
        // deleting the rest; with no paths the result stays true.
        for (String path : paths) {
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
