/*
 * Downloads one URI per queued intent into a file or directory, announcing each stage through
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry a copy of the
 * request's extras. onHandleIntent runs on the worker thread, reads the extras and calls
 * downloadFile, which resolves the target name, holds a Wi-Fi lock and hands the transfer to
 * DownloadTaskRunner.start with a new ProgressReporter. Cancel requests are handled in
 * onStartCommand on the main thread. It matches them against the volatile sourceUri and timestamp
 * of the current job and sets the cancelled flags that the reporter hands back to the runner.
 * onCreate must set broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev442089.app508799;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Reporter for the current download, replaced on each call to downloadFile; onStartCommand and
     * onDestroy read it to flag cancellation.
     */
    ProgressReporter progressCallback;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy and never cleared, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The URI and timestamp of the current job, written on the worker thread and read on the main
     * thread by onStartCommand.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or the existing file when overwriting is off; returns
     * null for a null URI or path, or after an IOException. A directory whose file name cannot be
     * guessed throws IllegalArgumentException instead.
     */
    private File downloadFile(String sourceUri, String destinationPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent intent) {
        if (sourceUri != null && destinationPath != null) {
            File destinationFile = new File(destinationPath);
            if (destinationFile.isDirectory()) {
                String guessedName = URLUtil.guessFileName(sourceUri, null, null);
                if (guessedName != null)
                    destinationFile = new File(destinationFile, guessedName);
                else
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            // An existing file returns before the lock and the DOWNLOADING broadcast, and the
            // caller then reports it as DOWNLOADED.
            if (!overwriteExisting && destinationFile.exists()) return destinationFile;

            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, one release frees the lock. If acquiring it
                    // fails, the error is only logged and the download goes ahead unlocked.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String fullPath = destinationFile.getAbsolutePath();

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev442089.app508799.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Caller extras go in first, so the FROM_URI and TO_PATH set next override any
                    // entries of the same name; TO_PATH is the resolved path, which may sit inside
                    // the requested directory.
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", sourceUri);
                broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.TO_PATH", fullPath);
                broadcastManager.sendBroadcast(broadcastIntent);

                progressCallback = new ProgressReporter(sourceUri, new Intent(intent));
                // The lock stays held until start returns or throws; the caller checks the
                // cancelled flag before treating the returned file as complete.
                DownloadTaskRunner.start(sourceUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressCallback);
                return destinationFile;
            } catch (IOException err) {
                err.printStackTrace();
                // After the ERROR broadcast, control falls through to return null, so the caller
                // sends no DOWNLOADED.
                broadcastError(sourceUri, err.getMessage(), intent);
            } finally {
                if (wifiLock != null) {
                    // The isHeld check covers the case where acquire failed.
                    if (wifiLock.isHeld()) wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastCancelled(String sourceUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev442089.app508799.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", sourceUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String sourceUri, String message, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev442089.app508799.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", sourceUri);
        broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before onHandleIntent, because every broadcast method dereferences this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both so that the running reporter returns true at its next progress callback and
        // the job then reports CANCELLED.
        this.cancelled = true;
        if (this.progressCallback != null) this.progressCallback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is acted on in onStartCommand; it is queued only so the service stops when idle
        if ("com.mivorio.dev442089.app508799.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Records the job's identity for matching in onStartCommand; a missing timestamp is 0,
        // which lets any cancel for this URI apply.
        this.sourceUri = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev442089.app508799.extra.TIMESTAMP", 0L);
        String destinationPath = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev442089.app508799.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting defaults to true when the extra is absent.
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev442089.app508799.extra.OVERWRITE", true);
        if (this.sourceUri == null || destinationPath == null)
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        else {
            File downloadedFile = downloadFile(this.sourceUri, destinationPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
            // Checked before the result, so a cancelled download reports CANCELLED even though
            // downloadFile returned a file.
            if (this.cancelled)
                broadcastCancelled(sourceUri, intent);
            else if (downloadedFile != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev442089.app508799.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", sourceUri);
                broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.TO_PATH", downloadedFile.getAbsolutePath());
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev442089.app508799.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev442089.app508799.extra.FROM_URI");
                long cancelTime = intent.getLongExtra("com.mivorio.dev442089.app508799.extra.TIMESTAMP", 0);
                // a cancel request older than the running download is ignored
                boolean applyCancellation = cancelTime == 0 || this.timestamp == 0 || (cancelTime >= this.timestamp);

                // A null URI cancels whatever is running, without the timestamp test; an empty
                // string matches nothing; any other URI must equal the current one and pass the
                // timestamp test.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.sourceUri) && applyCancellation)) {
                    this.cancelled = true;
                    // The running download broadcasts CANCELLED once it returns
                    if (this.progressCallback != null) this.progressCallback.cancelled = true;
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tied to one download: it sends PROGRESS broadcasts and returns the cancel flag to the runner
     * from each onProgress call.
     */
    final class ProgressReporter implements DownloadTaskRunner.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Zero until setTotalBytes is called, which makes chunkSize fall back to its floor.
         */
        private long totalBytes;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int chunkSize() {
            // Five percent of the total, with a floor of 2<<20 = 2,097,152 bytes: 100 MB gives
            // 5,242,880, while 10 MB or an unknown total gives the floor.
            return Math.max((int) (totalBytes * .05), 2 << 20); // 2 MB
        }

        @Override
        public final boolean onProgress(long byteCount) {
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev442089.app508799.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.PROGRESS_BYTES", byteCount);
                broadcastIntent.putExtra("com.mivorio.dev442089.app508799.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Feeds both chunkSize and the TOTAL_BYTES extra of later PROGRESS broadcasts.
            this.totalBytes = totalBytes;
        }
    }
}
