/*
 * Gathers app-wide values: string keys for saved state and preferences, the profile refresh
 * interval, fragment ids, shared number and date formats, and the animation settings that
 * AnimationUtils reads. It also holds helpers that split a millisecond duration into hours,
 * minutes and seconds, and one that walks a view tree to apply the Frutiger fonts from C.
 */
package pellatec.kaskoandroid.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class Constants
{
    public final static String DIALOG_BACKGROUND_COLOR = "#0d6142";

    public final static String SHARED_PREFS_STATE_KEY = "MYDRIVE_AUTOSTART";
    public final static String AUTOSTART_BATTERY_THRESHOLD_STATE_KEY = "MYDRIVE_AUTOSTART_BATTERY_THRESHOLD";
    public final static String AUTOSTART_ENABLED_STATE_KEY = "MYDRIVE_AUTOSTART_ENABLED";
    public final static String PREFERENCES_KEY_BATTERY_STATE = "MYDRIVE_AUTOSTART_BATTERY_STATE";
    
    // generic keys
    public final static String TRIP_EVENT_INDEX_STATE_KEY = "TRIP_EVENT_INDEX_STATE_KEY";
    public final static String DRIVE_SAVE_TRIP_SUMMARY_STATE_KEY = "DRIVE_SAVE_TRIP_SUMMARY_STATE_KEY";
    public final static String DISPLAYED_TRIP_RESOURCE_STATE_KEY = "DISPLAYED_TRIP_RESOURCE_STATE_KEY";
    public static final String DISPLAYED_PROFILE_RESOURCE_STATE_KEY = "DISPLAYED_PROFILE_RESOURCE_STATE_KEY";
    public static final String LAST_PROFILE_UPDATE_IN_MS_STATE_KEY = "LAST_PROFILE_UPDATE_IN_MS";
    public static final String SELECTED_TAB_STATE_KEY = "SELECTED_TAB_STATE_KEY";
    public final static String TRIP_INDEX_STATE_KEY = "TRIP_INDEX_STATE_KEY";
    public final static String TRIPS_LIST_STATE_KEY = "TRIPS_LIST_STATE_KEY";
    public final static String DISPLAY_TITLE_STATE_KEY = "DISPLAY_TITLE_STATE_KEY";
    public static final String DISCOUNT_STATUS_STATE_KEY = "DISCOUNT_STATUS";
    public static final String PROFILE_STATUS_STATE_KEY = "PROFILE_STATUS";
    public static final String NOTIFICATIONS_KEY = "notificationsKey";
    public static final String FRAGMENT_ID_STATE_KEY = "FRAGMENT_ID_STATE_KEY";
    public static final String SHOW_FIRS_USAGE_MODAL_STATE = "SHOW_FIRS_USAGE_MODAL";
    public static final String SHOW_DRIVE_MODAL_STATE = "SHOW_DRIVE_MODAL";
    public static final String D2TRIPS_STATE_KEY = "D2TRIPS";
    public static final String D2DAYS_STATE_KEY = "D2DAYS";
    public static final String STATIONARY_START_TIME_STATE_KEY = "STATIONARY_START_TIME";
    public static final String UPLOAD_WIFI_ONLY_STATE_KEY = "UPLOAD_WIFI_ONLY_STATE_KEY";
    
    // Trip descriptor state keys
    public static final String PROFILE_TAB_MAP_TRIP_SUMMARY_STATE_KEY = "PROFILE_TAB_MAP_TRIP_SUMMARY_STATE_KEY";
    public static final String TRIP_TAB_MAP_TRIP_SUMMARY_STATE_KEY = "TRIP_TAB_MAP_TRIP_SUMMARY_STATE_KEY";
    public static final float fadeDownAlpha = 0.6f;
    /**
     * One hour: 3600 seconds times 1000 gives 3,600,000 ms, held as a Long.
     */
    public static final Long PROFILE_UPDATE_INTERVAL_IN_MS = 3600 * 1000L;

    public static final int allTripsFragmentId = 1000;
    public static final int profileTripsFragmentId = 1001;

    public static final int THRESHOLD_TO_SHOW_SCORE_IN_KM = 400;
    public static final int THRESHOLD_TO_SHOW_SCORE_IN_MILES = 250;

    /**
     * Keeps at most two decimals and drops trailing zeros, so 3.456 formats as 3.46 and 2.50 as
     * 2.5. The one-precision variant gives 3.5 for 3.456.
     */
    public static final DecimalFormat KASKO_DEC_FORMAT = new DecimalFormat("#.##");
    public static final DecimalFormat KASKO_DEC_FORMAT_ONE_PRECISION = new DecimalFormat("#.#");

    public static final SimpleDateFormat DATE_TIME_FORMAT_YYYY_MM_DD_HH_MM_SS = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * The pattern puts the day first, then month and year, then 24-hour hours and minutes.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT_YYYY_MM_DD_HH_MM = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static final SimpleDateFormat DATE_TIME_FORMAT_YYYY_MM_DD = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat DATE_TIME_FORMAT_HH_MM = new SimpleDateFormat("HH:mm");

    /**
     * Takes whole hours, then whole minutes of the remainder, then whole seconds, and drops
     * leftover milliseconds. For example, 3,725,000 ms gives 1 h, 2 min and 5 s, printed as
     * "01:02:05". Hours are not wrapped at 24, so 90,000,000 ms gives "25:00:00".
     */
    public static String parseMilisInHHMMSS(long pValue)
    {
        long tripWholeHours = pValue / (3600*1000);
        long tripWholeMinutes = (pValue - (3600 * 1000 * tripWholeHours)) / 60000;
        long tripWholeSeconds = ((pValue - (3600 * 1000 * tripWholeHours)) - (60 * 1000 * tripWholeMinutes)) / 1000;

        return String.format("%02d:%02d:%02d", tripWholeHours, tripWholeMinutes, tripWholeSeconds);
    }

    public static String parseMilisInHHMM(long pValue)
    {
        long tripWholeHours = pValue / (3600*1000);
        long tripWholeMinutes = (pValue - (3600 * 1000 * tripWholeHours)) / 60000;
        long tripWholeSeconds = ((pValue - (3600 * 1000 * tripWholeHours)) - (60 * 1000 * tripWholeMinutes)) / 1000;

        // Only hours and minutes are printed, truncated rather than rounded, so 3,725,000 ms gives
        // "01:02".
        return String.format("%02d:%02d", tripWholeHours, tripWholeMinutes);
    }

    public static Double parseMilisInHour(long pValue)
    {
        Double result = 0.0;
        // Zero or negative input returns 0.0.
        if(pValue > 0)
        {
            long tripWholeHours = pValue / (3600*1000);
            long tripWholeMinutes = (pValue - (3600 * 1000 * tripWholeHours)) / 60000;
            long tripWholeSeconds = ((pValue - (3600 * 1000 * tripWholeHours)) - (60 * 1000 * tripWholeMinutes)) / 1000;
            // Recombines the parts as fractional hours: 1 h 2 min 5 s gives 1 + 2/60 + 5/3600,
            // about 1.0347. Sub-second remainders are lost.
            result = (Double.valueOf(tripWholeHours) + (Double.valueOf(tripWholeMinutes) / 60) + (Double.valueOf(tripWholeSeconds) / 3600));
        }
        return result;
    }

    /**
     * Durations in ms, indexed by interpolatorType, with one entry per case in
     * AnimationUtils.getInterpolator. Accelerate-decelerate at index 2 gets 600, and
     * anticipate-overshoot at index 5 gets 1000.
     */
    public static final int[] VIEW_FLIP_SPEED_MS = { 400, 400, 600, 400, 400, 1000, 400 };
    /**
     * Selects both the easing and the duration for AnimationUtils; 2 means accelerate-decelerate
     * over 600 ms.
     */
    public static final int interpolatorType = 2;

    /**
     * Recurses depth-first into nested ViewGroups, so one call on a root layout reaches every
     * descendant TextView.
     */
    public static void initCustomFonts(ViewGroup vg) {
        final int N = vg.getChildCount();
        for(int i = 0; i < N; ++i) {
            final View child = vg.getChildAt(i);
            if(child instanceof ViewGroup) {
                initCustomFonts((ViewGroup) child);
            } else if(child instanceof TextView) {
                final TextView tv = (TextView) child;
                // A typeface whose style is exactly BOLD gets the bold file. Bold-italic, other
                // styles and a null typeface all get the roman file. Each view loads the font from
                // assets again.
                if(tv.getTypeface() != null && tv.getTypeface().getStyle() == Typeface.BOLD) {
                    tv.setTypeface(C.TYPEFACE.FrutigerBlack(tv.getContext()));
                } else {
                    tv.setTypeface(C.TYPEFACE.FrutigerRoman(tv.getContext()));
                }
            } else if(child instanceof Button) {
                final Button but = (Button) child;
                if(but.getTypeface() != null && but.getTypeface().getStyle() == Typeface.BOLD) {
                    but.setTypeface(C.TYPEFACE.FrutigerBlack(but.getContext()));
                } else {
                    but.setTypeface(C.TYPEFACE.FrutigerRoman(but.getContext()));
                }
            }
        }
    }

    public static final int ERROR_INT = -1;
}
