package net.dravafen.papertrell.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the app running while title downloads are in progress, and holds the static registry the
 * screens read: running downloads by title id, ids queued but not yet started, and ids of titles
 * removed while a list screen was away. The registry of running downloads is only changed on the
 * main thread.
 */
public class DownloadService extends Service {

    private static final String TAG = "DownloadService";

    private static final HashMap<String, DownloadFileAsync> downloadingFiles = new HashMap<>();
    private static final Set<String> pendingIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final List<String> removedBooks = new CopyOnWriteArrayList<>();

    public static HashMap<String, DownloadFileAsync> getDownloadingFiles() {
        return downloadingFiles;
    }

    /**
     * True when a download of the title is queued and has not started transferring yet.
     */
    public static boolean isPending(String id) {
        return id != null && pendingIds.contains(id);
    }

    public static List<String> getRemovedBooks() {
        return removedBooks;
    }

    /**
     * Records one removed title id.
     */
    public static void setRemovedBooks(String id) {
        if (!removedBooks.contains(id)) {
            removedBooks.add(id);
        }
    }

    public static void removeFromRemovedBooks(String id) {
        removedBooks.remove(id);
    }

    /**
     * The list screens report here whether they are showing; downloads run the same either way,
     * so nothing keeps it.
     */
    public static void setIsActivityActive(boolean active) {
    }

    /**
     * Registers and starts a download (main thread), and starts this service so the process stays
     * alive while it runs.
     */
    static void startDownload(Context context, String titleId, DownloadFileAsync task) {
        downloadingFiles.put(titleId, task);
        pendingIds.add(titleId);
        removedBooks.remove(titleId);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        try {
            context.startService(new Intent(context, DownloadService.class));
        } catch (Exception e) {
            // Not allowed while the app is in the background; the download runs anyway.
            Log.w(TAG, "service not started: " + e.getMessage());
        }
    }

    /**
     * The download has begun its transfer (any thread).
     */
    static void downloadStarted(String titleId) {
        pendingIds.remove(titleId);
    }

    /**
     * Drops a finished or cancelled download (main thread); the service stops after the last one.
     */
    static void downloadFinished(Context context, String titleId) {
        downloadingFiles.remove(titleId);
        pendingIds.remove(titleId);
        if (downloadingFiles.isEmpty()) {
            context.stopService(new Intent(context, DownloadService.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (downloadingFiles.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
