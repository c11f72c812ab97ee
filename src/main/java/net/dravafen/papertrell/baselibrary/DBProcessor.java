package net.dravafen.papertrell.baselibrary;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * SQL access to the current title's extras database,
 * PapyrusConst.PAPYRUS_BASE_DIRECTORY/<CURRENT_BOOK_ID>/PapertrellExtras.sqlite, opened through
 * DatabaseHelper. The file is created when the title has none yet.
 */
public class DBProcessor {

    private static final String TAG = "DBProcessor";

    private final DatabaseHelper dbHelper;
    private final SQLiteDatabase database;

    /**
     * @param dbType which database to open; 1 is the current title's extras database (the only
     *               one the app uses)
     */
    public DBProcessor(Context context, int dbType) {
        File dbFile = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator
                + PapyrusConst.CURRENT_BOOK_ID + File.separator + DatabaseHelper.PAPERTRELL_EXTRAS_DB_NAME);
        dbFile.getParentFile().mkdirs();
        dbHelper = new DatabaseHelper(context, DatabaseHelper.PAPERTRELL_EXTRAS_DB_NAME,
                dbFile.getAbsolutePath(), false, DatabaseHelper.PAPERTRELL_EXTRA_DB_VERSION);
        database = dbHelper.openDataBase();
    }

    /**
     * Runs a statement that returns no rows (CREATE, INSERT, UPDATE, DELETE, DROP). A failing
     * statement is logged and reported as false.
     */
    public boolean executeDBManagement(String sql) {
        try {
            database.execSQL(sql);
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "executeDBManagement failed: " + sql + " : " + e.getMessage());
            return false;
        }
    }

    /**
     * Like executeDBManagement(String), with the statement's values bound to its ? parameters.
     */
    public boolean executeDBManagement(String sql, Object[] bindArgs) {
        try {
            database.execSQL(sql, bindArgs);
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "executeDBManagement failed: " + sql + " : " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs a SELECT. An SQLiteException (for example a missing table) reaches the caller.
     */
    public Cursor executeQuery(String sql) {
        return database.rawQuery(sql, null);
    }

    /**
     * Like executeQuery(String), with selectionArgs bound to the query's ? parameters.
     */
    public Cursor executeQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    public void closeDB() {
        dbHelper.close();
    }
}
