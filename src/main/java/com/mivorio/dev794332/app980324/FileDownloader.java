/*
 * Handles one request intent at a time on the queue's worker thread: it checks the extras, treats
 * an existing file as done unless OVERWRITE, streams the body into a .part file and renames it
 * onto the target. Each stage goes out as a local broadcast named DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Cancels skip the queue: onStartCommand records a time per uri,
 * which the worker compares with each request's TIMESTAMP.
 */
package com.mivorio.dev794332.app980324;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP(S) to a path, one request at a time, and reports each step as a local
 * broadcast that carries the request's extras. A CANCEL for the uri stops the downloads of it that
 * were asked for before the cancel.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.mivorio.dev794332.app980324.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev794332.app980324.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev794332.app980324.extra.";

    /** The time of the last cancel of each uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, on the main thread: in the queue it would wait for the download it cancels.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // With no TIMESTAMP extra the cancel takes the current time, so it covers every
            // request for the uri stamped up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = cancelTimes.get(uri);
        // Inclusive: a request stamped 1000 is cancelled by a cancel at 1000, not by one at 999.
        return cancelled != null && cancelled >= requested;
    }

    private void broadcast(Intent request, String what, Intent extras) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so the added ones take the key when both have it.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void error(Intent request, String message) {
        broadcast(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        String path = request.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP becomes 0, so any cancel recorded for the uri stops this request.
        long requested = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (uri == null || path == null) {
            error(request, getString(R.string.unable_to_download, String.valueOf(uri)));
            return;
        }
        File target = new File(path);
        // Checked before the cancel check, so a file already present reports DOWNLOADED even for a
        // cancelled request.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED", null);
            return;
        }
        if (isCancelled(uri, requested)) {
            broadcast(request, "CANCELLED", null);
            return;
        }
        broadcast(request, "DOWNLOADING", null);
        // Writing to a sibling .part file means the target path is written only by the final
        // rename.
        File partial = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(request, getString(R.string.download_failed, uri, code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Compares only the media type, lowercased and without parameters: "text/HTML;
            // charset=utf-8" becomes "text/html", so the list entries must be lowercase.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                error(request, getString(R.string.download_failed, uri, type));
                return;
            }
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked once per buffer, so a cancel stops the copy within one read; the
                    // stream is closed before the partial file is deleted.
                    if (isCancelled(uri, requested)) {
                        out.close();
                        partial.delete();
                        broadcast(request, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With 16 KiB reads, this sends PROGRESS about every fourth full buffer: at
                    // 65536, 131072 and so on.
                    if (done - reported >= 64 * 1024) {
                        reported = done;
                        broadcast(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // A failed rename goes to the catch below, which deletes the .part file and broadcasts
            // ERROR.
            if (!partial.renameTo(target)) {
                throw new IOException(path);
            }
            // A final PROGRESS with the full count, since the last throttled one can be up to 64
            // KiB short.
            broadcast(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
            broadcast(request, "DOWNLOADED", null);
        } catch (IOException e) {
            partial.delete();
            error(request, getString(R.string.download_failed, uri, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
