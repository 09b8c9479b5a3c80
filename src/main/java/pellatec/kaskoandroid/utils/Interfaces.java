/*
 * Declares the contracts linking trip lists to their consumers: a source hands out providers for a
 * given sender, a provider exposes trips by position like a list adapter, and a listener receives
 * selections.
 */
package pellatec.kaskoandroid.utils;

import com.bralatix.sdk.TripSummaryItem;

import pellatec.kaskoandroid.profile.ProfileTripsProvider;

public class Interfaces
{
    public interface TripListProviderSource
    {
        TripListProvider getTripListProvider(Object sender);
        ProfileTripsProvider getProfileTripsProvider(Object sender);
    }

    public interface TripListProvider
    {
        int getCount();
        TripSummaryItem getItem(int position);
        long getItemId(int position);

        void notifyDataSetChanged();

        int getSdkIndex(int position);
        boolean canOverrideTripStatusAtIndex(int position);
    }

    public interface SelectionListener
    {
        void itemSelected(Object sender, Object selection);
    }
}
