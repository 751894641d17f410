package ch.galvovel.logpsychoanalyst.geography;

import java.util.TimeZone;

/**
 * Looks up country codes and time zones for IPv4 addresses packed into longs, using a database
 * that can be selected by date and refreshed by download.
 */
public interface GeoIPProvider {
	public String getCountryCode (long ip_address);
	public String getCountryCode (long ip_address, long date);
	public TimeZone getTimeZoneId (long ip_address);
	public void setDatabase (long current_edition_date);
	public void downloadUpdate ();
	public long getLastDatabaseDate ();
}
