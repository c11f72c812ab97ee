/*
 * Runs one title download through the AsyncTask lifecycle. onPreExecute marks the title as
 * downloading on the main thread. doInBackground then writes the Books row, streams the zip into
 * the cache directory, unzips it into a temporary folder and renames that folder over the title
 * folder. Status and progress pass from the worker thread to onProgressUpdate as (kind, value)
 * pairs sent with publishProgress. Any exception on that path goes to restore, which rolls the row
 * back and removes partial files. DownloadService is told at start, when the transfer begins and
 * when the task ends.
 */
package net.dravafen.papertrell.util;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.BooksViewModel;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.Utils;

/**
 * One title download: fetches the title's zip (or its sample) from the server, unzips it into
 * PAPYRUS_BASE_DIRECTORY/<titleId>/ and records the Books row. Status codes: 1 downloading (5 when
 * updating), 3 unzipping, 2 done; a failed download returns to the status the title had before
 * (0 when it had no row). Progress goes into NotificationHelper.mapProgress and, with
 * every status, to the listener, always on the main thread.
 */
public class DownloadFileAsync extends AsyncTask<Void, Integer, Integer> {

    private static final String TAG = "DownloadFileAsync";
    /**
     * First element of each publishProgress pair; it tells onProgressUpdate whether the second
     * element is a percent or a status code.
     */
    private static final int KIND_PROGRESS = 0;
    private static final int KIND_STATUS = 1;
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Receiver of one download's progress and statuses (main thread).
     */
    public interface FileDownloadListener {
        TitleObject getCurrentFileObject();

        void onDownloadProgress(int progress);

        void onDownloadStatusChanged(int status);

        /**
         * The download ended with this status (2 on success, the previous status otherwise).
         */
        void onDownloadFinished(int status);
    }

    private final Context mContext;
    private final TitleObject titleObject;
    private final String titleId;
    private final boolean sample;
    private final boolean update;
    private final FileDownloadListener fileDownloadListener;
    private final NotificationHelper notificationHelper;
    /**
     * Starts at -1 so the first computed percent, even 0, is published; after that a percent equal
     * to the last one is skipped, so each whole percent gives at most one UI update.
     */
    private int lastProgress = -1;

    /**
     * @param sample true downloads the title's sample (zip status 1), false the full title (0)
     */
    public DownloadFileAsync(Context context, TitleObject titleObject, boolean sample, FileDownloadListener listener) {
        this.mContext = context.getApplicationContext();
        this.titleObject = titleObject;
        this.titleId = titleObject.getTitleID();
        this.sample = sample;
        // A title at status 4 when the task is built counts as an update, so it shows status 5
        // instead of 1 while downloading.
        this.update = titleObject.getDownloadStatus() == 4;
        this.fileDownloadListener = listener;
        this.notificationHelper = new NotificationHelper(mContext);
    }

    public FileDownloadListener getFileDownloadListener() {
        return fileDownloadListener;
    }

    /**
     * Starts this download and registers it with DownloadService (main thread).
     */
    public void start() {
        DownloadService.startDownload(mContext, titleId, this);
    }

