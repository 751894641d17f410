package ch.galvovel.logpsychoanalyst.geography;

import com.maxmind.geoip.LookupService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * GeoIP provider reading the free country editions of the MaxMind GeoIP database kept in one
 * directory. Each edition is a file GeoIP_yyyyMMdd.dat, named after its edition date, so the
 * logs of a given day can be located with the edition that was current then.
 */
public class MaxMindGeoIPFree implements GeoIPProvider {

	/**
	 * download address of the current free country edition (served gzipped)
	 */
	public static final String DOWNLOAD_URL = "http://geolite.maxmind.com/download/geoip/database/GeoLiteCountry/GeoIP.dat.gz";

	private static final String FILE_PREFIX = "GeoIP_";
	private static final String FILE_SUFFIX = ".dat";

	private File directory;
	/** editions (key: edition date as Long, value: File), sorted by date */
	private TreeMap editions = new TreeMap();
	/** opened editions (key: File, value: LookupService) */
	private Hashtable lookup_services = new Hashtable();
	/** edition used by the lookups, null when the directory holds none */
	private LookupService current_service = null;
	private File current_edition = null;

	/**
	 * Lists the editions found in dir and selects the newest one.
	 */
	public MaxMindGeoIPFree (File dir)
	{
		this.directory = dir;
		File[] files = dir.listFiles();
		if (files == null)
		{
			System.out.println("GeoIP: no database directory "+dir.getPath());
			return;
		}
		for (int i=0; i<files.length; i++)
		{
			String name = files[i].getName();
			if (name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX))
			{
				try {
					Date date = getDateFormat().parse(name.substring(FILE_PREFIX.length(), name.length()-FILE_SUFFIX.length()));
					editions.put(new Long(date.getTime()), files[i]);
				}
				catch (Exception e)
				{
					System.out.println("GeoIP: "+name+" has no edition date in its name, ignored");
				}
			}
		}
		if (editions.isEmpty()) System.out.println("GeoIP: no database edition in "+dir.getPath());
		else setDatabase(getLastDatabaseDate());
	}

	private static SimpleDateFormat getDateFormat ()
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		df.setLenient(false);
		return df;
	}

	/**
	 * Returns the date of the newest edition, or 0 when there is none.
	 */
	public long getLastDatabaseDate ()
	{
		if (editions.isEmpty()) return 0;
		return ((Long)editions.lastKey()).longValue();
	}

	/**
	 * Selects the newest edition published on or before the given date; dates before the oldest
	 * edition use the oldest one.
	 */
	public void setDatabase (long current_edition_date)
	{
		if (editions.isEmpty()) return;
		Map.Entry entry = editions.floorEntry(new Long(current_edition_date));
		if (entry == null) entry = editions.firstEntry();
		File edition = (File)entry.getValue();
		if (edition.equals(current_edition)) return;

		LookupService service = (LookupService)lookup_services.get(edition);
		if (service == null)
		{
			try {
				service = new LookupService(edition, LookupService.GEOIP_MEMORY_CACHE);
				lookup_services.put(edition, service);
			}
			catch (Exception e)
			{
				System.out.println("GeoIP: unable to open "+edition.getPath()+": "+e);
				return;
			}
		}
		current_service = service;
		current_edition = edition;
	}

	/**
	 * Returns the lower-case country code of the address in the selected edition, "--" when it
	 * is unknown.
	 */
	public String getCountryCode (long ip_address)
	{
		if (current_service == null) return "--";
		return current_service.getCountry(ip_address).getCode().toLowerCase();
	}

	/**
	 * Returns the country code of the address in the edition that was current at date.
	 */
	public String getCountryCode (long ip_address, long date)
	{
		setDatabase(date);
		return getCountryCode(ip_address);
	}

	/**
	 * The country editions hold no time zone: returns null, so that IPGeographyUtil takes the
	 * country's time zone from the geographic database.
	 */
	public TimeZone getTimeZoneId (long ip_address)
	{
		return null;
	}

	/**
	 * Downloads the current edition and keeps it as a new dated edition, which becomes the
	 * selected one. The edition date is the server's Last-Modified date (today when it sends
	 * none). Without a connection the reason is printed and the editions already there are kept.
	 */
	public void downloadUpdate ()
	{
		System.out.print("Looking for a GeoIP database update...");
		try {
			URLConnection urlConn = new URL(DOWNLOAD_URL).openConnection();
			urlConn.setUseCaches(false);
			InputStream in = new BufferedInputStream(urlConn.getInputStream());
			long edition_date = urlConn.getLastModified();
			if (edition_date == 0) edition_date = System.currentTimeMillis();
			SimpleDateFormat df = getDateFormat();
			String date_string = df.format(new Date(edition_date));
			File edition = new File(directory, FILE_PREFIX+date_string+FILE_SUFFIX);
			if (edition.exists())
			{
				in.close();
				System.out.println("  : up-to-date ("+edition.getName()+").");
				return;
			}

			directory.mkdirs();
			in = new GZIPInputStream(in);
			OutputStream out = new FileOutputStream(edition);
			byte[] buffer = new byte[1024*16];
			int nbr_car = in.read(buffer);
			while (nbr_car != -1)
			{
				out.write(buffer, 0, nbr_car);
				nbr_car = in.read(buffer);
			}
			out.close();
			in.close();

			editions.put(new Long(df.parse(date_string).getTime()), edition);
			setDatabase(getLastDatabaseDate());
			System.out.println("  : new edition "+edition.getName()+".");
		}
		catch (Exception e)
		{
			System.out.println("  : unable to download the update ("+e+"), the current edition is kept.");
		}
	}
}
