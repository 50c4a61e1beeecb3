/*
 * Defines the app's SQLite schema as create statements and manages it through SQLiteOpenHelper.
 * onCreate builds the tables for a new database file, and onUpgrade moves an existing database
 * forward step by step from its stored version. The database name and target version come from
 * string resources, so raising the version resource is what starts an upgrade. Most upgrade steps
 * go through alterTable, which rebuilds a table from its current create statement and keeps the
 * data in the columns both layouts share. Every statement uses "create table if not exists", so
 * the same strings serve for creating tables and for rebuilding them.
 */
package com.lanribex.grip.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lanribex.grip.R;
import com.lanribex.library.DBUtils;

import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * Table names, used in the create statements and by alterTable to name the temp_ copy of a
     * table while it is rebuilt.
     */
    private static final String DATABASE_TABLE_TRIPHISTORY = "triphistory";
    private static final String DATABASE_TABLE_TRUCKS = "trucks";
    private static final String DATABASE_TABLE_TRAILERS = "trailers";
    private static final String DATABASE_TABLE_LOCATIONS = "locations";
    private static final String DATABASE_TABLE_WEIGHINGS = "weighings";
    private static final String DATABASE_TABLE_TEMPLATES = "templates";
    private static final String DATABASE_TABLE_NOTES = "notes";
    private static final String DATABASE_TABLE_PLANNINGS = "plannings";
    private static final String DATABASE_TABLE_PLANNING_LOCATIONS = "planning_locations";
    private static final String DATABASE_TABLE_WORK_PERIODS = "work_periods";
    private static final String DATABASE_TABLE_EVENTS = "events";

    /**
     * Trucks and trailers share one column layout. vehicle_id is unique, so a second row with the
     * same vehicle_id fails on a plain insert or replaces the earlier row under INSERT OR REPLACE.
     */
    private static final String DATABASE_CREATE_TRUCKS = "create table if not exists " +
            DATABASE_TABLE_TRUCKS + " (_id integer primary key autoincrement, " +
            "brand text, model text, license text, countrycode text, reference text, tarra integer, volume double, " +
            "tonnage double, vehicle_id int unique);";

    private static final String DATABASE_CREATE_TRAILERS = "create table if not exists " +
            DATABASE_TABLE_TRAILERS + " (_id integer primary key autoincrement, " +
            "brand text, model text, license text, countrycode text, reference text, tarra integer, volume double, " +
            "tonnage double, vehicle_id int unique);";

    /**
     * A location is unique per combination of database_id, template_serial, is_origin and
     * is_destination. SQLite treats NULLs as distinct in a UNIQUE constraint, so rows whose
     * template_serial is NULL never collide on this key.
     */
    private static final String DATABASE_CREATE_LOCATIONS = "create table if not exists " +
            DATABASE_TABLE_LOCATIONS + " (_id integer primary key autoincrement, " +
            "database_id int, name text, street text, housenr text, postalcode text, city text, country text, " +
            "latitude double, longitude double, description text, nabijheid int, emailaddress text, countrycode text, " +
            "template_serial text, is_origin int default 0, is_destination int default 0, " +
            "deleted int default 0, relation_id int default 0, " +
            "UNIQUE (database_id, template_serial, is_origin, is_destination));";

    /**
     * If an insert leaves them out, unit_type defaults to 1 and estimated_amount defaults to -1.
     */
    private static final String DATABASE_CREATE_TRIPHISTORY = "create table if not exists " +
            DATABASE_TABLE_TRIPHISTORY + " (_id integer primary key autoincrement, " +
            "status int, finishdate text, origin text, origin_address text, origin_postal text, " +
            "origin_city text, origin_type int, destination text, destination_address text, " +
            "destination_postal text, destination_city text, destination_type int, license text, " +
            "repetitive int, tripcount int, product text, wastecode text, processmethod text, euralcode text, " +
            "reference text, reference_number text," +
            "weighbill_serial text, key text, amount text, unit_type int default 1, goods_item_designation text, estimated_amount double default -1);";

    /**
     * A weighing is a duplicate only when weighbill serial, weighing serial, net weight and
     * timestamp all match. Rows that differ in any one of these are kept side by side. unit_type
     * and density both default to 1.
     */
    private static final String DATABASE_CREATE_WEIGHINGS = "create table if not exists " +
            DATABASE_TABLE_WEIGHINGS + " (_id integer primary key autoincrement, " +
            "weighbill_serial text, weighing_serial text, weight1 int, weight2 int, nettoweight int, " +
            "url text, timestamp text, type int, unit_type int default 1, density double default 1,  UNIQUE (weighbill_serial, weighing_serial, " +
            "nettoweight, timestamp));";

    private static final String DATABASE_CREATE_NOTES = "create table if not exists " +
            DATABASE_TABLE_NOTES + " (_id integer primary key autoincrement, " +
            "weighbill_serial text, note_text text, user text, relation text, timestamp text, " +
            "latitude double, longitude double, altitude double, synced int, status int);";

    /**
     * serial is unique. TemplateDbAdapter writes through replace, so saving a template whose
     * serial already exists overwrites that row.
     */
    private static final String DATABASE_CREATE_TEMPLATES = "create table if not exists " +
            DATABASE_TABLE_TEMPLATES + " (_id integer primary key autoincrement, " +
            "serial text unique, product text, reference text, wastecode text, origin_location_name text, " +
            "origin_location_latitude double, origin_location_longitude double, destination_location_name text, " +
            "destination_location_latitude double, destination_location_longitude double);";

    private static final String DATABASE_CREATE_PLANNINGS = "create table if not exists " +
            DATABASE_TABLE_PLANNINGS + " (_id integer primary key autoincrement, " +
            "template_serial text, startdate text, enddate text);";

    private static final String DATABASE_CREATE_PLANNING_LOCATIONS = "create table if not exists " +
            DATABASE_TABLE_PLANNING_LOCATIONS + " (_id integer primary key autoincrement, " +
            "planning_id int, location_id int, location_type int, UNIQUE(planning_id, location_id, location_type));";

    private static final String DATABASE_CREATE_WORK_PERIODS = "create table if not exists " +
            DATABASE_TABLE_WORK_PERIODS + " (_id integer primary key autoincrement, " +
            "period_id int unique, start_date text, end_date text);";

    /**
     * Apart from _id, events have no unique key, so repeated inserts of the same event_id are all
     * kept.
     */
    private static final String DATABASE_CREATE_EVENTS = "create table if not exists " +
            DATABASE_TABLE_EVENTS + " (_id integer primary key autoincrement, " +
            "event_id int, period_id int, subject_id int, type int, start_date text, end_date text, " +
            "latitude double, longitude double, details text, waybill_serial text, weighing_serial text, " +
            "estimated_weight_id int, note text, synced int);";

    /**
     * Integer.valueOf parses the version string, so a non-numeric resource throws
     * NumberFormatException when the helper is constructed. On first open, SQLiteOpenHelper
     * compares this number with the version stored in the file and calls onCreate or onUpgrade.
     */
    public MySQLiteHelper(Context context) {
        super(context, context.getResources().getString(R.string.dbName), null,
                        Integer.valueOf(context.getResources().getString(R.string.dbVersion)));
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE_TEMPLATES);
        database.execSQL(DATABASE_CREATE_TRUCKS);
        database.execSQL(DATABASE_CREATE_TRAILERS);
        database.execSQL(DATABASE_CREATE_LOCATIONS);
        database.execSQL(DATABASE_CREATE_TRIPHISTORY);
        database.execSQL(DATABASE_CREATE_WEIGHINGS);
        database.execSQL(DATABASE_CREATE_NOTES);
        database.execSQL(DATABASE_CREATE_WORK_PERIODS);
        database.execSQL(DATABASE_CREATE_EVENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Each block tests oldVersion <= n, not equality, so an old database runs every later step
        // in order. Starting from version 12, for example, it creates work_periods and events,
        // rebuilds events, drops and recreates templates, drops the planning tables, and then
        // rebuilds events again.
        if (oldVersion < newVersion) {
            if (oldVersion <= 1) {
                String DATABASE_DROP_DRIVERESULTS = "drop table driveresults;";
                database.execSQL(DATABASE_DROP_DRIVERESULTS);
            }
            // Databases at version 2 or older get the base tables here. Tables that already exist
            // are left untouched by create-if-not-exists.
            if (oldVersion <= 2) {
                String DATABASE_DROP_DRIVERESULTS = "drop table if exists driveresults;";
                database.execSQL(DATABASE_DROP_DRIVERESULTS);
                database.execSQL(DATABASE_CREATE_TEMPLATES);
                database.execSQL(DATABASE_CREATE_TRUCKS);
                database.execSQL(DATABASE_CREATE_TRAILERS);
                database.execSQL(DATABASE_CREATE_LOCATIONS);
                database.execSQL(DATABASE_CREATE_TRIPHISTORY);
                database.execSQL(DATABASE_CREATE_WEIGHINGS);
                database.execSQL(DATABASE_CREATE_NOTES);
            }
            if (oldVersion <= 3) {
                // From here on, tables are rebuilt with alterTable so that existing rows survive
                // while the columns change to those of the current create statement.
                alterTable(database, DATABASE_TABLE_LOCATIONS, DATABASE_CREATE_LOCATIONS);
            }
            if (oldVersion <= 4) {
                alterTable(database, DATABASE_TABLE_TRUCKS, DATABASE_CREATE_TRUCKS);
                alterTable(database, DATABASE_TABLE_TRAILERS, DATABASE_CREATE_TRAILERS);
            }
            if (oldVersion <= 5) {
                alterTable(database, DATABASE_TABLE_LOCATIONS, DATABASE_CREATE_LOCATIONS);
                database.execSQL("drop table if exists relations");
            }
            if (oldVersion <= 6) {
                alterTable(database, DATABASE_TABLE_WEIGHINGS, DATABASE_CREATE_WEIGHINGS);
            }
            if (oldVersion <= 7) {
                alterTable(database, DATABASE_TABLE_TRIPHISTORY, DATABASE_CREATE_TRIPHISTORY);
            }
            if (oldVersion <= 8) {
                database.execSQL(DATABASE_CREATE_PLANNINGS);
                database.execSQL(DATABASE_CREATE_PLANNING_LOCATIONS);
                alterTable(database, DATABASE_TABLE_TRUCKS, DATABASE_CREATE_TRUCKS);
                alterTable(database, DATABASE_TABLE_TRAILERS, DATABASE_CREATE_TRAILERS);
                alterTable(database, DATABASE_TABLE_NOTES, DATABASE_CREATE_NOTES);
            }
            if (oldVersion <= 9) {
                alterTable(database, DATABASE_TABLE_TEMPLATES, DATABASE_CREATE_TEMPLATES);
                alterTable(database, DATABASE_TABLE_LOCATIONS, DATABASE_CREATE_LOCATIONS);
            }
            if (oldVersion <= 10) {
                alterTable(database, DATABASE_TABLE_TEMPLATES, DATABASE_CREATE_TEMPLATES);
                alterTable(database, DATABASE_TABLE_WEIGHINGS, DATABASE_CREATE_WEIGHINGS);
                alterTable(database, DATABASE_TABLE_TRIPHISTORY, DATABASE_CREATE_TRIPHISTORY);
            }
            if (oldVersion <= 11) {
                alterTable(database, DATABASE_TABLE_LOCATIONS, DATABASE_CREATE_LOCATIONS);
            }
            if (oldVersion <= 12) {
                // Databases at version 12 or older gain work_periods and events here. onCreate
                // builds these tables as well.
                database.execSQL(DATABASE_CREATE_WORK_PERIODS);
                database.execSQL(DATABASE_CREATE_EVENTS);
            }
            if (oldVersion <= 13) {
                alterTable(database, DATABASE_TABLE_EVENTS, DATABASE_CREATE_EVENTS);
            }
            if (oldVersion <= 14) {
                // Templates are dropped and recreated empty instead of rebuilt, so stored
                // templates are lost in this step. The two planning tables are removed and not
                // created again.
                String DATABASE_DROP_TEMPLATES = "drop table if exists templates";
                database.execSQL(DATABASE_DROP_TEMPLATES);
                String DATABASE_DROP_PLANNINGS = "drop table if exists plannings";
                database.execSQL(DATABASE_DROP_PLANNINGS);
                String DATABASE_DROP_PLANNING_LOCATIONS = "drop table if exists planning_locations";
                database.execSQL(DATABASE_DROP_PLANNING_LOCATIONS);
                database.execSQL(DATABASE_CREATE_TEMPLATES);
            }
            if (oldVersion <= 15) {
                alterTable(database, DATABASE_TABLE_EVENTS, DATABASE_CREATE_EVENTS);
            }
        }
    }

    // Recreates the table with the given schema, copying over the columns that old and new schema share.
    private void alterTable(SQLiteDatabase database, String tableName, String createTableString) {
        // All steps run in one transaction. If any statement throws SQLiteException, the exception
        // is printed and rethrown before setTransactionSuccessful is reached. endTransaction then
        // rolls back the rename and the copy, the original table stays in place, and the exception
        // propagates out of onUpgrade.
        database.beginTransaction();
        try {
            // Creating the table first guarantees the rename below has a table to rename, even
            // when an older database never had this table.
            database.execSQL(createTableString);
            database.execSQL("ALTER table " + tableName + " RENAME TO temp_" + tableName);
            // Column names of the old layout, read from the renamed copy.
            List<String> oldColumns = DBUtils.getColumns(database, "temp_" + tableName);
            // The original has been renamed away, so this create statement now builds a fresh
            // table in the current layout.
            database.execSQL(createTableString);
            // Keeps only the names found in both layouts. Added columns receive their defaults and
            // removed columns are discarded. For example, an old (_id, name) against a new (_id,
            // name, city) gives cols "_id,name".
            oldColumns.retainAll(DBUtils.getColumns(database, tableName));
            String cols = TextUtils.join(",", oldColumns);
            // When the old table has _id, it is copied with the other shared columns, so row ids
            // stay the same across the rebuild.
            String query = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", new Object[]{tableName, cols, cols, tableName});
            database.execSQL(query);
            String dropQuery = "DROP table temp_" + tableName;
            database.execSQL(dropQuery);
            database.setTransactionSuccessful();
        } catch (SQLiteException sqliteException) {
            sqliteException.printStackTrace();
            throw sqliteException;
        } finally {
            database.endTransaction();
        }
    }

}
