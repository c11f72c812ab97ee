package net.dravafen.papertrell.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

/**
 * File and path helpers. A content path is relative to the open title's folder,
 * PAPYRUS_BASE_DIRECTORY/CURRENT_BOOK_ID/; an absolute path is used as it is.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * True when assets/folder/fileName exists.
     */
    public static boolean fileExistsInAsset(Context context, String folder, String fileName) {
        try {
            String[] names = context.getAssets().list(folder);
            if (names != null) {
                for (String name : names) {
                    if (name.equals(fileName))
                        return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Absolute path of a content path of the open title.
     */
    public static String getSDCardPathOf(String relPath) {
        if (relPath == null)
            return null;
        if (relPath.startsWith(File.separator))
            return relPath;
        String bookDir = PapyrusConst.PAPYRUS_BASE_DIRECTORY;
        if (PapyrusConst.CURRENT_BOOK_ID != null && !PapyrusConst.CURRENT_BOOK_ID.equals(""))
            bookDir = bookDir + File.separator + PapyrusConst.CURRENT_BOOK_ID;
        return bookDir + File.separator + relPath;
    }

    /**
     * Absolute path of a file directly under PAPYRUS_BASE_DIRECTORY, outside every title folder.
     */
    public static String getSDCardPathWithoutChecksumOf(String relPath) {
        if (relPath.startsWith(File.separator))
            return relPath;
        return PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + relPath;
    }

    /**
     * file:// URL of a content path, used as WebView base URL so that relative links in the page
     * resolve against the content's folder.
     */
    public static String getContentPath(Context context, String path) {
        String absolute = getSDCardPathOf(path);
        if (absolute == null)
            absolute = getSDCardPathOf("");
        return "file://" + absolute;
    }

    /**
     * Writes the whole stream to path (the parent folder must exist) and closes the stream.
     */
    public static void writeToSDCard(InputStream in, String path) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
