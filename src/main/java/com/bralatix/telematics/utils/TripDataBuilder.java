/*
 * Streams one trip as a gzipped JSON document: a header of version, agent, device, subscription
 * and ignition times, followed by a "data" array with one object per location. The constructor
 * opens the object and the array, onTripLocation is the consumer callback that appends each
 * location, and finish closes both and the writer chain. Only after finish do getDataAsByteArray
 * and getMD5String describe the complete gzipped data and the MD5 of its uncompressed JSON.
 */
package com.bralatix.telematics.utils;

import android.os.Build;

import com.google.gson.stream.JsonWriter;
import com.bralatix.drivekit.DateTimeHelper;
import com.bralatix.drivekit.Logger;
import com.bralatix.drivekit.Trip;
import com.bralatix.telematics.data.DatabaseAgent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TripDataBuilder implements DatabaseAgent.TripLocationConsumer {
	public final static int VERSION_NUMBER = 2;
	
	// Member fields
	private GZIPDataWriter mGZIPDataWriter;
	private JsonWriter mJSONWriter;
	private DateTimeHelper mDateTimeHelper = new DateTimeHelper();
	/**
	 * The UK symbols fix the decimal separator as a dot whatever the device locale, so a latitude
	 * of 51.5 is written "51.50000000".
	 */
	private DecimalFormat mLatLongDecimalFormat = new DecimalFormat("0.00000000", new DecimalFormatSymbols(Locale.UK)); 
	private DecimalFormat mSpeedDecimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.UK)); 
	
	// Other (static) constants
	private static final float LOCATION_COUNT_TO_GZIPPED_DATA_SIZE_MULTIPLIER = 22.6f;
	
	// Other (static) constants
	private static final String LOG_TAG = "TripDataBuilder";
    private static final int LOGGING_LEVEL = 0;
	
	public TripDataBuilder(Trip trip, String subscriptionId, 
			String applicationVersionName, int locationCount) throws Exception {
		super();
		
		// Estimate the initial output buffer size from the number of locations
		int initialBufferSize = (int)(locationCount * LOCATION_COUNT_TO_GZIPPED_DATA_SIZE_MULTIPLIER);
		
		mGZIPDataWriter = new GZIPDataWriter(initialBufferSize);
		mJSONWriter = new JsonWriter(mGZIPDataWriter);
		
		mJSONWriter.beginObject();
		mJSONWriter.name("version").value(VERSION_NUMBER);
		mJSONWriter.name("agent").value("MyDrive Android (" + applicationVersionName + ")");
		mJSONWriter.name("phone_model").value(Build.MANUFACTURER + " " + Build.PRODUCT);
		mJSONWriter.name("os_version").value(Build.VERSION.RELEASE);
		mJSONWriter.name("subscription_id").value(subscriptionId);
        mJSONWriter.name("ignition_on").value(
        		mDateTimeHelper.utcTimeMillisToString(trip.getStartTimeMillis()));
        mJSONWriter.name("ignition_off").value(
        		mDateTimeHelper.utcTimeMillisToString(trip.getEndTimeMillis()));
		mJSONWriter.name("data");
		mJSONWriter.beginArray();
	}
	
	@Override
	public void onTripLocation(Trip trip, Trip.Location location) {
		// A write failure is logged rather than thrown, so one bad location does not stop the
		// rest; the finally block still ends the object to keep the JSON nesting balanced.
		try {
        	mJSONWriter.beginObject();
	       	mJSONWriter.name("time").value(mDateTimeHelper.utcTimeMillisToString(location.getGPSTimeMillis()));
	       	mJSONWriter.name("system_time").value(mDateTimeHelper.utcTimeMillisToString(location.getSystemTimeMillis()));
	       	mJSONWriter.name("mono_time").value(location.getMonoTimeMillis());
	       	// Latitude, longitude and speed go out as JSON strings with fixed decimal places, not
	       	// as numbers.
	       	mJSONWriter.name("lat").value(mLatLongDecimalFormat.format(location.getLatitude()));
	       	mJSONWriter.name("lng").value(mLatLongDecimalFormat.format(location.getLongitude()));
	       	// The cast truncates, so an accuracy of 4.9 m is written as 4.
	       	mJSONWriter.name("hpre").value((int)location.getAccuracyInMeters());
	       	mJSONWriter.name("satellites").value(location.getSatellitesInFix());
	       	mJSONWriter.name("speed").value(mSpeedDecimalFormat.format(location.getSpeedInKPH()));
	       	
	       	String nmeaRMCString = location.getNMEARMCString();
	       	
	       	// The field is left out entirely when the RMC sentence is null or empty.
	       	if (nmeaRMCString != null && !nmeaRMCString.equals("")) {
	       		mJSONWriter.name("nmea_rmc").value(nmeaRMCString);
	       	}
		} catch (IOException ioException) {
			Logger.e(LOG_TAG, "Unable to write JSON location object", ioException);
		}
		finally {
			try {
				mJSONWriter.endObject();		       		       			
			} catch (IOException ioException) {
				Logger.e(LOG_TAG, "Unable to end JSON location object", ioException);
			}
		}
	}

	public void finish() throws IOException {
		mJSONWriter.endArray();
		mJSONWriter.endObject();
		
		mJSONWriter.flush();
		mJSONWriter.close();
	}
	
	public byte[] getDataAsByteArray() {
		return mGZIPDataWriter.getDataAsByteArray();
	}
		
	public String getMD5String() {
		return mGZIPDataWriter.getMD5String();
	}
}
