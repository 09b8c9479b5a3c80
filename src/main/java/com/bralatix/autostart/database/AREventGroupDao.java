package com.bralatix.autostart.database;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.bralatix.autostart.utils.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO for AREventGroup rows. Errors are logged and reported as null or -1 rather than thrown.
 */
public class AREventGroupDao extends BaseDaoImpl<AREventGroup, Object> implements Dao<AREventGroup, Object> {
    public static final String TAG = AREventGroupDao.class.getName();

    // how long pending AREventGroup entries wait before being marked as expired

    // 6 hrs in milliseconds
    final public static long expiryMilliseconds = 60 * 60 * 1000 * 6;

    public AREventGroupDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, AREventGroup.class);
    }


    /**
     * Get specific AREventGroup by id; this is the main keyID
     *
     * @return the matching AREventGroup, or null if none found or on error
     */
    public AREventGroup getById(Context context, int id) {

        AREventGroup arEventGroup = null;

        QueryBuilder<AREventGroup, Object> queryBuilder = this.queryBuilder();
        List<AREventGroup> queryResult;
        try {
            queryBuilder.where().eq("id", id);
            queryResult = this.query(queryBuilder.prepare());

        } catch (SQLException e) {
            Logger.Log("e", TAG, "getByLoginId", context, e);
            return arEventGroup;
        }
        // id is the key, so at most one row is expected. null covers both a missing row and an
        // error.
        if (queryResult != null && queryResult.size() > 0) {
            arEventGroup = queryResult.get(0);
        }
        return arEventGroup;

    }


    /**
     * Get all AREventGroups in timestamp sequence, most recent first
     *
     * @return the AREventGroups, or null on error
     */

    public List<AREventGroup> getAllInSequence() {

        List<AREventGroup> aeList = null;
        QueryBuilder<AREventGroup, Object> queryBuilder = queryBuilder();
        try {
            queryBuilder.orderBy("timestamp", false);
            aeList = query(queryBuilder.prepare());

        } catch (SQLException e) {
            Logger.Log("e", TAG, "getAllInSequence", null, e);
        }
        return aeList;
    }

    /**
     * Get AR Events that have a certain userResponse Ordinal Value in Sequence
     *
     * @return the AREventGroups, or null on error
     */
    public List<AREventGroup> getForUserResponseOrdinalInSequence(Context context, int userResponseOrdinal) {

        QueryBuilder<AREventGroup, Object> queryBuilder = queryBuilder();
        List<AREventGroup> aeList;
        try {
            queryBuilder.orderBy("timestamp", false);
            // Pass a USER_RESPONSE ordValue. For example, PENDING.getOrdValue() selects groups
            // still awaiting an answer.
            queryBuilder.where().eq("userResponse", userResponseOrdinal);
            aeList = query(queryBuilder.prepare());

        } catch (SQLException e) {
            Logger.Log("e", TAG, "getForUserResponseOrdinalInSequence", context, e);
            return null;
        }
        return aeList;
    }


    /**
     * clean up old AREventGroups by marking pending entries that have exceeded the expiry time as expired.
     *
     * @return number of updated rows, or -1 on error
     */
    public int cleanup() {
        int updateCount = -1;
        // 6 h = 21,600,000 ms, which fits in int before widening to long. At now = 30,000,000 the
        // cutoff is 8,400,000.
        long expireBeforeTimeStamp = System.currentTimeMillis() - expiryMilliseconds;
        // updateColumnExpression inserts this text into the SQL as is, so the value goes in as its
        // numeric string, "4" for EXPIRED.
        String expiredResponseValue = Integer.toString(AREventGroup.USER_RESPONSE.EXPIRED.getOrdValue());

        UpdateBuilder<AREventGroup, Object> updateBuilder = updateBuilder();
        try {
            // Only PENDING rows change; answered or already expired rows are untouched, so a
            // repeated cleanup updates nothing new.
            updateBuilder.where().eq("userResponse", AREventGroup.USER_RESPONSE.PENDING.getOrdValue())
                    .and().lt("timestamp", expireBeforeTimeStamp);
            updateBuilder.updateColumnExpression("userResponse", expiredResponseValue);
            updateCount = update(updateBuilder.prepare());
        } catch (SQLException e) {
            Logger.Log("e", TAG, "cleanup", null, e);
            return -1;
        }
        return updateCount;
    }


    /**
     * Delete all AREventGroups
     *
     * @return number of deleted rows, or -1 on error
     */
    public int deleteAll() {
        int delCount = -1;
        DeleteBuilder<AREventGroup, Object> deleteBuilder = deleteBuilder();
        try {
            // No where clause, so every row is deleted.
            delCount = delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            Logger.Log("e", TAG, "deleteAll", null, e);
        }
        return delCount;
    }
}
