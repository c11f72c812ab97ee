package net.dravafen.papertrell.baselibrary.librarydb;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

/**
 * Queries on the "BookShelf" table.
 */
@Dao
public interface BookShelfDao {

    @Query("SELECT * FROM BookShelf WHERE BookShelfId = :bookShelfId LIMIT 1")
    BookShelf getBookShelfByID(String bookShelfId);

    /** Returns the new row id, or -1 when a row with this BookShelfId exists already. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(BookShelf bookShelf);

    @Update
    void update(BookShelf bookShelf);
}
