/*
 * Runs the deletions on an AsyncTask worker thread and delivers the single result to the
 * DeleteCallback on the main thread through onPostExecute.
 */
package com.mivorio.dev442089.app508799;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the callback whether none of them exists
 * afterwards.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true and can only turn false; with no paths at all the result stays true.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            file.delete();
            // Existence is checked rather than delete()'s return value, so a path that was already
            // absent counts as deleted.
            if (file.exists()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
