/*
 * Supplies the main screen's three pages by index: profile, drive and trip history.
 * MasterActivity's tab buttons and page listener use the same index constants. The profile slot
 * shows a placeholder until isD1Completed reports true, and an index outside 0 to 2 falls back to
 * that same profile choice. As a FragmentPagerAdapter, it calls getItem only when a page's
 * fragment is first created, so each fragment instance decides this once.
 */
package pellatec.kaskoandroid.views;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bralatix.drivekit.UserProfile;
import com.bralatix.telematics.data.DataAgent;

import pellatec.kaskoandroid.utils.MiddlewareUtil;
import pellatec.kaskoandroid.views.drive.DriveFragment;
import pellatec.kaskoandroid.views.profile.PlaceholderFragment;
import pellatec.kaskoandroid.views.profile.ProfileFragment;
import pellatec.kaskoandroid.views.trip.HistoryFragment;

public class SectionsPagerAdapter extends FragmentPagerAdapter {
    public final static int PROFILE_AND_SUMMARY_TAB_INDEX = 0;
    public final static int DRIVE_TAB_INDEX = 1;
    public final static int TRIP_LIST_TAB_INDEX = 2;

    /**
     * Provides resources, preferences and connectivity, and is handed to the fragment factories
     * that take it.
     */
    private MasterActivity masterActivity;

    public SectionsPagerAdapter(FragmentManager fm, MasterActivity pMasterActivity) {
        super(fm);

        masterActivity = pMasterActivity;
    }

    @Override
    public Fragment getItem(int position) {
        if (masterActivity.getApp().getTelematicsCore().getScoreManager().getTotalDistanceInKm() < 0) {
            UserProfile uProfile = DataAgent.getUserProfile(masterActivity.getApplicationContext());
            if (uProfile != null) {
                uProfile.getDistanceInKm();
            }
        }

        ConnectivityManager conMgr = (ConnectivityManager) masterActivity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getItem is called to instantiate the fragment for the given page.
        if (position == PROFILE_AND_SUMMARY_TAB_INDEX) {
            // Reads the same MYDRIVE_AUTOSTART preferences that MasterActivity's walkthrough
            // button checks, so the placeholder and its help dialog agree.
            if (!MiddlewareUtil.isD1Completed(masterActivity.getResources(), masterActivity.getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE), conMgr)) {
                return PlaceholderFragment.newInstance(masterActivity);
            } else {
                // Profile fragment
                return ProfileFragment.newInstance(masterActivity);
            }
        } else if (position == DRIVE_TAB_INDEX) {
            // Drive fragment
            return DriveFragment.newInstance(masterActivity);
        } else if (position == TRIP_LIST_TAB_INDEX) {
            // History fragment
            return HistoryFragment.newInstance();
        } else {
            if (!MiddlewareUtil.isD1Completed(masterActivity.getResources(), masterActivity.getSharedPreferences("MYDRIVE_AUTOSTART", Context.MODE_PRIVATE), conMgr)) {
                return PlaceholderFragment.newInstance(masterActivity);
            } else {
                // Profile fragment
                return ProfileFragment.newInstance(masterActivity);
            }
        }
    }

    @Override
    public int getCount() {
        // Matches the three index constants above, so the pager asks only for positions 0, 1 and
        // 2.
        return 3;
    }
}
