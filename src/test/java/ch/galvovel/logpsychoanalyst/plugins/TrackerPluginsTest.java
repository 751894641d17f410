/*
 * Feeds single access-log lines to the tracker plugins' processRecord and checks what ends up in a
 * shared Visit and in the builder's statistics. Before each test, setUp makes a fresh builder
 * holding a StatisticBag named human and an empty Visit. The line helper builds and parses one
 * request and fails at once if the parse is corrupted. Tracker queries carry screen size,
 * languages, plugin flags and visitor or visit ids, and assertPlugin reads a plugin flag back by
 * the HTML snippet the Visit keys it with. Some tests replace visit partway through, so a later
 * screen size cannot be left over from an earlier tracker.
 */
package ch.galvovel.logpsychoanalyst.plugins;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import ch.galvovel.logpsychoanalyst.DailyActivityStorage;
import ch.galvovel.logpsychoanalyst.DefaultPage;
import ch.galvovel.logpsychoanalyst.FileDataSource;
import ch.galvovel.logpsychoanalyst.HTTPStatisticElement;
import ch.galvovel.logpsychoanalyst.RestorangStatus;
import ch.galvovel.logpsychoanalyst.StatisticBag;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsBuilder;

/**
 * The trackers' processRecord on lines of the example host's access.log.
 */
public class TrackerPluginsTest {

