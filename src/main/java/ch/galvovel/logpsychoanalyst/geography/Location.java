/*
 * Plain holder for an address's location; IPGeographyUtil.getLocation sets only locale, and the
 * other fields keep Java defaults.
 */
package ch.galvovel.logpsychoanalyst.geography;

import java.util.Locale;
import java.util.TimeZone;

public class Location {
	public Locale locale = null;			//country_code
	public TimeZone timezone = null;
	public String region = null;
	public String city = null;
	public String postalCode = null;
	public float latitude;
	public float longitude;
	public int dma_code;
	public int area_code;

}
