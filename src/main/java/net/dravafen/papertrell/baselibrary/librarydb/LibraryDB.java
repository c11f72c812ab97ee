package net.dravafen.papertrell.baselibrary.librarydb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The library database (tables Books and BookShelf). One open instance for the process;
 * getLibraryDB opens a new one after close(). Main-thread queries are allowed because some
 * screens read the library on the UI thread.
 */
@Database(entities = {Books.class, BookShelf.class}, version = 1, exportSchema = false)
public abstract class LibraryDB extends RoomDatabase {

    private static final String DB_NAME = "LibraryDB.db";
    private static LibraryDB instance;

    public abstract BooksDao getBooksDao();

    public abstract BookShelfDao getBookShelfDao();

    public static synchronized LibraryDB getLibraryDB(Context context) {
        if (instance == null || !instance.isOpen()) {
            instance = Room.databaseBuilder(context.getApplicationContext(), LibraryDB.class, DB_NAME)
                    .allowMainThreadQueries()
                    .build();
            // Open now, so isOpen() is true until close() (Room opens lazily otherwise).
            instance.getOpenHelper().getWritableDatabase();
        }
        return instance;
    }
}
