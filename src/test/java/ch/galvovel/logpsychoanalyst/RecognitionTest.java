/*
 * Checks the recognitions of one shared HTTPStatisticsBuilder against the databases in data/. It
 * covers user agent, visitor type and version, operating system, worms by URL, MIME types,
 * referers with search keywords, host user agents, and country and time zone by address, plus the
 * unknown cases. line() parses each log line with ApacheCombined3 and fixes everything but host,
 * URL and user agent. The builder and its single StatisticBag are created once for the class, so
 * unknown user agents and OSes counted in one test stay in the shared tables.
 */
package ch.galvovel.logpsychoanalyst;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import ch.galvovel.logpsychoanalyst.database.MimeTypeDatabaseParser;
import ch.galvovel.logpsychoanalyst.database.RefererDatabaseParser;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.geography.MaxMindGeoIPFree;
import ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsBuilder;

/**
 * The recognitions of the statistics builder, run on example log lines against the shipped
 * databases in data/.
 */
public class RecognitionTest {

	/**
	 * Shared by all tests, so its counts build up across them.
	 */
	private static HTTPStatisticsBuilder builder;

	@BeforeClass
	public static void setUp() {
		builder = new HTTPStatisticsBuilder();
		// The unknown-OS test reads its count from this bag.
		builder.stats.statistic_bag = new StatisticBag("human", 60);
		IPGeographyUtil.registerProvider(new MaxMindGeoIPFree(new File("data/maxmind_geoip_free")));
	}

	/** A log line of the example host from ip, for url, with the user agent ua. */
	private static LogFormat line(String ip, String url, String ua) {
		// A new format object per line, so parsed fields of one line never carry over into
		// another.
		LogFormat lf = new ApacheCombined3();
		lf.parse(ip + " - - [10/Dec/2019:09:14:02 +0100] \"GET " + url + " HTTP/1.1\" 200 6120 \"-\" \"" + ua + "\"");
		return lf;
	}