    @Override
    protected void onPreExecute() {
        // Sets the same status that doInBackground writes to the database, so the screen and the
        // row agree before the transfer begins.
        int status = update ? 5 : 1;
        titleObject.setDownloadStatus(status);
        titleObject.setProgress(0);
        NotificationHelper.mapProgress.put(titleId, 0);
        notificationHelper.showProgress(titleId, titleObject.getTitleName(), 0, false);
        fileDownloadListener.onDownloadStatusChanged(status);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // The title leaves the pending set as soon as the worker thread picks it up.
        DownloadService.downloadStarted(titleId);
        // The cast holds because the constructor stored getApplicationContext().
        BooksViewModel booksViewModel = new BooksViewModel((Application) mContext);
        Books previous = booksViewModel.getBookById(titleId);
        // The earlier row is read before it is overwritten, so restore can put its status back;
        // with no row the fallback status is 0.
        int previousStatus = previous != null ? previous.getDownloadStatus() : 0;
        int downloadingStatus = update ? 5 : 1;

        // With no row, a full row is built from the title's data; an existing row only has its
        // status changed.
        if (previous == null) {
            booksViewModel.insertBook(newBookRow(downloadingStatus), false);
        } else {
            booksViewModel.updateBook(statusOnlyRow(downloadingStatus));
        }

        // Sample and full zips use different cache names, e.g. title "abc" gives abc_sample.zip or
        // abc.zip.
        File zipFile = new File(mContext.getCacheDir(), titleId + (sample ? "_sample" : "") + ".zip");
        File baseDir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY);
        // Unzipping goes into "<titleId>.unzipping". The existing title folder is only deleted
        // once the unzip succeeds, so a failed download or unzip leaves it as it was.
        File unzipDir = new File(baseDir, titleId + ".unzipping");
        File titleDir = new File(baseDir, titleId);
        long zipSize;
        try {
            zipSize = download(zipFile);

            // Status 3 is written to the row first, then published so the notification switches to
            // its unzipping form.
            booksViewModel.updateBook(statusOnlyRow(3));
            publishProgress(KIND_STATUS, 3);

            deleteRecursive(unzipDir);
            unzipDir.mkdirs();
            unzip(zipFile, unzipDir);
            // The old folder is deleted first so the rename has a free target; a failed rename is
            // thrown and ends in restore like any other failure.
            deleteRecursive(titleDir);
            if (!unzipDir.renameTo(titleDir)) {
                throw new IOException("could not move " + unzipDir + " to " + titleDir);
            }
            zipFile.delete();
        } catch (Exception e) {
            Utils.Logd(TAG, "download of " + titleId + " failed: " + e);
            return restore(booksViewModel, previous, previousStatus, zipFile, unzipDir);
        }

