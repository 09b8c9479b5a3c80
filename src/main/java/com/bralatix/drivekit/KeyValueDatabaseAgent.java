/*
 * Wraps one private SharedPreferences file as a lazily built process-wide singleton. getInstance
 * creates it once, from the application context. The get methods read one key, falling back to the
 * caller's default. Each set...Succeeded call writes and commits one key and reports whether the
 * commit succeeded. newTransaction hands out an editor wrapper that batches several writes into
 * one commit.
 */
package com.bralatix.drivekit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide typed key/value store for the SDK's settings and tokens, kept in a preferences file
 * of its own. Reads return the given default when the key is absent; a Transaction's writes land
 * together on commit.
 */
public class KeyValueDatabaseAgent
{
    private static final String STORE_NAME = "KeyValueDatabase";

    private static KeyValueDatabaseAgent sInstance = null;

    private final SharedPreferences mPreferences;

    /**
     * Takes the application context rather than the caller's, so the preferences the singleton
     * holds are not tied to the Activity or Service that passed itself in.
     */
    KeyValueDatabaseAgent( Context context )
    {
        mPreferences = context.getApplicationContext().getSharedPreferences( STORE_NAME, Context.MODE_PRIVATE );
    }

    /**
     * Synchronized so two threads making the first call at once cannot build two instances. The
     * context from the first call is the one used; contexts passed on later calls are ignored.
     */
    public static synchronized KeyValueDatabaseAgent getInstance( Context context )
    {
        if( sInstance == null )
        {
            sInstance = new KeyValueDatabaseAgent( context );
        }

        return sInstance;
    }

    public String getString( String key, String defaultValue )
    {
        return mPreferences.getString( key, defaultValue );
    }

    public boolean getBoolean( String key, boolean defaultValue )
    {
        return mPreferences.getBoolean( key, defaultValue );
    }

    public float getFloat( String key, float defaultValue )
    {
        return mPreferences.getFloat( key, defaultValue );
    }

    public int getInt( String key, int defaultValue )
    {
        return mPreferences.getInt( key, defaultValue );
    }

    public long getLong( String key, long defaultValue )
    {
        return mPreferences.getLong( key, defaultValue );
    }

    /**
     * Each set...Succeeded call opens its own editor and commits synchronously, returning false
     * when the write failed. Several calls in a row are separate commits, so keys that must change
     * together belong in one Transaction.
     */
    public boolean setBooleanSucceeded( String key, boolean value )
    {
        return mPreferences.edit().putBoolean( key, value ).commit();
    }

    public boolean setLongSucceeded( String key, long value )
    {
        return mPreferences.edit().putLong( key, value ).commit();
    }

    public boolean setStringSucceeded( String key, String value )
    {
        return mPreferences.edit().putString( key, value ).commit();
    }

    public Transaction newTransaction()
    {
        // Each call gets a fresh editor, so two open transactions do not share pending writes.
        return new Transaction( mPreferences.edit() );
    }

    /**
     * Writes collected until commit. deleteAll wipes every key, before the writes of the same
     * transaction are applied.
     */
    public static class Transaction
    {
        private final SharedPreferences.Editor mEditor;

        Transaction( SharedPreferences.Editor editor )
        {
            mEditor = editor;
        }

        public void setString( String key, String value )
        {
            mEditor.putString( key, value );
        }

        public void setBoolean( String key, boolean value )
        {
            mEditor.putBoolean( key, value );
        }

        public void setFloat( String key, float value )
        {
            mEditor.putFloat( key, value );
        }

        public void setInt( String key, int value )
        {
            mEditor.putInt( key, value );
        }

        /**
         * Only marks the clear. Nothing is removed until commit, and the clear applies before the
         * puts of this transaction whatever order they were made in.
         */
        public void deleteAll()
        {
            mEditor.clear();
        }

        /**
         * Drops the result of commitSucceeded. Callers that must know whether the write landed
         * call commitSucceeded instead.
         */
        public void commit()
        {
            commitSucceeded();
        }

        public boolean commitSucceeded()
        {
            return mEditor.commit();
        }
    }
}
