/*
 * Manages a SQLite database file at a chosen path. On first use it copies a prebuilt file of the
 * same name out of the app assets, and it opens that file directly rather than through the
 * helper's own open calls. The one-argument constructor targets the main database in the app's
 * database directory; the other lets a caller choose the name, full path and version. Callers run
 * initializeDataBase before openDataBase so that a populated file exists. onUpgrade applies schema
 * changes keyed by version number when the framework's helper sees a higher version, and
 * exportDbToPath copies the main database file to external storage.
 */
package net.dravafen.papertrell.baselibrary;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String PAPERTRELL_DB_NAME = "PapyrusDB.jpg";
	public static final int PAPERTRELL_DB_VERSION = 13;
	public static final String PAPERTRELL_EXTRAS_DB_NAME = "PapertrellExtras.sqlite";
	public static final int PAPERTRELL_EXTRA_DB_VERSION = 4;
	
	public static final String SAS_DB_NAME = "sasdb.jpg";
	public static final int SAS_DB_VERSION =4;
	/**
	 * Name of both the asset and the database this instance works with; onUpgrade compares it with
	 * the name constants to choose which set of steps to run.
	 */
	private String CURR_DB_NAME;
	private int CURR_DB_VERSION;
	
	// Full path of the database file.
	private String DB_PATH;
 
 private boolean shouldCopyDBToSDCard=true;
	private SQLiteDatabase myDataBase;
	
	private final Context myContext;
	
	private boolean createDatabase = false;
 
	/**
	 * The path comes from Context.getDatabasePath for the main database name, so DB_PATH and the
	 * helper's own file point to the same place; the version comes from the caller, not from
	 * PAPERTRELL_DB_VERSION.
	 */
	public DatabaseHelper(Context context,int DBVersion) {
		super(context, PAPERTRELL_DB_NAME, null, DBVersion);
		myContext = context;
		init(PAPERTRELL_DB_NAME,DBVersion,context.getDatabasePath(PAPERTRELL_DB_NAME).getAbsolutePath(),true);
	}
	
	/**
	 * DBFullPath may differ from where the helper keeps DBName; the check, copy and open steps use
	 * DBFullPath, while onCreate and onUpgrade run only on the helper's own file.
	 */
	public DatabaseHelper(Context context,String DBName,String DBFullPath, boolean shouldCopy,int DBVersion) {
		super(context, DBName, null, DBVersion);
		myContext = context;
		init(DBName,DBVersion,DBFullPath,shouldCopy);
	}
	
	/**
	 * Only records the settings and logs them; no file is touched until initializeDataBase or
	 * openDataBase is called.
	 */
	private void init(String DBName, int DBVersion, String DBFullPath, boolean shouldCopy){
	    String details = "db details dbname:"+DBName+ " :dbVersion:"+DBVersion
	            +" :dbFullPath: "+DBFullPath+" :shouldCopyDBToSDCard:"+shouldCopy;
	    Utils.Logd(TAG,details);
	    
	    CURR_DB_NAME = DBName;
	    shouldCopyDBToSDCard = shouldCopy;
	    DB_PATH = DBFullPath;
	    CURR_DB_VERSION = DBVersion;
	}
	
	private static final String TAG = "databasehelper";
/* Copies the database from the assets if it does not exist yet. */
 	public void initializeDataBase() throws IOException {
		// checkdatabase also runs exportDatabse as a side effect each time it is called.
		boolean dbExist = checkdatabase();
		if(dbExist){
			Log.v("DB-changes", "Database exists");
			System.out.println("Database exists");
		}else{
			System.out.println("Database doesn't exist");
			// An IOException from reading the asset or writing the file propagates to the caller.
			copyDataBase();
		}
	}
 	

	/* Call this method to get the instance of DB.
	 * Before calling this method make sure that you called the constructor with context and version.
	 *  And also you migh have called the initlializeDB if this is the first time you are using this method DB.
	 * */
	public SQLiteDatabase openDataBase() throws SQLException {
		// close any previously opened instance before opening again
		if (myDataBase != null) {
			if (myDataBase.isOpen()) {
				myDataBase.close();
			}
			myDataBase= null;
		}
		// openOrCreateDatabase creates an empty file if none exists at DB_PATH, so calling this
		// before initializeDataBase gives a database without the asset's tables; opening this way
		// runs neither onCreate nor onUpgrade.
		myDataBase = SQLiteDatabase.openOrCreateDatabase(new File(DB_PATH), null);
		return myDataBase;
	}
	
	/* Function to check the database exist or not. */
	private boolean checkdatabase() {
		SQLiteDatabase checkDB = null;
		try {
			// Existence is tested by attempting a read-write open. Any failure, such as a missing
			// or unreadable file, is printed and leaves checkDB null, which counts as absent.
			checkDB = SQLiteDatabase.openDatabase(DB_PATH, null,
					SQLiteDatabase.OPEN_READWRITE);

		} catch (Exception e) {
			e.printStackTrace();
		}
		if (checkDB != null) {

			checkDB.close();
		}
		
		
		exportDatabse("");
		return checkDB != null ? true : false;
	}
   
