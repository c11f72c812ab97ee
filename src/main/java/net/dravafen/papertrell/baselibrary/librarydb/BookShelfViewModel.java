package net.dravafen.papertrell.baselibrary.librarydb;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;

/**
 * ViewModel which relays bookshelf data (subscription state) between the UI and the library
 * database.
 */
public class BookShelfViewModel extends AndroidViewModel {
    private final String TAG = "BookShelfViewModel";
    private final Application context;

    public BookShelfViewModel(Application application) {
        super(application);
        this.context = application;
    }

    private BookShelfDao getDao() {
        return LibraryDB.getLibraryDB(context).getBookShelfDao();
    }

    /** The row for this id, or null. */
    public BookShelf getBookShelfByID(String bookShelfId) {
        try {
            return getDao().getBookShelfByID(bookShelfId);
        } catch (Exception e) {
            Log.e(TAG, "getBookShelfByID: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the new row id, or a negative value when a row with this BookShelfId exists (the
     * caller then updates it).
     */
    public long insertBookShelf(BookShelf bookShelf) {
        return getDao().insert(bookShelf);
    }

    public void updateBookShelf(BookShelf bookShelf) {
        getDao().update(bookShelf);
    }
}