	private static final String FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:71.0) Gecko/20100101 Firefox/71.0";

	@Test
	public void userAgentGivesFamilyVisitorTypeAndVersion() {
		RecognizedUserAgent ua = builder.getRecognizedUserAgent(line("85.1.23.45", "/", FIREFOX), true, false, false);
		assertEquals("firefox", ua.getUserAgent().getId());
		assertEquals("gecko", ua.getUserAgent().getFamily().getId());
		assertEquals("human", ua.getUserAgent().getFamily().getVisitorType());
		// The version is the number after the recognised name in the user agent string.
		assertEquals("71.0", ua.version);
		// robots come first in the family order, though Googlebot's string also names a browser
		ua = builder.getRecognizedUserAgent(line("66.249.66.1", "/",
				"Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)"), true, false, false);
		assertEquals("googlebot", ua.getUserAgent().getId());
		assertEquals("non-human", ua.getUserAgent().getFamily().getVisitorType());
		assertEquals("2.1", ua.version);
	}

	@Test
	public void osIsRecognised() {
		LogFormat lf = line("85.1.23.45", "/", FIREFOX);
		RecognizedOS os = builder.getRecognizedOS(builder.getRecognizedUserAgent(lf, true, false, false), lf, true, new Visit(null, 0));
		assertEquals("win10", os.os.getId());
	}

	@Test
	public void wormIsRecognisedFromItsUrl() {
		// Recognised from the URL alone, with "-" as user agent. %255c is a doubly encoded
		// backslash in a path to cmd.exe.
		RecognizedWorm worm = builder.getRecognizedWorm(line("203.0.113.9", "/scripts/..%255c../winnt/system32/cmd.exe?/c+dir", "-"));
		assertEquals("Nimda", worm.getWorm().getName());
		assertEquals("Microsoft IIS", worm.getWorm().getTarget());
		// A normal page gives null rather than an unknown worm.
		assertNull(builder.getRecognizedWorm(line("85.1.23.45", "/products.html", FIREFOX)));
	}

	@Test
	public void mimeTypeOfAnExtension() {
		assertEquals("image/jpeg", MimeTypeDatabaseParser.getDefaultDatabase().getMimeType("jpg").mimetype);
	}

	@Test
	public void refererGivesSearchEngineAndKeywords() {
		String referer = "http://www.google.ch/search?hl=de&q=red+shoes+in+zurich";
		Referer found = null;
		// The first referer in the database that matches wins; the loop stops there.
		Enumeration e = RefererDatabaseParser.getDefaultDatabase().referers.elements();
		while (found == null && e.hasMoreElements()) {
			Referer ref = (Referer) e.nextElement();
			if (ref.isReferer(referer)) found = ref;
		}
		assertEquals("google", found.getID());
		assertEquals("searchengine", ((RefererGroup) found.getParent()).getID());
		String[] kw = found.getKeywords(referer);
		// The keywords come from the q parameter, split on +, in order; hl is left out.
		assertEquals(Arrays.asList("red", "shoes", "in", "zurich"), Arrays.asList(kw));
		// the keyword histogram leaves out the stop words of lang/Referer.properties
		SearchEngineStatisticElement stat = new SearchEngineStatisticElement();
		stat.addKeywords(kw);
		Hashtable histo = stat.getKeywordHistogram();
		// Four keywords minus the one stop word give three entries, each counted once.
		assertEquals(3, histo.size());
		assertEquals(1, ((IntegerCounter) histo.get("zurich")).i);
		assertNull(histo.get("in"));
	}

	/** A host user agent made from a numeric address matches that address. */
	@Test
	public void hostUserAgentFromNumericAddressMatchesIt() {
		long ip = IPGeographyUtil.getIPAsLong("85.1.23.45");
		// The single form and the list form both match the dotted string of the same number.
		assertTrue(new HostUserAgent(ip).matchesHostByIp("85.1.23.45"));
		assertTrue(new HostUserAgentList(ip).matchesHostByIp("85.1.23.45"));
	}

	@Test
	public void countryAndTimeZoneOfAnIp() {
		long ip = IPGeographyUtil.getIPAsLong("85.1.23.45");
		// The lookup takes the current time as the date.
		assertEquals("ch", IPGeographyUtil.getCountryCode(ip, System.currentTimeMillis()));
		assertEquals("Europe/Zurich", IPGeographyUtil.getTimeZone(ip).getID());
	}

	// --- error paths

	@Test
	public void unknownUserAgentIsKeptWithItsHostsAndPages() {
		String s = "ShopChecker/0.9 (internal)";
		// Called twice with the same unknown string, so the page's hit count is 2 and the host is
		// listed once.
		builder.getRecognizedUserAgent(line("85.1.23.45", "/cart.html", s), true, false, false);
		RecognizedUserAgent ua = builder.getRecognizedUserAgent(line("85.1.23.45", "/cart.html", s), true, false, false);
		assertEquals("unknown", ua.getUserAgent().getFamily().getId());
		// Unknown user agents are kept in a static table of HTTPStatistics, keyed by the raw
		// string.
		UnknownUserAgent unknown = (UnknownUserAgent) HTTPStatistics.unknown_useragents.get(s);
		assertEquals(Arrays.asList("85.1.23.45"), unknown.getHosts());
		assertEquals(2, unknown.getNbrHits("/cart.html"));
	}

	@Test
	public void unknownOSIsCounted() {
		String s = "curl/7.64.0";
		LogFormat lf = line("203.0.113.9", "/", s);
		RecognizedOS os = builder.getRecognizedOS(builder.getRecognizedUserAgent(lf, true, false, false), lf, true, new Visit(null, 0));
		assertEquals("unknown", os.os.getId());
		// Counted in the builder's shared bag, keyed by the raw user agent.
		assertEquals(1, ((UnknownOS) builder.stats.statistic_bag.ht_unknown_os.get(s)).nbr_hits);
	}

	/** A referer group that received no referer sorts as it is. */
	@Test
	public void emptyRefererGroupSorts() {
		RefererGroup group = new RefererGroup("products", "Products");
		// Sorting a group with no children must not throw.
		group.sort();
		assertEquals(0, group.getChildCount());
	}

	@Test
	public void unknownIpGivesNoCountryAndNoTimeZone() {
		long ip = IPGeographyUtil.getIPAsLong("240.0.0.1");
		// An address in a reserved block gets no country, shown as "--", and no time zone.
		assertEquals("--", IPGeographyUtil.getCountryCode(ip, System.currentTimeMillis()));
		assertNull(IPGeographyUtil.getTimeZone(ip));
	}
}
