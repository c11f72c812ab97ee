/*
 * Gives the app one place to read and write Books rows, each method delegating to the BooksDao of
 * the shared LibraryDB. Most methods follow one pattern: clear canClose, reopen the database
 * through initDB if it was closed, call the DAO inside a try, then set canClose again. Errors are
 * printed or logged and turned into a default result (null list, null book, 0) instead of being
 * thrown, so callers must test for those. updateBook skips the DAO and runs a direct update built
 * by createQuery, so fields set to the DO_NOT_UPDATE markers keep their stored values.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;

import java.util.List;

/**
 * ViewModel which relays book data between the UI and the library database.
 */


public class BooksViewModel extends AndroidViewModel {
    private final String TAG = "BooksViewModel";
    /**
     * Replaced through initDB whenever isOpen reports false, so methods keep working after
     * closeDB.
     */
    private LibraryDB libDB;
    /**
     * False while a database call is running, which makes closeDB skip closing; starts true so
     * closeDB can close before any call.
     */
    private boolean canClose = true;
    /**
     * Kept so initDB can fetch the database again.
     */
    private Application context;

    /**
     * Marker value in a String field telling createQuery to leave that column unchanged.
     */
    public static final String DO_NOT_UPDATE_STRING= "NoUpdate";
    /**
     * Marker value in an int status field with the same meaning as DO_NOT_UPDATE_STRING.
     */
    public static final int DO_NOT_UPDATE_INT = -2;

    public BooksViewModel(Application application){
        super(application);
        this.context = application;
        libDB= LibraryDB.getLibraryDB(context);
    }

    private void initDB() {
        libDB= LibraryDB.getLibraryDB(context);
    }

