package net.dravafen.papertrell.baselibrary.librarydb;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.RawQuery;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Queries on the "Books" table. Values are always bound as parameters; an ORDER BY column cannot
 * be a parameter, so it must name a column of the table (optionally followed by ASC or DESC),
 * otherwise BookOrder is used.
 */
@Dao
public abstract class BooksDao {

    /** Page size of the paged lists that take a page number. */
    private static final int PAGE_SIZE = 50;

    private static final Set<String> ORDER_COLUMNS = new HashSet<String>(Arrays.asList(
            "pk", "bookID", "BookName", "BookOrder", "BookVersion", "DownloadStatus", "ZipStatus",
            "ZipUrl", "TitlePrice", "TitlePurchaseStatus", "TitleType", "Size", "DownloadedChecksum",
            "BookImageCheckSum", "AccessToken", "isStatsAccessToken", "UnzipPath", "DownloadedDateTime",
            "SplashImage", "ImgUrl", "CdnUrl"));

    @Query("SELECT * FROM Books ORDER BY BookOrder, pk")
    public abstract List<Books> loadAllBooks();

    @Query("SELECT * FROM Books WHERE bookID = :bookId LIMIT 1")
    public abstract Books getBookById(String bookId);

    @Query("SELECT bookID FROM Books WHERE DownloadStatus = :downloadStatus")
    public abstract List<String> getBookIdByStatus(int downloadStatus);

    @Query("SELECT COUNT(*) FROM Books WHERE DownloadStatus = :status")
    public abstract int getCountDownloadedBookExists(int status);

    /** Number of books whose (URL-encoded) name matches the LIKE pattern. */
    @Query("SELECT COUNT(*) FROM Books WHERE BookName LIKE :likePattern")
    public abstract int getCountFromDB(String likePattern);

    /** The row of bookId when its ZipStatus differs from zipStatus. */
    @Query("SELECT * FROM Books WHERE ZipStatus != :zipStatus AND bookID = :bookId")
    public abstract List<Books> getWhereZipNotEquals(int zipStatus, String bookId);

    /** Plain insert; throws SQLiteConstraintException when a row with this bookID exists. */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    public abstract void insert(Books book);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract long insertOrReplace(Books book);

    /** Deletes the row with the book's bookID. */
    public void delete(Books book) {
        deleteByID(book.getBookID());
    }

    @Query("DELETE FROM Books")
    public abstract void deleteAll();

    @Query("DELETE FROM Books WHERE DownloadStatus = :downloadStatus")
    public abstract void deleteByDownloadStatus(int downloadStatus);

    @Query("DELETE FROM Books WHERE bookID = :bookID")
    public abstract void deleteByID(String bookID);

    /** Rows with DownloadStatus fromStatus get toStatus. */
    public void updateDownloadStatus(int fromStatus, int toStatus) {
        changeDownloadStatus(fromStatus, toStatus);
    }

    /** Sets the DownloadStatus of the book with this id. */
    public void updateDownloadStatus(int newStatus, String bookID) {
        setDownloadStatusOf(newStatus, bookID);
    }

    @Query("UPDATE Books SET DownloadStatus = :toStatus WHERE DownloadStatus = :fromStatus")
    public abstract void changeDownloadStatus(int fromStatus, int toStatus);

    @Query("UPDATE Books SET DownloadStatus = :newStatus WHERE bookID = :bookID")
    public abstract void setDownloadStatusOf(int newStatus, String bookID);

    /**
     * Books whose (URL-encoded) name matches the LIKE pattern, ordered by orderBy; pageSize rows
     * from row offset.
     */
    public List<Books> getSearchedBooks(String likePattern, String orderBy, int pageSize, int offset) {
        return getBooks("SELECT * FROM Books WHERE BookName LIKE ? ORDER BY " + orderColumn(orderBy)
                + " LIMIT ? OFFSET ?", likePattern, pageSize, offset);
    }

    /** All books ordered by orderBy, page pageNumber (from 1) of limit rows. */
    public List<Books> getBooksByOrder(String orderBy, Integer pageNumber, Integer limit) {
        int pageSize = (limit != null && limit > 0) ? limit : PAGE_SIZE;
        int page = (pageNumber != null && pageNumber > 1) ? pageNumber : 1;
        return getBooks("SELECT * FROM Books ORDER BY " + orderColumn(orderBy) + " LIMIT ? OFFSET ?",
                pageSize, (page - 1) * pageSize);
    }

    /** Books with this download and zip status (null matches any), ordered by orderBy. */
    public List<Books> getBooksListByOrder(String orderBy, Integer dwnStatus, Integer zipStatus) {
        return getBooks("SELECT * FROM Books WHERE (? IS NULL OR DownloadStatus = ?) AND (? IS NULL OR ZipStatus = ?)"
                + " ORDER BY " + orderColumn(orderBy), dwnStatus, dwnStatus, zipStatus, zipStatus);
    }

    /**
     * Books with this download status other than the row whose pk is excludedPk, ordered by orderBy;
     * limit rows from row pageStart.
     */
    public List<Books> getBooksByStatus(int downloadStatus, int excludedPk, String orderBy, int pageStart, int limit) {
        return getBooks("SELECT * FROM Books WHERE DownloadStatus = ? AND pk != ? ORDER BY " + orderColumn(orderBy)
                + " LIMIT ? OFFSET ?", downloadStatus, excludedPk, limit, Math.max(pageStart, 0));
    }

    /** Books with this zip and download status, ordered by orderBy, page pageNum (from 1) of 50 rows. */
    public List<Books> getBooksSampleZipStatus(int zipStatus, String orderBy, int downloadStatus, int pageNum) {
        int page = pageNum > 1 ? pageNum : 1;
        return getBooks("SELECT * FROM Books WHERE ZipStatus = ? AND DownloadStatus = ? ORDER BY "
                + orderColumn(orderBy) + " LIMIT ? OFFSET ?", zipStatus, downloadStatus, PAGE_SIZE, (page - 1) * PAGE_SIZE);
    }

    @RawQuery
    public abstract List<Books> rawBooks(SupportSQLiteQuery query);

    private List<Books> getBooks(String sql, Object... args) {
        List<Books> books = rawBooks(new SimpleSQLiteQuery(sql, args));
        return books != null ? books : new ArrayList<Books>();
    }

    private static String orderColumn(String orderBy) {
        if (orderBy != null) {
            String[] parts = orderBy.trim().split("\\s+");
            if (parts.length >= 1 && parts.length <= 2 && ORDER_COLUMNS.contains(parts[0])) {
                if (parts.length == 1) {
                    return parts[0];
                }
                String direction = parts[1].toUpperCase(Locale.US);
                if (direction.equals("ASC") || direction.equals("DESC")) {
                    return parts[0] + " " + direction;
                }
            }
        }
        return "BookOrder";
    }
}
