package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.BooksViewModel;
import net.dravafen.papertrell.sociallayer.BookShelfRegister;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

/**
 * Bookshelf helpers: download state from the Books table, the sign-in check and screen, and
 * paths of bookshelf files.
 */
public class CustomBookShelfUtils {

    /**
     * Download state of one title from the Books table: [0] DownloadStatus ("0" without a row),
     * [1] DownloadedChecksum ("" when none), [2] ZipStatus ("" without a row).
     */
    public static String[] getDownloadedBooksStatus(PapyrusBaseLibraryActivity activity, String bookId) {
        String[] values = new String[]{"0", "", ""};
        Books book = new BooksViewModel(activity.getApplication()).getBookById(bookId);
        if (book != null) {
            values[0] = String.valueOf(book.getDownloadStatus());
            values[1] = book.getDownloadedChecksum() != null ? book.getDownloadedChecksum() : "";
            values[2] = String.valueOf(book.getZipStatus());
        }
        return values;
    }

    /**
     * Download status (as a decimal string) of every title in the Books table, by title id.
     */
    public static HashMap<String, String> getDownloadedBooksStatus(PapyrusBaseLibraryActivity activity) {
        HashMap<String, String> statuses = new HashMap<>();
        for (Books book : new BooksViewModel(activity.getApplication()).loadAllBooks()) {
            statuses.put(book.getBookID(), String.valueOf(book.getDownloadStatus()));
        }
        return statuses;
    }

    /**
     * True when the action needs a signed-in user and nobody is signed in.
     */
    public static boolean doShowFoceLogin(Context context, EnumForceLogin where) {
        return where.requiresLogin() && !MBlurbUtils.mbIsUserLoggedIn(context);
    }

    /**
     * Opens the sign-in screen; the bundle ("startActivityOnSuccess" and its extras) reaches it
     * as "BundleExtra".
     */
    public static void showLoginScreen(Context context, Bundle bundle) {
        Intent intent = new Intent(context, BookShelfRegister.class);
        intent.putExtra("BundleExtra", bundle);
        context.startActivity(intent);
    }

    /**
     * Absolute path of a file under the bookshelf folder (PAPYRUS_BOOKSHELF_BASE_DIRECTORY).
     */
    public static String getBookShelfFileUrl(String relativePath) {
        return PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + relativePath;
    }
}