	/**
	 * Same user agent on every line, so only URL, referer and time differ between records.
	 */
	private static final String FF = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:71.0) Gecko/20100101 Firefox/71.0";
	/**
	 * Referers start with this site prefix; the trackers keep only the path after it, e.g.
	 * /products/blue-boots.html.
	 */
	private static final String SHOP = "http://www.example-shop.test";

	private HTTPStatisticsBuilder builder;
	private Visit visit;

	@Before
	public void setUp() {
		builder = new HTTPStatisticsBuilder();
		// The bag must exist before any record, because the print assertion reads
		// statistic_bag.url_group_manager.
		builder.stats.statistic_bag = new StatisticBag("human", 60);
		// No host and start time 0; the tests look only at what the trackers write into it.
		visit = new Visit(null, 0);
	}

	/**
	 * Builds a combined-format request line with a fixed day and zone, status 200 and size 2410,
	 * and parses it with ApacheCombined3; a referer of "-" means none.
	 */
	private static LogFormat line(String ip, String time, String url, String referer, String ua) {
		FileDataSource ds = new FileDataSource();
		// With index.html as default page, a referer ending in /products/index.html is stored as
		// the folder /products/.
		ds.addDefaultPage(new DefaultPage("index.html"));
		LogFormat lf = new ApacheCombined3();
		lf.setDataSource(ds);
		lf.parse(ip + " - - [12/Dec/2019:" + time + " +0100] \"GET " + url + " HTTP/1.1\" 200 2410 \"" + referer + "\" \"" + ua + "\"");
		// A corrupted parse would make every later assertion meaningless, so the helper stops
		// here.
		assertFalse(lf.isCorrupted());
		return lf;
	}

	private void assertPlugin(String name, int installed) {
		// Plugins are looked up by the report's image snippet, so name holds the icon path and
		// label after images/; installed is 1 when recorded as present, 0 when recorded as absent.
		assertEquals(name, installed, visit.isPluginInstalled("<img src=images/" + name));
	}

	@Test
	public void lpaTrackerReadsTheBrowserAndRecordsTrackedAndPrintedPages() {
		LogPsychoAnalystTracker tracker = new LogPsychoAnalystTracker();
		// The lang value separates tags with ' instead of a comma; the test expects de-ch and de
		// both at weight 1.0 and en at 0.5, svg=y as 1, and java=false and jws=n as 0.
		tracker.processRecord(line("62.2.17.60", "18:40:06", "/js/logpsychoanalyst_tracker.js?uid=lpa62217601&javascript=yes"
				+ "&lang=de-ch'de;q=1.0,en;q=0.5&screen=1920x1080&jws=n&svg=y&pdf=y&java=false&shk=n&fla=y&rp=n&wma=n&mov=y"
				+ "&sid=lpas18400601", SHOP + "/products/blue-boots.html", FF), visit, builder.stats);
		assertEquals(new Dimension(1920, 1080), visit.getScreenSize());
		assertEquals(Float.valueOf(1.0F), visit.ht_languages.get("de"));
		assertEquals(Float.valueOf(1.0F), visit.ht_languages.get("de-ch"));
		assertEquals(Float.valueOf(0.5F), visit.ht_languages.get("en"));
		assertPlugin("mimetypes/script.png> Javascript", 1);
		assertPlugin("useragent_icon/svg.png> SVG", 1);
		assertPlugin("useragent_icon/java.png> Java", 0);
		assertPlugin("useragent_icon/java.png> Java Web Start", 0);
		// uid becomes the visitor id and sid the visit id.
		assertEquals("lpa62217601", visit.getVisitorID());
		assertEquals("lpas18400601", visit.getVisitID());
		// the referer of the script is the page carrying the tracker; index.html is the folder
		tracker.processRecord(line("62.2.17.60", "18:42:11", "/js/logpsychoanalyst_tracker.js?javascript=yes",
				SHOP + "/products/index.html", FF), visit, builder.stats);
		// Pages are kept in the order their script requests arrived: blue-boots from the first
		// request, then /products/ from the second.
		assertEquals(Arrays.asList("/products/blue-boots.html", "/products/"), tracker.getValue("pages_with_tracker"));

		// the print tracker counts a print of its referer page
		tracker.processRecord(line("62.2.17.60", "18:41:30", "/lpa/logpsychoanalyst_print_tracker.png",
				SHOP + "/products/blue-boots.html", FF), visit, builder.stats);
		// getRecognizedURL2 finds the page record by its path; one print request gives nbr_prints
		// 1.
		assertEquals(1, builder.stats.statistic_bag.url_group_manager.getRecognizedURL2("/products/blue-boots.html").nbr_prints);
		// The print pixel request is not expected to count as a hit.
		assertFalse(tracker.isAHit(line("62.2.17.60", "18:41:30", "/lpa/logpsychoanalyst_print_tracker.png", "-", FF)));
	}

	@Test
	public void awstatsAndPhpMyVisitesTrackersReadScreenAndPlugins() {
		// java=true gives Java 1, shk=n gives Shockwave 0, wma=y gives WMAPlayer 1; win and cdi
		// are not checked.
		new AWStatsMiscTracker().processRecord(line("213.55.1.70", "19:05:13", "/js/awstats_misc_tracker.js?screen=1366x768"
				+ "&win=1349x657&cdi=24&java=true&shk=n&svg=y&fla=y&rp=n&mov=n&wma=y&pdf=y&uid=awsuid1576174000"
				+ "&sid=awssid1576174000", SHOP + "/products.html", FF), visit, builder.stats);
		assertEquals(new Dimension(1366, 768), visit.getScreenSize());
		assertPlugin("useragent_icon/java.png> Java", 1);
		assertPlugin("useragent_icon/shockwave.png> Shockwave", 0);
		assertPlugin("useragent_icon/wmp.png> WMAPlayer", 1);
		assertEquals("awsuid1576174000", visit.getVisitorID());

		PHPMyVisitesTracker phpmyvisites = new PHPMyVisitesTracker();
		// The page URL is percent-encoded inside url=, and res=1440x900 is the value read as
		// screen size.
		LogFormat lf = line("178.197.1.80", "19:30:03", "/phpmyvisites/phpmyvisites.php?url=http%3A%2F%2Fwww.example-shop.test"
				+ "%2Fabout.html&id=1&res=1440x900&col=24&h=19&m=30&s=3&flash=1&java=0&pdf=1&ref=", SHOP + "/about.html", FF);
		// its script requests count as hits, not pages
		assertTrue(phpmyvisites.isAHit(lf));
		phpmyvisites.processRecord(lf, visit, builder.stats);
		assertEquals(new Dimension(1440, 900), visit.getScreenSize());
		// A plain page of the site is not a tracker request, so it is not a hit either.
		assertFalse(phpmyvisites.isAHit(line("178.197.1.80", "19:30:02", "/about.html", "-", FF)));
	}

	@Test
	public void trackerQueriesWithAnEmptyValueOrAParameterWithoutValue() {
		// The empty pdf= must not stop the later java=true from being read.
		new AWStatsMiscTracker().processRecord(line("77.56.1.10", "23:59:10", "/js/awstats_misc_tracker.js?screen=1280x1024&pdf=&java=true",
				SHOP + "/contact.html", FF), visit, builder.stats);
		assertEquals(new Dimension(1280, 1024), visit.getScreenSize());
		assertPlugin("useragent_icon/java.png> Java", 1);
		visit = new Visit(null, 0);
		// nojs has no '=' at all; the screen value after it is still expected.
		new LogPsychoAnalystTracker().processRecord(line("77.56.1.11", "23:59:11", "/js/logpsychoanalyst_tracker.js?uid=u7756111&nojs"
				+ "&screen=1024x768", SHOP + "/contact.html", FF), visit, builder.stats);
		assertEquals(new Dimension(1024, 768), visit.getScreenSize());
		// the resolution first in the query, and a flag without value
		visit = new Visit(null, 0);
		new PHPMyVisitesTracker().processRecord(line("77.56.1.12", "23:59:12", "/phpmyvisites/phpmyvisites.php?res=1440x900&flash",
				SHOP + "/contact.html", FF), visit, builder.stats);
		assertEquals(new Dimension(1440, 900), visit.getScreenSize());
		RestorangTracker restorang = new RestorangTracker();
		// debug has no value and sits between rn and nv; nv=1520 must still reach that day's
		// status.
		restorang.processRecord(line("194.230.2.90", "20:00:41", "/resto-rang.js?rn=village-inn&debug&nv=1520", "-", FF), visit, builder.stats);
		// ht_stats maps a restaurant name to a DailyActivityStorage; getRange with equal start and
		// end returns that day's element at index 0.
		assertEquals(1520, ((RestorangStatus) ((DailyActivityStorage) restorang.ht_stats.get("village-inn"))
				.getRange(1576180000000L, 1576180000000L)[0]).nbr_views);
	}

	@Test
	public void googleRefererLanguageAndRankingAndAdSenseReferer() {
		GoogleReferer google = new GoogleReferer();
		// lr comes before hl; a "restaurant" search is ranked by its result offset
		google.processRecord(line("93.41.7.120", "20:52:40", "/", "http://www.google.it/search?lr=lang_it&hl=en"
				+ "&q=restaurant+village+inn+zurigo&start=20", FF), visit, builder.stats);
		// no result offset: not ranked
		google.processRecord(line("77.56.1.16", "20:53:10", "/", "http://www.google.ch/search?q=restaurant+zurich&start=", FF), visit, builder.stats);
		google.processRecord(line("90.80.4.110", "20:45:18", "/products/red-shoes.html",
				"http://www.google.fr/search?hl=fr&q=chaussures+rouges&start=0", FF), visit, builder.stats);
		// Expected languages are only fr and it: in the first search lr=lang_it wins over hl=en,
		// and the second search has neither.
		assertEquals(new HashSet(Arrays.asList("fr", "it")), visit.ht_languages.keySet());
		// Only the first search is ranked, since the second has an empty start and the third is
		// not a restaurant search, so nbr_visits is 1 and size carries the offset 20.
		HTTPStatisticElement day = (HTTPStatisticElement) google.keyphrase_ranking.total_rank_per_day
				.getRange(1576180000000L, 1576180000000L)[0];
		assertEquals(1, day.nbr_visits);
		assertEquals(20, day.size);

		visit = new Visit(null, 0);
		// The ad request's u_w and u_h give width 1920 and height 1080, even though u_h comes
		// first, and u_java=true gives Java 1.
		new GoogleAdwordsTracker().processRecord(line("83.77.3.100", "20:20:33", "/products/red-shoes.html",
				"http://pagead2.googlesyndication.com/pagead/ads?client=ca-pub-4567890123456789&format=728x90_as"
				+ "&output=html&u_h=1080&u_w=1920&u_java=true&u_tz=60", FF), visit, builder.stats);
		assertEquals(new Dimension(1920, 1080), visit.getScreenSize());
		assertPlugin("useragent_icon/java.png> Java", 1);
		// Javascript is expected as installed although the query has no flag for it.
		assertPlugin("mimetypes/script.png> Javascript", 1);
	}

	@Test
	public void restorangTrackerKeepsTheLastStatusOfEachRestaurantPerDay() {
		RestorangTracker restorang = new RestorangTracker();
		restorang.processRecord(line("194.230.2.90", "20:00:41", "/resto-rang.js?rn=village-inn&nv=1520&na=34&nc=12"
				+ "&ag=4.5&ak=4.7&ac=4.2", "-", FF), visit, builder.stats);
		restorang.processRecord(line("194.230.2.90", "20:01:15", "/resto-rang.js?rn=cafe-du-lac&nv=-&na=9&nc=3"
				+ "&ag=3.8&ak=3.5&ac=4.4", "-", FF), visit, builder.stats);
		restorang.processRecord(line("194.230.2.90", "20:09:50", "/resto-rang.js?rn=village-inn&nv=1587&na=35&nc=13"
				+ "&ag=4.5&ak=4.8&ac=4.2", "-", FF), visit, builder.stats);
		// a count that is not a number: this status is not counted
		restorang.processRecord(line("194.230.2.90", "20:12:05", "/resto-rang.js?rn=village-inn&nv=1600&na=-&nc=13"
				+ "&ag=4.5&ak=4.8&ac=4.2", "-", FF), visit, builder.stats);
		// used is expected to be true once any status has been recorded.
		assertTrue(restorang.used);
		long day = 1576180000000L;
		// The stored status comes from the last valid record at 20:09:50; the 20:12:05 record with
		// na=- is dropped as a whole, so nv stays 1587 and not 1600.
		RestorangStatus inn = (RestorangStatus) ((DailyActivityStorage) restorang.ht_stats.get("village-inn")).getRange(day, day)[0];
		assertEquals(1587, inn.nbr_views);
		assertEquals(35, inn.nbr_app);
		assertEquals(13, inn.nbr_comments);
		// ak feeds app_cuisine: 4.7 at first, then 4.8 from the later status.
		assertEquals(4.8, inn.app_cuisine, 0.0);
		RestorangStatus cafe = (RestorangStatus) ((DailyActivityStorage) restorang.ht_stats.get("cafe-du-lac")).getRange(day, day)[0];
		assertEquals(0, cafe.nbr_views); // "-": no views
		// ac feeds app_contexte.
		assertEquals(4.4, cafe.app_contexte, 0.0);
		// Two distinct rn values give one storage each; the repeated village-inn records share
		// one.
		assertEquals(2, restorang.ht_stats.size());
	}
}