/* Currently just backup the DB */
	
	public void exportDatabse(String databseName) {
		try {
			// Works only when external storage reports itself writable. The source is the main
			// database, the target is a fixed file name in the storage root, and every exception
			// is printed and swallowed.
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();

			if (sd.canWrite()) {
			Log.v("Subscription_check", "Subscription_check_exportDatabse");
				String currentDBPath = myContext.getDatabasePath(PAPERTRELL_DB_NAME).toString();
				
				File currentDB = new File(currentDBPath);
				File backupDB = new File(sd, "backupname" + ".db");

				if (!currentDB.exists()) {
					@SuppressWarnings("resource")
					FileChannel src = new FileInputStream(currentDB)
							.getChannel();
					@SuppressWarnings("resource")
					FileChannel dst = new FileOutputStream(backupDB)
							.getChannel();
					try {
						dst.transferFrom(src, 0, src.size());
						src.close();
						dst.close();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	
	public static void exportDbToPath(Context context) {
		try {
			// Copies the whole main database file with a single transferFrom call;
			// FileOutputStream truncates any earlier backup at that path, and nothing happens if
			// no database file exists yet.
			File backupDB = new File(FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db"));
			File currentDB = new File(context.getDatabasePath(PAPERTRELL_DB_NAME).toString());
			if (currentDB.exists()) {
				@SuppressWarnings("resource")
				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = null;
				try {
					dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
				} finally {
					src.close();
					if (dst != null)
						dst.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring byte stream.
	 */
	private void copyDataBase() throws IOException {
     
		//Open your local db as the input stream
		InputStream myInput = myContext.getAssets().open(CURR_DB_NAME);
   
     String tmpDbPath = DB_PATH;
     File file1 = new File(tmpDbPath);
     
     File path2 = new File(file1.getParent());
     // A custom path may point into directories that do not exist yet, so they are created before
     // the file itself.
     if(!path2.exists()){
      boolean paths = new File(file1.getParent()).mkdirs();
      System.out.println("Path is created " + paths );
     }
     
	File file = new File(tmpDbPath);
         
         // createNewFile returns false when the file already exists; the FileOutputStream that
         // follows truncates it, so an existing file is fully replaced.
         file.createNewFile();
		
		//Open the empty db as the output stream
		FileOutputStream myOutput = new FileOutputStream(file);
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024*1024];
		int length;
		try {
			// Copies in chunks of up to 1 MiB until read returns -1. For example, a 2.5 MiB asset
			// needs at least three writes, because read may return fewer bytes than the buffer
			// holds.
			while ((length = myInput.read(buffer)) != -1){
				myOutput.write(buffer, 0, length);
			}
		} finally {
			//Close the streams
			myOutput.close();
			myInput.close();
		}
	}
     
 	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only records that the framework created a new, empty database; no tables are made here.
		createDatabase = true;
	}
 	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    String dbDetails = "dbUpdate : oldversion : "+oldVersion+ " :new version : "+newVersion;
	    Utils.Logd("dbUpdate", dbDetails );
		Log.v("DB Version", "oldVersion-->" + oldVersion);
		Log.v("DB Version", "newVersion-->" + newVersion);
		// Steps run only on an upgrade; a downgrade or an unchanged version does nothing.
		if (newVersion > oldVersion){
			
		String tableStatement = "";
	if (CURR_DB_NAME.equalsIgnoreCase(PAPERTRELL_DB_NAME)){
			// Both ends of the range are included, so the step numbered oldVersion also runs.
			// Upgrading 5 to 7 runs steps 5, 6 and 7, while 9 to 13 runs only steps 10, 11 and 12.
			// Each statement catches its own error, so a failure such as an existing column is
			// logged and the loop continues.
			for (int i=oldVersion;i<=newVersion;i++){
			Log.v("DBUPGRADE", "oldVersion : " +oldVersion +" newVersion : " +newVersion +  " i : " + i);
			
			if (i == 3){
				tableStatement = "ALTER TABLE 'Books' ADD COLUMN 'BookOrder' INTEGER NOT NULL  DEFAULT 0";
				try {
					Log.v("DBUPGRADE", "Query  --> " + tableStatement);
					db.execSQL(tableStatement);
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("DBUPGRADE", "Error --> " + e.toString());
				}
			}
			
			if (i == 5){
				tableStatement = "ALTER TABLE 'Books' ADD COLUMN 'FlurryAPIKey' TEXT";
				try {
					Log.v("DBUPGRADE", "Query  --> " + tableStatement);
					db.execSQL(tableStatement);
				} catch (Exception e) {
					e.printStackTrace();	
					Log.v("DBUPGRADE", "Error --> " + e.toString());
				}
				
				tableStatement = "CREATE TABLE 'BookShelf' ('BookShelfId' TEXT PRIMARY KEY  NOT NULL  DEFAULT (null) ,'DownloadedChecksum' TEXT DEFAULT (null) ,'AccessToken' TEXT)";
				try {
					Log.v("DBUPGRADE", "Query  --> " + tableStatement);
					db.execSQL(tableStatement);
				} catch (Exception e) {
					e.printStackTrace();	
					Log.v("DBUPGRADE", "Error --> " + e.toString());
				}
			}
			
			
			if (i == 6){
				tableStatement = "CREATE TABLE 'PurchasedBooks' ('TitleId' TEXT, 'StoreResponse' TEXT, 'AccessToken' TEXT, 'PurchaseStatus' NUMERIC)";
				try {
					Log.v("DBUPGRADE", "Query  --> " + tableStatement);
					db.execSQL(tableStatement);
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("DBUPGRADE", "Error --> " + e.toString());
				}
				
				
				tableStatement = "ALTER TABLE 'Books' ADD COLUMN 'TitlePrice' TEXT NOT NULL  DEFAULT 0";
				try {
					Log.v("DBUPGRADE", "Query  --> " + tableStatement);
					db.execSQL(tableStatement);
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("DBUPGRADE", "Error --> " + e.toString());
				}
				
				tableStatement = "ALTER TABLE 'Books' ADD COLUMN 'TitlePurchaseStatus' NUMERIC NOT NULL  DEFAULT 0";
				try {
					Log.v("DBUPGRADE", "Query  --> " + tableStatement);
					db.execSQL(tableStatement);
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("DBUPGRADE", "Error --> " + e.toString());
				}
				
			}
			
			if (i == 7){
			
				tableStatement = "ALTER TABLE 'Books' ADD COLUMN 'Size' TEXT NOT NULL DEFAULT 0";
				try {
					Log.v("DBUPGRADE", "Query  --> " + tableStatement);
					db.execSQL(tableStatement);
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("DBUPGRADE", "Error --> " + e.toString());
				}
			} 
			
			if (i == 10){
				try {
				    Log.v("alex_test_dbHelper", "alex_test_dbHelper_i="+i);
				    db.execSQL("ALTER TABLE 'Books' ADD COLUMN 'ZipStatus' NUMERIC NULL DEFAULT -1 ");
				}
				catch (Exception e) {
					e.printStackTrace();
					Log.v("DBUPGRADE", "Error --> " + e.toString());
				}
			}
			
			if (i == 11){
				// The three ALTER statements share one try, so if one fails, the statements after
				// it in this step are skipped.
				try {
				    Log.v("alex_test_dbHelper", "alex_test_dbHelper_i="+i);
				    Log.v("Subscription_check", "Subscription_check_Databse_Helper");
				    db.execSQL("ALTER TABLE 'BookShelf' ADD COLUMN 'SubscriptionStatus' NUMERIC NULL DEFAULT -1");
				    db.execSQL("ALTER TABLE 'BookShelf' ADD COLUMN 'SubscriptionExpiryDate' DATETIME NULL DEFAULT -1");
				    db.execSQL("ALTER TABLE 'BookShelf' ADD COLUMN 'SubscriptionStartDate' DATETIME NULL DEFAULT -1");
				}
				catch (Exception e) {
					Log.v("DBUPGRADE", "Error --> " + e.toString());
				}
			}
			
			if (i==12){
				// An error in this step is swallowed without being logged.
				try {
				    db.execSQL("ALTER TABLE 'Books' ADD COLUMN 'TitleType' NUMERIC NULL DEFAULT 1");

				} catch (Exception e) {
				}
			}
		}
	

	}else if (CURR_DB_NAME.equalsIgnoreCase(PAPERTRELL_EXTRAS_DB_NAME)){
		
		
	}
		}
	 }
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
 
	@Override
	public synchronized void close() {
		// Closes the connection from openDataBase as well as any connection the helper opened
		// itself, since the two are separate.
		if(myDataBase != null)
			myDataBase.close();
		super.close();
	}
}
