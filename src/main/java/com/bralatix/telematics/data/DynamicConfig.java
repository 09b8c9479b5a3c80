/*
 * Plain holder with public fields for host page, trip key and URL strings, and start and stop
 * speeds and timeouts.
 */
package com.bralatix.telematics.data;

public class DynamicConfig
{
	public String mydrive_host_page;
	public float mydrive_speed_start;
	public float mydrive_speed_stop;
	public int mydrive_timeout_start;
	public int mydrive_timeout_stop;
	public String mydrive_trip_key;
	public String mydrive_trip_url;
}
