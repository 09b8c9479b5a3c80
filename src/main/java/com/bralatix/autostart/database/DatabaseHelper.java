/*
 * Opens the SQLite file through ORMLite's open-helper base class and creates one table for each
 * class in dbTableClasses when the file is first created. Each call that gets a writable database
 * also sets SQLite's synchronous mode to NORMAL for that connection. The two DAO getters build
 * their DAO on the first call, cache it in a field and return that cached instance afterwards.
 * close only calls the base close when the helper reports itself open, and it logs any failure
 * instead of throwing it.
 */
package com.bralatix.autostart.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.bralatix.autostart.utils.Logger;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getName();

    private Context context;

    private static final String DATABASE_NAME = "activityRecognition.sqlite";

    // any time you make changes to Table classes (insert/update), change the VERSION
    private static final int DATABASE_VERSION = 1;

    /**
     * onCreate creates the tables in this order; each class listed here must carry ORMLite
     * annotations.
     */
    public static Class<?>[] dbTableClasses = {ARCallback.class, AREventGroup.class};

    // data access objects
    private ARCallbackDao arCallbackDao = null;
    private AREventGroupDao arEventGroupDao = null;


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource source) {
        try {
            // If one createTable call throws, the tables after it are skipped and the exception is
            // only logged, so onCreate still returns normally.
            for (Class<?> declaredClass : dbTableClasses) {
                Logger.Log("i", TAG, "Attempting to create table: " + declaredClass.toString(), context, "");
                // Uses the helper's inherited connectionSource field, not the source argument.
                TableUtils.createTable(connectionSource, declaredClass);
                Logger.Log("i", TAG, "Table: " + declaredClass.toString() + " created OK", context, "");
            }
            Logger.Log("i", TAG, "Database tables created OK", context, "");

            createIndices(sqLiteDatabase);
        } catch (SQLException e) {
            Logger.Log("e", TAG, "Unable to create database tables", context, e);
        }

    }

    // no extra indices are created at present
    private void createIndices(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    //Used to check that database is open, if unsure.  open database
    public void checkdb() {
        boolean isOpen = isOpen();
        if (!isOpen) {
            getWritableDatabase();
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase result = super.getWritableDatabase();

        // set the SQLite synchronous mode to NORMAL for this connection
        result.execSQL("PRAGMA synchronous=NORMAL");

        return result;
    }

    @Override
    public synchronized void close() {
        try {
            // Any exception from closing is caught and logged below, so callers never see a close
            // failure.
            if (isOpen()) {
                super.close();
                Logger.Log("i", TAG, "close()", null, "DB closed successfully");
            } else {
                Logger.Log("i", TAG, "close()", null, "DB already closed");
            }
        } catch (Exception e) {
            Logger.Log("e", TAG, "error in close()", null, e);
        }
    }

    public ARCallbackDao getARCallbackDao() {
        // When construction throws SQLException the field stays null, so null is returned and the
        // next call tries again.
        if (arCallbackDao == null) {
            try {
                arCallbackDao = new ARCallbackDao(getConnectionSource());
            } catch (java.sql.SQLException arDaoException) {
                Logger.Log("e", TAG, "getARCallbackDao", context, arDaoException);
            }
        }

        return arCallbackDao;
    }

    public AREventGroupDao getAREventGroupDao() {
        // Follows the same lazy, cached pattern as getARCallbackDao, including returning null
        // after a failure.
        if (arEventGroupDao == null) {
            try {
                arEventGroupDao = new AREventGroupDao(getConnectionSource());
            } catch (java.sql.SQLException arDaoException) {
                Logger.Log("e", TAG, "AREventGroupDao", context, arDaoException);
            }
        }

        return arEventGroupDao;
    }

}