        // Built on statusOnlyRow, so only the fields set below change. The size stored is the byte
        // count actually read, not the Content-Length.
        Books done = statusOnlyRow(2);
        done.setZipStatus(sample ? 1 : 0);
        done.setDownloadedChecksum(getChecksum());
        // The timestamp is formatted in UTC with US digits, e.g. 03/07/2024 14:05:09.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        done.setDownloadedDateTime(format.format(new Date()));
        done.setSize(String.valueOf(zipSize));
        done.setUnzippath(titleDir.getAbsolutePath());
        booksViewModel.updateBook(done);
        return 2;
    }

    /**
     * Fetches the zip into the file; returns its size.
     */
    private long download(File zipFile) throws IOException {
        String url = SocialLayer.getTitleDownloadUrl(titleId, MBConst.ACCESS_TOKEN, sample);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        InputStream in = null;
        OutputStream out = null;
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("server answered " + code);
            }
            // getContentLength gives -1 when the server sends no length; then total is not above 0
            // and no progress is published, though the file is still written.
            long total = connection.getContentLength();
            zipFile.getParentFile().mkdirs();
            in = new BufferedInputStream(connection.getInputStream());
            out = new FileOutputStream(zipFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            long read = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                read += count;
                if (total > 0) {
                    // Computed in long so read * 100 cannot overflow on large files; e.g. 8192
                    // bytes read of 40960 gives 819200 / 40960 = 20.
                    int progress = (int) (read * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        publishProgress(KIND_PROGRESS, progress);
                    }
                }
            }
            return read;
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
            connection.disconnect();
        }
    }

    private void unzip(File zipFile, File targetDir) throws IOException {
        // The trailing separator makes the prefix check reject sibling folders whose names merely
        // start with the same text.
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new java.io.FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                // Entries must stay inside the title's folder.
                if (!file.getCanonicalPath().startsWith(targetPath)) {
                    throw new IOException("zip entry outside the title folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    // Returns -1 at the end of the current entry, not of the archive, so each file
                    // gets only its own bytes.
                    while ((count = zin.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * Puts the Books row back as it was before this download and removes partial files; returns
     * the status to report.
     */
    private int restore(BooksViewModel booksViewModel, Books previous, int previousStatus, File zipFile, File unzipDir) {
        // Only the zip and the temporary folder are removed; the title folder is untouched,
        // because it is only replaced after a complete unzip.
        zipFile.delete();
        deleteRecursive(unzipDir);
        if (previous == null) {
            // A row inserted by this download is deleted again, and 0 is reported as the status.
            booksViewModel.deleteByID(titleId);
            return 0;
        }
        booksViewModel.updateBook(statusOnlyRow(previousStatus));
        return previousStatus;
    }

    private String getChecksum() {
        // Uses the sample or book checksum from the title; if that is null or empty it falls back
        // to PapyrusConst.CURRENT_BOOK_CHECKSUM, and to "" if that is also null.
        String checksum = sample ? titleObject.getSampleTitleChecksum() : titleObject.getBookChecksum();
        if (checksum == null || checksum.length() == 0) {
            checksum = PapyrusConst.CURRENT_BOOK_CHECKSUM;
        }
        return checksum != null ? checksum : "";
    }

    /**
     * A new Books row for this title, from the title's data.
     */
    private Books newBookRow(int status) {
        Books book = new Books();
        book.setBookID(titleId);
        book.setBookName(Encoder.utf8Encode(titleObject.getTitleName()));
        book.setImgUrl(titleObject.getTitleImage());
        book.setCdnUrl(titleObject.getCdnTitleImage());
        book.setTitlePrice(titleObject.getPrice());
        book.setTitlePurchaseStatus(titleObject.getTitlePurchaseState().getValue());
        book.setTitleType(titleObject.getTitleType());
        book.setBookImageCheckSum(titleObject.getImageChecksum());
        book.setBookVersion(titleObject.getBookVersion());
        book.setSize(titleObject.getBookSize());
        book.setDownloadedChecksum("");
        book.setDownloadStatus(status);
        // -1 marks the row as not yet unzipped; the success row in doInBackground sets 0 or 1.
        book.setZipStatus(-1);
        return book;
    }

    /**
     * A Books row for BooksViewModel.updateBook that changes only the download status.
     */
    private Books statusOnlyRow(int status) {
        Books book = new Books();
        book.setBookID(titleId);
        book.setDownloadStatus(status);
        // These markers tell updateBook to keep the stored zip status, purchase status and size
        // instead of overwriting them with defaults.
        book.setZipStatus(BooksViewModel.DO_NOT_UPDATE_INT);
        book.setTitlePurchaseStatus(BooksViewModel.DO_NOT_UPDATE_INT);
        book.setSize(BooksViewModel.DO_NOT_UPDATE_STRING);
        return book;
    }

    /**
     * Depth-first, so children are deleted before their folder; a missing path is ignored, and
     * failed deletes are not reported.
     */
    private static void deleteRecursive(File file) {
        if (!file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the kind and values[1] the percent or status.
        if (values[0] == KIND_PROGRESS) {
            int progress = values[1];
            titleObject.setProgress(progress);
            NotificationHelper.mapProgress.put(titleId, progress);
            notificationHelper.showProgress(titleId, titleObject.getTitleName(), progress, false);
            fileDownloadListener.onDownloadProgress(progress);
        } else {
            int status = values[1];
            titleObject.setDownloadStatus(status);
            // Entering status 3 turns the notification into an indeterminate bar, with progress
            // fixed at 100.
            if (status == 3) {
                notificationHelper.showProgress(titleId, titleObject.getTitleName(), 100, true);
            }
            fileDownloadListener.onDownloadStatusChanged(status);
        }
    }

    @Override
    protected void onPostExecute(Integer status) {
        Utils.Logd(TAG, "download of " + titleId + " ended with status " + status);
        // On success the title gets the zip status matching sample and progress 100; otherwise
        // progress drops to 0. The notification and the service registry entry are cleared before
        // the listener is called, so the listener no longer sees this title as running.
        titleObject.setDownloadStatus(status);
        if (status == 2) {
            titleObject.setZipStatus(sample ? 1 : 0);
            titleObject.setProgress(100);
        } else {
            titleObject.setProgress(0);
        }
        NotificationHelper.mapProgress.remove(titleId);
        notificationHelper.cancel(titleId);
        DownloadService.downloadFinished(mContext, titleId);
        fileDownloadListener.onDownloadFinished(status);
    }
}
