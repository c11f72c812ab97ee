/*
 * Checks the library database's rules through BooksViewModel in a Robolectric application:
 * duplicate inserts, partial updates with skip markers, paged case-insensitive searches with their
 * count, and the schema upgrade DatabaseHelper runs on an old file. setUp closes the shared
 * LibraryDB instance before it builds the view model, and tearDown closes it again, so no test
 * runs on a database an earlier test left open. The book helper fills only the id, name and
 * download status; every other field keeps the default Books gives it. getBookName returns the
 * stored text unchanged, with '+' where the name has spaces.
 */
package net.dravafen.papertrell;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.dravafen.papertrell.baselibrary.DatabaseHelper;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.BooksViewModel;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of the library database: BooksViewModel's writes and queries, and the old database's upgrade. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    private Application app;
    private BooksViewModel books;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LibraryDB.getLibraryDB(app).close(); // a fresh database for this test's app
        books = new BooksViewModel(app);
    }

    @After
    public void tearDown() {
        // Closing here leaves no open handle behind, and the next setUp closes the instance once
        // more before it uses the database.
        LibraryDB.getLibraryDB(app).close();
    }

    private static Books book(String id, String name, int status) {
        Books book = new Books();
        book.setBookID(id);
        book.setBookName(name);
        book.setDownloadStatus(status);
        return book;
    }

    /** A second insert of the same title updates the row only when asked to; otherwise the row stays. */
    @Test
    public void insertBookOnDuplicateUpdatesOnlyWhenAsked() {
        // The second call brings a new name and status 2 but passes false, so the stored row keeps
        // "Yoga+Basics" and status 1, and the table still holds one row.
        books.insertBook(book("1001", "Yoga+Basics", 1), false);
        books.insertBook(book("1001", "Changed", 2), false);
        assertEquals(1, books.loadAllBooks().size());
        assertEquals("Yoga+Basics", books.getBookById("1001").getBookName());
        assertEquals(1, books.getBookById("1001").getDownloadStatus());

        // With true the same id overwrites both fields in place, and the count stays 1: the insert
        // replaces the row and adds none.
        books.insertBook(book("1001", "Yoga+Basics+2", 2), true);
        assertEquals(1, books.loadAllBooks().size());
        assertEquals("Yoga+Basics+2", books.getBookById("1001").getBookName());
        assertEquals(2, books.getBookById("1001").getDownloadStatus());
    }

    /** updateBook leaves "NoUpdate"/-2 (and null) fields alone, writes the rest, and reports the rows changed. */
    @Test
    public void updateBookSkipsSentinelsAndCountsRows() {
        // The stored row sets each field that the change below marks to skip, so the asserts can
        // show that each one survives.
        Books stored = book("1002", "Morning+Yoga+Routine", 2);
        stored.setZipStatus(1);
        stored.setTitlePurchaseStatus(1);
        stored.setDownloadedChecksum("sample-1002");
        stored.setSize("4096");
        stored.setImgUrl("http://img/1002");
        books.insertBook(stored, false);

        // Name, zip status, purchase status, checksum and size carry the view model's skip
        // markers, and the image URL is null; only the download status 4 and the downloaded time
        // are real values to write.
        Books change = book("1002", BooksViewModel.DO_NOT_UPDATE_STRING, 4);
        change.setZipStatus(BooksViewModel.DO_NOT_UPDATE_INT);
        change.setTitlePurchaseStatus(BooksViewModel.DO_NOT_UPDATE_INT);
        change.setDownloadedChecksum(BooksViewModel.DO_NOT_UPDATE_STRING);
        change.setSize(BooksViewModel.DO_NOT_UPDATE_STRING);
        change.setImgUrl(null);
        change.setDownloadedDateTime("01/02/2025 10:00:00");
        // The result is the number of rows changed, here 1 for the matching id.
        assertEquals(1, books.updateBook(change));

        Books row = books.getBookById("1002");
        assertEquals(4, row.getDownloadStatus());
        assertEquals("01/02/2025 10:00:00", row.getDownloadedDateTime());
        assertEquals("Morning+Yoga+Routine", row.getBookName());
        assertEquals(1, row.getZipStatus());
        assertEquals(1, row.getTitlePurchaseStatus());
        assertEquals("sample-1002", row.getDownloadedChecksum());
        assertEquals("4096", row.getSize());
        assertEquals("http://img/1002", row.getImgUrl());

        // An id with no row changes nothing, returns 0 and creates no row.
        assertEquals(0, books.updateBook(book("9999", "Nobody", 2)));
        assertNull(books.getBookById("9999"));
    }

    /** Search pages of 50 from a row offset, LIKE matching (case-insensitive) for the list and its count; ORDER BY only by a column. */
    @Test
    public void searchedBooksPageAndLikeCount() {
        // 55 matching titles with BookOrder 1 to 55 fill one page of 50 and a second page of 5;
        // the soup title shows that rows which don't match are left out.
        for (int i = 1; i <= 55; i++) {
            Books b = book(String.valueOf(2000 + i), "Yoga+Part+" + i, 2);
            b.setBookOrder(i);
            books.insertBook(b, false);
        }
        books.insertBook(book("3000", "Soup+Season", 2), false);

        // The pattern is lower case while the stored names hold "Yoga", so the match ignores case,
        // and 55 shows the soup row is not counted.
        assertEquals(55, books.getCountFromDB("%yoga%"));

        // The last argument is a row offset, not a page number: 0 starts at BookOrder 1 (id 2001)
        // and 50 starts at BookOrder 51 (id 2051).
        List<Books> page1 = books.getSearchedBooks("%YOGA%", "BookOrder", 50, 0);
        List<Books> page2 = books.getSearchedBooks("%YOGA%", "BookOrder", 50, 50);
        assertEquals(50, page1.size());
        assertEquals(5, page2.size());
        assertEquals("2001", page1.get(0).getBookID());
        assertEquals("2051", page2.get(0).getBookID());
        // Both pages' ids go into one set, and 50 + 5 distinct ids make 55, so the pages share no
        // row.
        Set<String> ids = new HashSet<>();
        for (Books b : page1)
            ids.add(b.getBookID());
        for (Books b : page2)
            ids.add(b.getBookID());
        assertEquals(55, ids.size());

        // A column name followed by DESC is accepted, so the highest BookOrder, 55 (id 2055),
        // comes first.
        assertEquals("2055", books.getSearchedBooks("%yoga%", "BookOrder DESC", 50, 0).get(0).getBookID());
        // Not a column: the list is still read, in BookOrder
        List<Books> guarded = books.getSearchedBooks("%yoga%", "BookOrder; DROP TABLE Books", 50, 0);
        assertEquals("2001", guarded.get(0).getBookID());
        // After that query the table still holds all 56 rows: the 55 yoga titles and the soup
        // title.
        assertEquals(56, books.loadAllBooks().size());
    }

    /** A version 2 database upgraded to version 13 gets every column and table the upgrade steps add. */
    @Test
    public void onUpgradeFromVersion2AddsColumnsAndTables() {
        // The old file is built by hand at the path DatabaseHelper opens, with three Books columns
        // and user version 2, so opening it through the helper must run every upgrade step from
        // version 2.
        File file = app.getDatabasePath(DatabaseHelper.PAPERTRELL_DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE 'Books' ('bookID' TEXT PRIMARY KEY, 'BookName' TEXT, 'DownloadStatus' NUMERIC)");
        old.execSQL("INSERT INTO Books (bookID, BookName, DownloadStatus) VALUES ('1001', 'Yoga+Basics', 2)");
        old.setVersion(2);
        old.close();

        // Asking for a writable database at the current version runs the upgrade, and the assert
        // below requires that version to be 13.
        DatabaseHelper helper = new DatabaseHelper(app, DatabaseHelper.PAPERTRELL_DB_VERSION);
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(13, db.getVersion());
        assertTrue(columns(db, "Books").containsAll(Arrays.asList("BookOrder", "FlurryAPIKey", "TitlePrice",
                "TitlePurchaseStatus", "Size", "ZipStatus", "TitleType")));
        assertTrue(columns(db, "BookShelf").containsAll(Arrays.asList("BookShelfId", "DownloadedChecksum", "AccessToken",
                "SubscriptionStatus", "SubscriptionExpiryDate", "SubscriptionStartDate")));
        assertTrue(columns(db, "PurchasedBooks").containsAll(Arrays.asList("TitleId", "StoreResponse", "PurchaseStatus")));

        // The row that existed before the upgrade gets the new columns' defaults: BookOrder 0,
        // TitlePrice and Size the text "0", ZipStatus -1 and TitleType 1.
        Cursor row = db.rawQuery("SELECT BookOrder, TitlePrice, Size, ZipStatus, TitleType FROM Books WHERE bookID = '1001'", null);
        assertTrue(row.moveToFirst());
        assertEquals(0, row.getInt(0));
        assertEquals("0", row.getString(1));
        assertEquals("0", row.getString(2));
        assertEquals(-1, row.getInt(3));
        assertEquals(1, row.getInt(4));
        row.close();
        helper.close();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info('" + table + "')", null);
        while (c.moveToNext())
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        c.close();
        return names;
    }
}
