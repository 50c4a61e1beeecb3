/*
 * Finds a table's column names by running a one-row select and reading the names from the cursor;
 * the list is null when the query throws.
 */
package com.lanribex.library;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBUtils {

	public static List<String> getColumns(SQLiteDatabase db, String tableName) {
        List<String> ar = null;
        Cursor c = null;

        try {
            // Limit 1 keeps the query small, since only the cursor's column names are used and
            // never its rows.
            c = db.rawQuery("select * from " + tableName + " limit 1", null);
            if (c != null) {
                ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	// Closing in finally releases the cursor whether or not the query or the name lookup
        	// threw.
        	if (c != null)
        		c.close();
        }
        return ar;
    }

}
