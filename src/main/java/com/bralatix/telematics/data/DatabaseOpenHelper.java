/*
 * Creates and upgrades the SQLite database trips.db, which holds trip rows and the location fixes
 * recorded for each trip. onCreate builds the current schema from the SQL constants by calling
 * createTables and then createIndexes. onUpgrade runs a chain of migration steps from the stored
 * version, reusing those same helpers and constants. All statements pass through execSQL, which
 * logs the failing SQL before rethrowing, and each caller then wraps the failure in a
 * RuntimeException. Tables must exist before createIndexes runs, because every index statement
 * names one of them.
 */
package com.bralatix.telematics.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseOpenHelper extends SQLiteOpenHelper 
{
	private static final String LOG_TAG = "DatabaseOpenHelper";
	private static final int LOGGING_LEVEL = 1;
	private static final String DATABASE_NAME = "trips.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
	 * version needs a matching step at the end of the switch there.
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * Pre-v3 table names, read only by the v2 to v3 step, which copies their rows into the new
	 * tables and then drops them.
	 */
	private static final String OLD_TABLE_TRIPS = "trips";
	private static final String OLD_TABLE_LOCATIONS = "locations";

	public static final String TABLE_TRIP = "trip";
	/**
	 * device_trip_id is the local key that trip_location rows carry in their own device_trip_id
	 * column; no foreign key enforces that link.
	 */
	public static final String SQL_CREATE_TABLE_TRIP = "CREATE TABLE " + TABLE_TRIP + " ( " +
			"device_trip_id    integer primary key autoincrement, " +
			"name              text     null, " + 
			"state_ordinal     integer, " +
			"start_time_millis integer, " +
			"end_time_millis   integer, " +
			"server_trip_id    text     null, " +
			"distance          real     null, " +
			"score             real     null )";
	public static final String SQL_CREATE_INDEX_TRIP_1 = "CREATE UNIQUE INDEX IF NOT EXISTS trip_idx_1 ON " + TABLE_TRIP + " ( device_trip_id )";
	/**
	 * SQLite treats NULLs as distinct in a unique index, so any number of trips may have a null
	 * server_trip_id, but two non-null equal values are rejected.
	 */
	public static final String SQL_CREATE_INDEX_TRIP_2 = "CREATE UNIQUE INDEX IF NOT EXISTS trip_idx_2 ON " + TABLE_TRIP + " ( server_trip_id )";
	public static final String SQL_CREATE_INDEX_TRIP_3 = "CREATE INDEX IF NOT EXISTS trip_idx_3 ON " + TABLE_TRIP + " ( state_ordinal )";
	public static final String SQL_CREATE_INDEX_TRIP_4 = "CREATE INDEX IF NOT EXISTS trip_idx_4 ON " + TABLE_TRIP + " ( start_time_millis DESC )";

	public static final String TABLE_TRIP_LOCATION = "trip_location";
	/**
	 * Each fix stores three clocks (GPS, system and monotonic) side by side, plus the raw NMEA RMC
	 * sentence.
	 */
	public static final String SQL_CREATE_TABLE_TRIP_LOCATION = "CREATE TABLE " + TABLE_TRIP_LOCATION + " ( " +
			"location_id                integer primary key autoincrement, " +
			"device_trip_id             integer, " +
			"gps_time_millis            integer, " +
			"system_time_millis         integer, " +
			"mono_time_millis           integer, " +
			"latitude                   real, " +
			"longitude                  real, " +
			"satellites_in_fix          integer, " +
			"accuracy_in_meters         real, " +
			"speed_in_meters_per_second real, " +
			"nmea_rmc                   text )"; 
	/**
	 * The composite key lets the fixes of one trip be found and read in location_id order from the
	 * index alone.
	 */
	public static final String SQL_CREATE_INDEX_TRIP_LOCATION_1 = "CREATE UNIQUE INDEX IF NOT EXISTS trip_location_idx_1 ON " + TABLE_TRIP_LOCATION + " ( device_trip_id, location_id )";

	public static final String TABLE_TRIP_MESSAGE  = "trip_message";

	DatabaseOpenHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		try
		{
			// Tables first: the index statements fail if their table does not exist yet.
			createTables(db);
			createIndexes(db);
		}
		catch (Exception e)
		{
			// initCause attaches the original exception, because this constructor takes only a
			// message.
			RuntimeException e2 = new RuntimeException("Unable to create database");
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Cases deliberately fall through. A database at version N runs every step from N up to 13, in
	 * order. A failed step is logged and rethrown, so the whole upgrade is rolled back and runs
	 * again at the next open.
	 */
	@Override
	@SuppressWarnings("fallthrough")
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Tables that this upgrade makes from the current schema already hold the columns that
		// the v11 and v12 steps add: trip_location from v9 and below, trip from v2 and below.
		int fromVersion = oldVersion;
		// every version below 2 takes the v1 upgrade path
		switch (oldVersion < 2 ? 1 : oldVersion)
		{
			// The call_status column added here is not copied by the next step, so it is lost when
			// the locations table is dropped.
			case 1:
				try
				{
					execSQL(db, "ALTER TABLE " + OLD_TABLE_LOCATIONS + " ADD COLUMN call_status integer");
					// oldVersion is moved forward only after a step succeeds, so the log messages
					// of later steps report the version the database had reached.
					oldVersion = 2;
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Unable to upgrade database -> v2", e);
					throw new RuntimeException(e);
				}
			case 2:
				try
				{
					// Both tables are new at this point, so the plain CREATE TABLE statements
					// cannot clash with existing ones.
					createTables(db);
					// The old _id values are kept as device_trip_id, so the trip_id copied into
					// each location row still points at the right trip.
					execSQL(db, "INSERT INTO trip ( device_trip_id, state_ordinal, start_time_millis, end_time_millis ) SELECT _id, state, ignition_on, ignition_off FROM " + OLD_TABLE_TRIPS);
					execSQL(db, "INSERT INTO trip_location ( location_id, device_trip_id, gps_time_millis, latitude, longitude, satellites_in_fix, accuracy_in_meters ) SELECT _id, trip_id, time, lat, lng, satellites, hpre FROM " + OLD_TABLE_LOCATIONS);
					execSQL(db, "DROP TABLE " + OLD_TABLE_LOCATIONS);
					execSQL(db, "DROP TABLE " + OLD_TABLE_TRIPS);
					createIndexes(db);
					oldVersion = 3;
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Unable to upgrade database v2 -> v3", e);
					throw new RuntimeException(e);
				}
			case 3:
				// versions 3 to 5 share one upgrade to v6
			case 4:
			case 5:
				if (oldVersion >= 3 && oldVersion <= 5)
				{
					try
					{
						// These are dropped first so that createIndexes builds them again, the
						// unique trip_idx_2 after the duplicates below are gone.
						execSQL(db, "DROP INDEX IF EXISTS trip_idx_1");
						execSQL(db, "DROP INDEX IF EXISTS trip_idx_2");
						execSQL(db, "DROP INDEX IF EXISTS trip_location_idx_1");
						// Keeps only the lowest device_trip_id for each server_trip_id: if trips
						// 4, 7 and 9 share one server id, 7 and 9 are deleted. Null server ids
						// never compare equal, so those rows all stay.
						execSQL(db, "DELETE FROM trip WHERE EXISTS ( SELECT 1 FROM trip t2 WHERE t2.server_trip_id = trip.server_trip_id AND t2.device_trip_id < trip.device_trip_id )");
						// IF NOT EXISTS in each index statement leaves the surviving indexes alone
						// and rebuilds the three dropped above.
						createIndexes(db);
						oldVersion = 6;
					}
					catch (Exception e)
					{
						Log.e(LOG_TAG, "Unable to upgrade database v3-5 -> v6", e);
						throw new RuntimeException(e);
					}
				}
			case 6:
				try
				{
					// IF NOT EXISTS lets this step pass on databases that already got trip_idx_3
					// from createIndexes.
					execSQL(db, "CREATE INDEX IF NOT EXISTS trip_idx_3 ON " + TABLE_TRIP + " ( state_ordinal )");
					oldVersion = 7;
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Unable to upgrade database v6 -> v7", e);
					throw new RuntimeException(e);
				}
			case 7:
				try
				{
					// The index is dropped first because the plain CREATE INDEX below has no IF
					// NOT EXISTS and would fail on an existing name.
					execSQL(db, "DROP INDEX IF EXISTS trip_idx_3");
					execSQL(db, "CREATE INDEX trip_idx_3 ON " + TABLE_TRIP + " ( state_ordinal )");
					oldVersion = 8;
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Unable to upgrade database v7 -> v8", e);
					throw new RuntimeException(e);
				}
			case 8:
				// versions 8 and 9 share one upgrade to v10
			case 9:
				if (oldVersion >= 8 && oldVersion <= 9)
				{
					try
					{
						// Discards every stored location row; the table comes back empty from the
						// current schema, which already includes nmea_rmc.
						execSQL(db, "DROP TABLE IF EXISTS trip_location");
						execSQL(db, SQL_CREATE_TABLE_TRIP_LOCATION);
						execSQL(db, SQL_CREATE_INDEX_TRIP_LOCATION_1);
						oldVersion = 10;
					}
					catch (Exception e)
					{
						// oldVersion still holds 8 or 9 here, because it is only set to 10 on
						// success.
						Log.e(LOG_TAG, "Unable to upgrade database v" + oldVersion + " -> v10", e);
						throw new RuntimeException(e);
					}
				}
			case 10:
				try
				{
					// The constant uses IF NOT EXISTS, so databases that got trip_idx_4 from
					// createIndexes in an earlier step skip it.
					execSQL(db, SQL_CREATE_INDEX_TRIP_4);
					oldVersion = 11;
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Unable to upgrade database v" + oldVersion + " -> v11", e);
					throw new RuntimeException(e);
				}
			case 11:
				try
				{
					// For example, starting from v9 the table was rebuilt at the v10 step and
					// already has nmea_rmc, and adding the column again would fail as a duplicate.
					if (fromVersion >= 10)
						execSQL(db, "ALTER TABLE " + TABLE_TRIP_LOCATION + " ADD COLUMN nmea_rmc text");
					oldVersion = 12;
				}
				catch (Exception e)
				{
					Log.e(LOG_TAG, "Unable to upgrade database v" + oldVersion + " -> v12", e);
					throw new RuntimeException(e);
				}
			case 12:
				try
				{
					// Starting from v2 or below, trip was created at the v3 step with name already
					// present, so the column is added only to older trip tables.
					if (fromVersion >= 3)
						execSQL(db, "ALTER TABLE " + TABLE_TRIP + " ADD COLUMN name text null");
				}
				catch (Exception e)
				{					
					Log.e(LOG_TAG, "Unable to upgrade database v" + oldVersion + " -> v13", e);
					throw new RuntimeException(e);
				}
		}
	}

	/**
	 * Logs the exact statement text and rethrows the same exception, so a failure leaves one log
	 * line with the SQL and one from the caller naming the step.
	 */
	private void execSQL(SQLiteDatabase db, String sql) throws Exception
	{
		try
		{
			db.execSQL(sql);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Unable to execute SQL: " + sql, e);
			throw e;
		}
	}

	/**
	 * No IF NOT EXISTS: this throws if either table exists, so it runs only on an empty database
	 * or during the v2 to v3 step.
	 */
	private void createTables(SQLiteDatabase db) throws Exception
	{
		execSQL(db, SQL_CREATE_TABLE_TRIP);
		execSQL(db, SQL_CREATE_TABLE_TRIP_LOCATION);
	}

	/**
	 * Every statement uses IF NOT EXISTS, so this can be rerun over a database that already has
	 * some of the indexes. The unique ones fail if duplicate keys are present.
	 */
	private void createIndexes(SQLiteDatabase db) throws Exception
	{
		execSQL(db, SQL_CREATE_INDEX_TRIP_1);
		execSQL(db, SQL_CREATE_INDEX_TRIP_2);
		execSQL(db, SQL_CREATE_INDEX_TRIP_3);
		execSQL(db, SQL_CREATE_INDEX_TRIP_4);
		execSQL(db, SQL_CREATE_INDEX_TRIP_LOCATION_1);
	}

}
