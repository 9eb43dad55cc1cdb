/*
 * Uses only the first path passed to execute; the result of File.delete, false also when the file
 * was absent, reaches the callback on the main thread.
 */
package com.mivorio.dev794332.app980324;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells the callback, on the main thread, if it went. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteResultCallback {
        void onResult(boolean deleted);
    }

    private final DeleteResultCallback callback;

    FileDeleteTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // With a null callback the delete still runs and its result is dropped.
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
