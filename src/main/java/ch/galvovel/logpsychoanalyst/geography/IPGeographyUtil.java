/*
 * Maps IPv4 addresses, packed into longs, to country codes, time zones and Locations. Registered
 * GeoIPProvider objects are asked newest first, and the first non-null answer wins. Loopback
 * addresses get the localhost code and the private ranges 10/8, 172.16/12 and 192.168/16 get the
 * local-network code, without asking any provider. For time zones, when no provider answers, the
 * country code is looked up in a GeographicDatabase. All state is static, including a one-entry
 * cache of the last address and its country code, which every getCountryCode call overwrites.
 */
package ch.galvovel.logpsychoanalyst.geography;

import ch.galvovel.logpsychoanalyst.database.GeographicDatabase;
import ch.galvovel.logpsychoanalyst.database.GeographicDatabaseParser;

import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class IPGeographyUtil {

	private static Vector providers = new Vector();
	private static String localhost_country_code = null;
	private static String local_network_country_code = null;
	
	/**
	 * The value -1 marks the cache as empty before any lookup.
	 */
	private static long last_ip_address = -1;
	private static String last_country_code = null;
	
	private static GeographicDatabase timezone_database = null;

	static {
		// Uses the JVM default locale's country in lower case, for example "us" for en_US, or "--"
		// when the locale has no country.
		IPGeographyUtil.localhost_country_code = java.util.Locale.getDefault().getCountry().toLowerCase();
		if (IPGeographyUtil.localhost_country_code.length()==0) IPGeographyUtil.localhost_country_code="--";
		IPGeographyUtil.local_network_country_code = IPGeographyUtil.localhost_country_code;
		
		IPGeographyUtil.timezone_database = GeographicDatabaseParser.getDefaultDatabase();
	}

	public static void registerProvider (GeoIPProvider provider)
	{
		// Inserting at index 0 makes the most recently registered provider the first one asked.
		IPGeographyUtil.providers.add(0,provider);
	}

	public static void setLocalNetworkCountryCode (String country_code)
	{
		IPGeographyUtil.local_network_country_code = country_code;
	}
	
	public static void setLocalhostCountryCode (String country_code)
	{
		IPGeographyUtil.localhost_country_code = country_code;
	}
	
	public static Location getLocation (long ip_address)
	{
		Location loc = new Location();
		// Only the locale is filled in; every other Location field keeps its default value.
		loc.locale = new Locale("en",getCountryCode(ip_address));
		return loc;
	}
	public static java.util.TimeZone getTimeZone (long ip_address)
	{
		//first try the registered providers
		java.util.TimeZone timezone = null;
		Enumeration e = IPGeographyUtil.providers.elements();
		while (timezone==null && e.hasMoreElements ())
		{
			GeoIPProvider provider = (GeoIPProvider) e.nextElement();
			timezone = provider.getTimeZoneId(ip_address);
		}
		if (timezone!=null) return timezone;
		
		String country_code = null;
		// Because getCountryCode also stores the last address, a time-zone lookup right after a
		// country lookup for the same address skips the providers.
		if (IPGeographyUtil.last_ip_address==ip_address)
			country_code = IPGeographyUtil.last_country_code;
		else
		{
			country_code = IPGeographyUtil.getCountryCode(ip_address);
			IPGeographyUtil.last_ip_address = ip_address;
			IPGeographyUtil.last_country_code = country_code;
		}
		
		//get timezone using default database
		return (IPGeographyUtil.timezone_database.getTimeZone(country_code));
	}

	public static String getCountryCode (long ip_address)
	{
		IPGeographyUtil.last_ip_address = ip_address;

		//localhost
		if ((ip_address & 0xFF000000) == 0x7F000000)
		{
			IPGeographyUtil.last_country_code = IPGeographyUtil.localhost_country_code;
			return IPGeographyUtil.localhost_country_code;
		}

		//local IPs
		if ((ip_address & 0xFFFF0000) != 0xC0A80000L &&
			(ip_address & 0xFF000000) != 0x0A000000 &&
			(ip_address & 0xFFF00000) != 0xAC100000L)
		{
			String country_code = null;
			Enumeration e = IPGeographyUtil.providers.elements();
			// Stops at the first non-null answer. The result is "--" when no provider knows the
			// address.
			while (country_code==null && e.hasMoreElements ())
			{
				GeoIPProvider provider = (GeoIPProvider) e.nextElement();
				country_code = provider.getCountryCode(ip_address);
			}
			if (country_code == null) System.out.println("ERROR: country_code=null"+providers.toString());
			if (country_code == null) country_code = "--";
			IPGeographyUtil.last_country_code = country_code;
			return country_code;
		}
		else
		{
			// Private addresses never reach the providers and get the configurable local-network
			// code.
			IPGeographyUtil.last_country_code = IPGeographyUtil.local_network_country_code;
			return IPGeographyUtil.local_network_country_code;
		}
	}
	
	/**
	 * Uses the same address classification as the single-argument version but passes the date on
	 * to providers, and prints nothing when none of them answers.
	 */
	public static String getCountryCode (long ip_address, long date)
	{
		IPGeographyUtil.last_ip_address = ip_address;
		
		//localhost
		if ((ip_address & 0xFF000000) == 0x7F000000)
		{
			IPGeographyUtil.last_country_code = IPGeographyUtil.localhost_country_code;
			return IPGeographyUtil.localhost_country_code;
		}

		//local IPs
		if ((ip_address & 0xFFFF0000) != 0xC0A80000L &&
			(ip_address & 0xFF000000) != 0x0A000000 &&
			(ip_address & 0xFFF00000) != 0xAC100000L)
		{
			String country_code = null;
			Enumeration e = IPGeographyUtil.providers.elements();
			while (country_code==null && e.hasMoreElements ())
			{
				GeoIPProvider provider = (GeoIPProvider) e.nextElement();
				country_code = provider.getCountryCode(ip_address, date);
			}
			if (country_code == null) country_code = "--";
			IPGeographyUtil.last_country_code = country_code;
			return country_code;
		}
		else
		{
			IPGeographyUtil.last_country_code = IPGeographyUtil.local_network_country_code;
			return IPGeographyUtil.local_network_country_code;
		}
	}

	/**
	 * Forwards the date to each provider in registration list order.
	 */
	public static void setDatabase (long date)
	{
		Enumeration e = IPGeographyUtil.providers.elements();
		while (e.hasMoreElements ())
		{
			GeoIPProvider provider = (GeoIPProvider) e.nextElement();
			provider.setDatabase(date);
		}
	}
	
	public static void downloadUpdate ()
	{
		Enumeration e = IPGeographyUtil.providers.elements();
		while (e.hasMoreElements ())
		{
			GeoIPProvider provider = (GeoIPProvider) e.nextElement();
			provider.downloadUpdate();
		}
	}
	
	public static String getCountryCode (String ip)
	{
		// Goes through the long form, so this call also updates the cache.
		return IPGeographyUtil.getCountryCode (getIPAsLong (ip));
	}
	
	/**
	 * Takes the low byte each round and puts it in front of the result. 0xC0A80001 builds "1.",
	 * "0.1.", "168.0.1.", then "192.168.0.1.", and the trailing dot is cut off.
	 */
	public static String getIP (long ip_address)
	{
		String result = "";
		int octet = 0;
		
		for (int i=0; i<4; i++)
		{
			octet = (int)(ip_address & 0xFF);
			result = octet + "." + result;
			ip_address>>=8;
		}
		
		return result.substring(0,result.length()-1);
	}
	
	public static long getIPAsLong (String ip_address)
	{
		long long_ip = 0;
		int octet = 0;
		for (int i=0; i<ip_address.length(); i++)
		{
			char c = ip_address.charAt (i);
			if (c=='.')
			{		
				long_ip = (long_ip<<8) + octet;
				octet = 0;
			}
			else
			{
				octet = octet*10 + (c-'0');
			}
			
		}
		
		long_ip = (long_ip<<8) + octet;
		
		return long_ip;
	}
}
