/*
 * Checks ARCallbackDao against a real database built by DatabaseHelper. Rows with chosen group
 * IDs, timestamps and types are added, then read back by group, by start time and by recency, and
 * finally pruned with cleanup.
 */
package com.bralatix.autostart.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.bralatix.drivekit.UserProfile;
import com.bralatix.telematics.data.DataAgent;

import com.bralatix.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(TestDevice.Runner.class)
@Config(application = Application.class)
public class ARCallbackDaoTest {

    private Application context;
    private ARCallbackDao dao;

    @Before
    public void setUp() {
        context = new TestDevice().app;
        DataAgent.init(context, new UserProfile());
        dao = new DatabaseHelper(context).getARCallbackDao();
    }

    /**
     * Confidence is fixed at 80 so that only group, time and type vary between rows; type serves
     * as a label the assertions read back.
     */
    private void add(int groupId, long timestamp, int type) throws Exception {
        ARCallback callback = new ARCallback();
        callback.setGroupId(groupId);
        callback.setTimestamp(timestamp);
        callback.setType(type);
        callback.setConfidence(80);
        dao.create(callback);
    }

    @Test
    public void findsRowsByGroupIdAndTimeNewestFirst() throws Exception {
        long now = System.currentTimeMillis();
        add(0, now - 5000, 1);
        add(0, now - 1000, 2);
        add(7, now - 500, 3);
        add(7, now - 200, 4);
        // This row is twice the expiry age old, so it is the one row cleanup is expected to
        // remove, leaving four of five.
        add(0, now - 2 * ARCallbackDao.expiryMilliseconds, 5);

        List<ARCallback> group = dao.getInSequenceForGroupId(context, 7);
        assertEquals(2, group.size());
        assertEquals(4, group.get(0).getType());

        // Only the group-0 rows at now - 5000 and now - 1000 are expected, newest first. The row
        // exactly at the start time counts, while group-7 rows and the expired row stay out.
        List<ARCallback> since = dao.getSinceTimeWithNoGroupId(context, now - 5000);
        assertEquals(2, since.size());
        assertEquals(2, since.get(0).getType());
        // The newest row overall is the group-7 row at now - 200.
        assertEquals(now - 200, dao.getTimeStampOfMostRecent(context));

        assertEquals(1, dao.cleanup());
        assertEquals(4, dao.getAllInSequence(context).size());
    }
}
