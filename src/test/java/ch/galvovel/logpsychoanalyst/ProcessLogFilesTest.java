/*
 * Writes a small combined-format log into a host folder, runs the HTTP statistics builder over it
 * and checks its counters. The tests cover hits, pages and visits per visitor type and country,
 * hidden visit filters, download speed reports and the daily activity of each MIME type. Each test
 * builds its own host in a fresh temporary folder. The geography provider is registered once for
 * the class so that countries can be recognised. assertCounts compares the three counters of any
 * statistics element in one call.
 */
package ch.galvovel.logpsychoanalyst;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.geography.MaxMindGeoIPFree;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsBuilder;

/**
 * processLogFiles on a small combined log of a host in a temporary folder, as Echo runs it.
 */
public class ProcessLogFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUpClass() {
		// Registered once for all tests; the country codes asserted below come from the database
		// files it reads.
		IPGeographyUtil.registerProvider(new MaxMindGeoIPFree(new File("data/maxmind_geoip_free")));
	}

	private static final String FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:71.0) Gecko/20100101 Firefox/71.0";
	private static final String GOOGLEBOT = "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";

	/**
	 * Every line has the same day and a size of 1000. The referer and user agent are put in quotes
	 * as given, so "-" stands for none.
	 */
	private static String line(String ip, String time, String url, int code, String referer, String ua) {
		return ip + " - - [10/Dec/2019:" + time + " +0100] \"GET " + url + " HTTP/1.1\" " + code + " 1000 \"" + referer + "\" \"" + ua + "\"\n";
	}

	@Test
	public void countsHitsPagesVisitsVisitorTypesAndCountries() throws IOException {
		String log =
			line("66.249.66.1", "03:12:45", "/robots.txt", 200, "-", GOOGLEBOT) +
			line("66.249.66.1", "03:12:47", "/", 200, "-", GOOGLEBOT) +
			line("85.1.23.45", "09:14:02", "/", 200, "http://www.google.ch/search?q=red+shoes", FIREFOX) +
			line("85.1.23.45", "09:14:03", "/css/style.css", 200, "http://www.shop.test/", FIREFOX) +
			line("85.1.23.45", "09:15:10", "/products.html", 200, "http://www.shop.test/", FIREFOX) +
			line("85.1.23.45", "09:15:30", "/old.html", 404, "http://www.shop.test/products.html", FIREFOX) +
			// a line cut short, as when the server stops while writing it
			"85.1.23.45 - - [10/Dec/2019:09:15:40 +01\n" +
			// more than the 30 minutes visit timeout later: a second visit
			line("85.1.23.45", "11:02:00", "/cart.html", 200, "-", FIREFOX) +
			line("81.2.69.142", "11:05:00", "/", 200, "-", FIREFOX);
		Host host = LogHosts.hostWithLog(tmp.newFolder("www.shop.test"), log);

		HTTPStatisticsBuilder builder = (HTTPStatisticsBuilder) host.getStatisticsBuilder();
		// Processing fills builder.stats, which is read directly below.
		builder.processLogFiles(host);

		HTTPStatistics stats = builder.stats;
		// every line read is a record, the 404 and the cut line included
		assertEquals(9, stats.nbr_log_entries);
		// Only the two visitor types seen in the log get a bag.
		assertEquals(new HashSet(Arrays.asList("human", "non-human")), stats.statistic_bags.keySet());
		// the robot: 2 hits, both pages (robots.txt counts as one), in one visit from the US
		StatisticBag robots = (StatisticBag) stats.statistic_bags.get("non-human");
		assertCounts(robots.getTotal(robots.histo_hosts), 2, 2, 1);
		// The robot's requests all come from one country.
		assertEquals(1, robots.histo_country.size());
		assertCounts((RecognizedCountry) robots.histo_country.get("us"), 2, 2, 1);
		// the humans: the 404 and the cut line are no hits; the Swiss visitor came back
		// after the visit timeout, so has 2 visits
		StatisticBag humans = (StatisticBag) stats.statistic_bags.get("human");
		// Of the five human hits, the stylesheet is not a page, so there are 4 pages (the two
		// front pages, products and cart). Visits are 2 from the returning host plus 1 from the
		// other host, 3 in all.
		assertCounts(humans.getTotal(humans.histo_hosts), 5, 4, 3);
		assertEquals(2, humans.histo_country.size());
		// Swiss share: front page, stylesheet, products and cart are 4 hits, 3 pages and 2 visits.
		// The single request from the other host gives 1, 1, 1.
		assertCounts((RecognizedCountry) humans.histo_country.get("ch"), 4, 3, 2);
		assertCounts((RecognizedCountry) humans.histo_country.get("gb"), 1, 1, 1);
		// Only the URL that answered 404 with a referer ends up among the bad referer links.
		assertEquals(Arrays.asList("/old.html"), new Vector(stats.ht_bad_referer_links.keySet()));
	}

	@Test
	public void hiddenVisitFiltersHideTheirVisitorsEverywhere() throws IOException {
		String log =
			// enters by the secret URL: the whole visit is hidden
			line("81.2.69.142", "09:00:00", "/hide_me.html", 200, "-", FIREFOX) +
			line("81.2.69.142", "09:02:00", "/products.html", 200, "-", FIREFOX) +
			// inside the range as an address, not as a string
			line("192.168.1.20", "09:05:00", "/", 200, "-", FIREFOX) +
			line("85.1.23.45", "09:10:00", "/", 200, "-", FIREFOX) +
			line("85.1.23.45", "09:11:00", "/products.html", 200, "-", FIREFOX);
		Host host = LogHosts.hostWithLog(tmp.newFolder("www.shop.test"), log);
		// A visit that enters by this URL is hidden as a whole, including its later request for
		// products.
		SecretURLHiddenVisitFilter secret = new SecretURLHiddenVisitFilter();
		secret.setURL("/hide_me.html");
		host.addHiddenVisitFilter(secret);
		// The visitor's last byte, 20, lies between 9 and 100 as a number. As strings, "20" sorts
		// before "9" and would fall outside the range.
		IPRangeHiddenVisitFilter range = new IPRangeHiddenVisitFilter();
		range.setIPStart("192.168.1.9");
		range.setIPStop("192.168.1.100");
		host.addHiddenVisitFilter(range);

		HTTPStatisticsBuilder builder = (HTTPStatisticsBuilder) host.getStatisticsBuilder();
		builder.processLogFiles(host);

		// Every request that is not hidden is human, so only one bag exists.
		assertEquals(new HashSet(Arrays.asList("human")), builder.stats.statistic_bags.keySet());
		StatisticBag humans = (StatisticBag) builder.stats.statistic_bags.get("human");
		assertEquals(1, humans.histo_hosts.size());
		// Only the remaining host is left, with its two pages in one visit.
		assertCounts(humans.getTotal(humans.histo_hosts), 2, 2, 1);
	}

	@Test
	public void downloadSpeedReportsWithoutAValueSkipNoLaterEntry() throws IOException {
		String log =
			line("85.1.23.45", "09:14:02", "/", 200, "-", FIREFOX) +
			line("85.1.23.45", "09:14:03", "/js/report_download_speed.js", 200, "http://www.shop.test/", FIREFOX) +
			line("85.1.23.45", "09:14:04", "/js/report_download_speed.js?mean=fast", 200, "http://www.shop.test/", FIREFOX) +
			line("85.1.23.45", "09:14:05", "/js/report_download_speed.js?min=&mean=2.5", 200, "http://www.shop.test/", FIREFOX) +
			line("85.1.23.45", "09:15:10", "/products.html", 200, "http://www.shop.test/", FIREFOX) +
			line("85.1.23.45", "10:30:00", "/", 200, "-", FIREFOX);
		Host host = LogHosts.hostWithLog(tmp.newFolder("www.shop.test"), log);

		HTTPStatisticsBuilder builder = (HTTPStatisticsBuilder) host.getStatisticsBuilder();
		builder.processLogFiles(host);

		StatisticBag humans = (StatisticBag) builder.stats.statistic_bags.get("human");
		// Six hits. The three script requests are hits but not pages, leaving 3 pages. The last
		// request comes 75 minutes after the one before, over the visit timeout, so there are 2
		// visits.
		assertCounts(humans.getTotal(humans.histo_hosts), 6, 3, 2);
		// the value after an empty one is still read
		assertEquals(2.5f, ((Visit) humans.closed_visits.get(0)).download_speed, 0f);
	}

	@Test
	public void dailyActivityOfMimeTypesCountsPagesAndVisitsOnce() throws IOException {
		String log =
			line("85.1.23.45", "09:14:02", "/", 200, "-", FIREFOX) +
			line("85.1.23.45", "09:14:03", "/logo.png", 200, "http://www.shop.test/", FIREFOX) +
			line("85.1.23.45", "09:14:04", "/shoes.png", 200, "http://www.shop.test/", FIREFOX) +
			line("85.1.23.45", "09:15:10", "/products.html", 200, "http://www.shop.test/", FIREFOX);
		Host host = LogHosts.hostWithLog(tmp.newFolder("www.shop.test"), log);

		HTTPStatisticsBuilder builder = (HTTPStatisticsBuilder) host.getStatisticsBuilder();
		builder.processLogFiles(host);

		StatisticBag humans = (StatisticBag) builder.stats.statistic_bags.get("human");
		// Two MIME types: the HTML pages and the PNG images.
		assertEquals(2, humans.histo_mime_type.size());
		for (Iterator i = humans.histo_mime_type.values().iterator(); i.hasNext();) {
			RecognizedMimeType mime = (RecognizedMimeType) i.next();
			// A range from the first day to itself holds one element.
			StatisticElement[] days = mime.getDailyActivityStorage().getRange(HTTPStatistics.first_day, HTTPStatistics.first_day);
			// the visit enters by its first page, an HTML page; the images are no pages
			if (mime.getMimeType().extension.equals("html"))
				assertCounts((HTTPStatisticElement) days[0], 2, 2, 1);
			else
				assertCounts((HTTPStatisticElement) days[0], 2, 0, 0);
		}
	}

	/**
	 * Compares hits, pages and visits of one element, in that order.
	 */
	private static void assertCounts(HTTPStatisticElement el, long hits, long pages, long visits) {
		assertEquals(hits, el.nbr_hits);
		assertEquals(pages, el.nbr_pages);
		assertEquals(visits, el.nbr_visits);
	}
}
