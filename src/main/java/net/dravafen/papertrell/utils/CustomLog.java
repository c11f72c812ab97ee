package net.dravafen.papertrell.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

/**
 * Error log of the app. Each message goes to logcat and is appended, with a time stamp, to
 * custom_log.txt in the bookshelf folder once that folder is set.
 */
public final class CustomLog {

    private static final String TAG = "CustomLog";
    private static final String LOG_FILE_NAME = "custom_log.txt";

    private CustomLog() {
    }

    public static synchronized void writeCustomLog(String message) {
        String text = String.valueOf(message);
        Log.e(TAG, text);

        String dirPath = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY;
        if (dirPath == null)
            return;

        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(dirPath, LOG_FILE_NAME), true);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            writer.write(time + " " + text + "\n");
        } catch (IOException e) {
            Log.e(TAG, "cannot write log: " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
