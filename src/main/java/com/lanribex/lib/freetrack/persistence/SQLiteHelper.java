package com.lanribex.lib.freetrack.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanribex.lib.freetrack.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The database version comes from a string resource parsed with Integer.valueOf. A non-numeric
 * value throws NumberFormatException in the constructor.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	/**
	 * "if not exists" lets createTables run on a database that already has these tables without
	 * raising an error.
	 */
	private static final String DATABASE_CREATE_TRACKS = "create table " +
			"if not exists tracks(_id integer primary key autoincrement, start_date text, stop_date text, track_uuid text unique);";

	private static final String DATABASE_CREATE_GPS_POINTS = "create table " +
			"if not exists gps_points(_id integer primary key autoincrement, latitude float, longitude float, altitude float, accuracy float, " +
			"course float, speed float, type int, date text, moving int, sent int, track_uuid text, segment_id int);";
	
	public SQLiteHelper(Context context) {
		super(context, context.getResources().getString(R.string.freetrack_lib_db_name), null, Integer
				.valueOf(context.getResources().getString(R.string.dbVersion)));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}
	
	private void createTables(SQLiteDatabase db){
		db.execSQL(DATABASE_CREATE_TRACKS);
		db.execSQL(DATABASE_CREATE_GPS_POINTS);
	}

	// Method is called during an upgrade of the database, e.g. if you increase
	// the database version
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
	}
	
	/**
	 * Rebuilds a table to match createTableQuery while keeping the data in columns that both
	 * versions share. For example, old columns a,b,c and new columns a,c,d copy a and c, and d
	 * gets its default. All steps run in one transaction. A SQLiteException is logged and the
	 * transaction is rolled back.
	 */
	private void alterTable(SQLiteDatabase db, String tableName, String createTableQuery){
		db.beginTransaction();
		try{
			//First make sure the table exists
			db.execSQL(createTableQuery);
			//Then move the existing table aside and get the columns that we have
			db.execSQL("ALTER table "+ tableName +" RENAME TO temp_" + tableName);
			List<String> columnsToRestore = getColumns(db, "temp_"+tableName);
			//Then create the new table
			db.execSQL(createTableQuery);
			//We get the columns of the new table that was created
			List<String> newColumns = getColumns(db, tableName);
			// Keeps only the old columns that still exist, in the old table's order. The same list
			// is used for both INSERT and SELECT so the values line up.
			columnsToRestore.retainAll(newColumns);
			//Create the new query, including only the columns that we still have
			String cols = TextUtils.join(",", columnsToRestore);
			db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", tableName, cols, cols, tableName));
			db.execSQL("DROP table temp_"+tableName);
			db.setTransactionSuccessful();
		}
		catch(SQLiteException e){
			e.printStackTrace();
		}finally{
			db.endTransaction();
		}
	}

	/**
	 * Column names come from the prepared query, so this also works on an empty table. Returns
	 * null if the query fails.
	 */
	public static List<String> getColumns(SQLiteDatabase db, String tableName) {
	    List<String> ar = null;
	    Cursor c = null;
	    try {
	        c = db.rawQuery("select * from " + tableName + " limit 1", null);
	        if (c != null) {
	            ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
	        }
	    } catch (Exception e) {   
	        e.printStackTrace();
	    }finally{
	        if(c != null) c.close();
	    }
	    return ar;
	}
}