    /**
     * Leaves canClose untouched, unlike the other queries; returns null if the DAO throws.
     */
    public List<Books> loadAllBooks(){
        if(!libDB.isOpen()){
            initDB();
        }
        List<Books> retrieveTempData = null;
        try {
            retrieveTempData = libDB.getBooksDao().loadAllBooks();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retrieveTempData;
    }

    /**
     * Passes the status pairs (1,0), (5,4) and (3,0) to the DAO in that order; there is no try, so
     * a DAO exception reaches the caller.
     */
    public void cancelInterruptedDownloads(){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        libDB.getBooksDao().updateDownloadStatus(1, 0);
        libDB.getBooksDao().updateDownloadStatus(5, 4);
        libDB.getBooksDao().updateDownloadStatus(3, 0);
        canClose = true;
    }

    /**
     * No try here either, so DAO errors propagate to the caller.
     */
    public void updateDownloadStatus(int newStatus, String bookID){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        libDB.getBooksDao().updateDownloadStatus(newStatus, bookID);
        canClose = true;
    }

    /**
     * pageNumber and limit go to the DAO unchanged; the result is null if the query throws.
     */
    public List<Books> getBooksByOrder(String orderBy, Integer pageNumber, Integer limit){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        List<Books> retrieveTempData = null;
        try {
            retrieveTempData = libDB.getBooksDao().getBooksByOrder(orderBy, pageNumber, limit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return retrieveTempData;
    }

    public List<Books> getBooksListByOrder(String orderBy, Integer dwnStatus, Integer zipStatus){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        List<Books> retrieveTempData = null;
        try {
            retrieveTempData = libDB.getBooksDao().getBooksListByOrder(orderBy, dwnStatus, zipStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return retrieveTempData;
    }

    public List<Books> getBooksByStatus(int downloadStatus, int excludedPk, String orderBy, int pageStart, int limit){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        List<Books> retrieveTempData = null;
        try {
            retrieveTempData = libDB.getBooksDao().getBooksByStatus(downloadStatus, excludedPk, orderBy, pageStart, limit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return retrieveTempData;
    }

    public List<Books> getBooksSampleZipStatus(int zipStatus, String orderBy, int downloadStatus, int pageNum){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        List<Books> retrieveTempData = null;
        try {
            retrieveTempData = libDB.getBooksDao().getBooksSampleZipStatus(zipStatus, orderBy, downloadStatus, pageNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return retrieveTempData;
    }

    public Books getBookById(String bookId){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        Books retrieveTempData = null;
        try {
            retrieveTempData = libDB.getBooksDao().getBookById(bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return retrieveTempData;
    }

    /**
     * Returns 0 both when nothing matches and when the query fails, so the two cases look the same
     * to callers.
     */
    public int getCountDownloadedBookExists(int status){
        canClose=false;
        if(!libDB.isOpen()){
           initDB();
        }
        int countResult = 0;
        try {
            countResult = libDB.getBooksDao().getCountDownloadedBookExists(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return countResult;
    }

    /**
     * As with the other counts, a failed query and an empty match both give 0.
     */
    public int getCountFromDB(String likePattern){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        int retrieveTempData = 0;
        try {
            retrieveTempData = libDB.getBooksDao().getCountFromDB(likePattern);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return retrieveTempData;
    }

    public List<Books> getSearchedBooks(String likePattern, String orderBy, int pageSize, int offset){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        List<Books> searchTempResult = null;
        try {
            searchTempResult = libDB.getBooksDao().getSearchedBooks(likePattern, orderBy, pageSize, offset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return searchTempResult;
    }

    public List<String> getBookIdByStatus(int downloadStatus){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        List<String> retrieveTempData = null;
        try {
            retrieveTempData = libDB.getBooksDao().getBookIdByStatus(downloadStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return retrieveTempData;
    }

    public List<Books> getZipNotBookID(int zipStatus,String bookId){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        List<Books> retrieveTempData = null;
        try {
            retrieveTempData = libDB.getBooksDao().getWhereZipNotEquals(zipStatus,bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return retrieveTempData;
    }

    /**
     * A constraint violation is logged and, only when insertOrUpdate is true, retried as
     * updateBook, which writes only the fields not holding a marker. Any other exception is logged
     * and swallowed.
     */
    public void insertBook(Books book, boolean insertOrUpdate){
        canClose = false;
        if(!libDB.isOpen()){
            initDB();
        }
        try {
            libDB.getBooksDao().insert(book);
        } catch (SQLiteConstraintException e) {
            Log.e(TAG,"SQLiteConstraintException: "+e.getLocalizedMessage());
            if(insertOrUpdate){
                updateBook(book);
            }
        } catch (Exception e) {
            Log.e(TAG,"Exception: "+e.getMessage());
            e.printStackTrace();
        }
        canClose = true;
    }

    /**
     * Returns the number of rows changed, or 0 when the update throws.
     */
    public int updateBook(Books book) {
        canClose=false;
        int rowsUpdate=0;
        // createQuery returns null for an empty bookID and an empty set when every field holds a
        // marker; the update then gets that value inside the try, so an error there also ends as 0
        // rows.
        ContentValues initialValues = createQuery( book);
        if(!libDB.isOpen()){
            initDB();
        }
        // Rows are matched by bookID alone, bound as an argument; for a book with ID "42" only the
        // row whose bookID is "42" is changed.
        String where = "bookID = ?";
        try {
            // The column names come from createQuery and must match the Books table.
            rowsUpdate = libDB.getOpenHelper().getWritableDatabase().update("Books",SQLiteDatabase.CONFLICT_NONE,initialValues,where, new Object[]{book.getBookID()});
            Log.i(TAG,"updated "+rowsUpdate+" rows in books for "+book.getBookName());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        canClose = true;
        return rowsUpdate;
    }


    /**
     * Returns the DAO's long result, or 0 if the DAO throws.
     */
    public long insertOrReplace(Books book){
        canClose=false;
        long insertOrUpdate = 0;
        if(!libDB.isOpen()){
            initDB();
        }
        try {
            insertOrUpdate = libDB.getBooksDao().insertOrReplace(book);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
        return insertOrUpdate;
    }

    /**
     * Like the other deletes below, exceptions are swallowed, so a failed delete shows only as a
     * printed stack trace.
     */
    public void deleteBook(Books book){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        try {
            libDB.getBooksDao().delete(book);
        }catch (Exception e){
            e.printStackTrace();
        }
        canClose = true;
    }

    public void deleteByID(String bookID){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        try {
            libDB.getBooksDao().deleteByID(bookID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
    }

    public void deleteByDownloadStatus(int downldStatus){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        try {
            libDB.getBooksDao().deleteByDownloadStatus(downldStatus);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
    }

    public void deleteAll(){
        canClose=false;
        if(!libDB.isOpen()){
            initDB();
        }
        try {
            libDB.getBooksDao().deleteAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        canClose = true;
    }

    /**
     * Collects only the columns to change. An int field is skipped when it equals
     * DO_NOT_UPDATE_INT, and a String field when it is null or equals DO_NOT_UPDATE_STRING. For
     * example, a book with DownloadStatus 2, ZipStatus -2 and BookName "NoUpdate" contributes
     * DownloadStatus=2 but no ZipStatus or BookName. Returns null when bookID is empty.
     */
    private ContentValues createQuery(Books book) {
        ContentValues values = null;
        if(!TextUtils.isEmpty(book.getBookID())){
            values = new ContentValues();
            if(book.getDownloadStatus()!=DO_NOT_UPDATE_INT)
                values.put("DownloadStatus",book.getDownloadStatus());

            if(book.getZipStatus()!=DO_NOT_UPDATE_INT)
                values.put("ZipStatus",book.getZipStatus());

            if(book.getTitlePurchaseStatus()!= DO_NOT_UPDATE_INT)
                values.put("TitlePurchaseStatus", book.getTitlePurchaseStatus());

            if(book.getBookName()!=null && !book.getBookName().equals(DO_NOT_UPDATE_STRING))
                values.put("BookName", book.getBookName());

            if(book.getDownloadedChecksum()!=null && !book.getDownloadedChecksum().equals(DO_NOT_UPDATE_STRING))
                values.put("DownloadedChecksum", book.getDownloadedChecksum());

            if(book.getBookImageCheckSum()!=null && !book.getBookImageCheckSum().equals(DO_NOT_UPDATE_STRING))
                values.put("BookImageCheckSum", book.getBookImageCheckSum());

            if(book.getAccessToken()!=null && !book.getAccessToken().equals(DO_NOT_UPDATE_STRING))
                values.put("AccessToken",book.getAccessToken());

            // isStatsAccessToken is a boxed value, so it is checked for null before the comparison
            // unboxes it against the marker.
            if((book.getIsStatsAccessToken() != null) && (book.getIsStatsAccessToken() != DO_NOT_UPDATE_INT)) {
                values.put("isStatsAccessToken", book.getIsStatsAccessToken());
            }

            if(book.getUnzippath()!=null && !book.getUnzippath().equals(DO_NOT_UPDATE_STRING))
                values.put("UnzipPath",book.getUnzippath());

            if(book.getDownloadedDateTime()!=null && !book.getDownloadedDateTime().equals(DO_NOT_UPDATE_STRING))
                values.put("DownloadedDateTime",book.getDownloadedDateTime());

            if(book.getSize()!=null && !book.getSize().equals(DO_NOT_UPDATE_STRING))
                values.put("Size",book.getSize());

            if(book.getSplashImage()!=null && !book.getSplashImage().equals(DO_NOT_UPDATE_STRING))
                values.put("SplashImage",book.getSplashImage());

            if(book.getImgUrl() !=null && !book.getImgUrl().equals(DO_NOT_UPDATE_STRING))
                values.put("ImgUrl",book.getImgUrl());

            if(book.getCdnUrl() != null && !book.getCdnUrl().equals(DO_NOT_UPDATE_STRING))
                values.put("CdnUrl",book.getCdnUrl());
        }
        return values;
    }

    /**
     * Only logs; the database is not closed here, so closing is left to closeDB.
     */
    @Override
    protected void onCleared() {
        super.onCleared();
        Log.d(TAG,"on cleared called");
    }

    /**
     * Does nothing while canClose is false, that is, between a method's opening flag reset and its
     * end; the next method call reopens the database through initDB.
     */
    public void closeDB() {
        if(libDB.isOpen() && canClose){
            libDB.close();
        }
    }

}
