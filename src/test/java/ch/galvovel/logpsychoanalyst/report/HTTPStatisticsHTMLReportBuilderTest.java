/*
 * Builds a report from a small access log and checks the files it writes, the figures on its pages
 * and the links between them. Each test passes log lines made by line() to buildReport, which
 * processes them in a fresh host folder and then runs the first report builder offered for that
 * host's statistics class. The tests then read the pages back with read() and check the charts
 * with isPNG(). One test changes the default time zone and restores it afterwards, because the log
 * times are read in that zone.
 */
package ch.galvovel.logpsychoanalyst.report;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.LogHosts;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.geography.MaxMindGeoIPFree;

/**
 * buildReport on the statistics of a small processed log, as Echo joins them: the report goes
 * into the host's folder, with the assets of data/report.zip.
 */
public class HTTPStatisticsHTMLReportBuilderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUpClass() throws Exception {
		// Registers the geography provider once for the whole class, because the country figures
		// and the country details page need addresses resolved to countries.
		IPGeographyUtil.registerProvider(new MaxMindGeoIPFree(new File("data/maxmind_geoip_free")));
		// Loads and initializes the builder class before any test runs, so its static
		// initialization has happened by the time buildReport asks ReportBuilderFactory for the
		// available builders.
		Class.forName("ch.galvovel.logpsychoanalyst.report.HTTPStatisticsHTMLReportBuilder");
	}

	private static final String FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:71.0) Gecko/20100101 Firefox/71.0";
	private static final String GOOGLEBOT = "Mozilla/5.0 (compatible; Googlebot/2.1; +http://www.google.com/bot.html)";
	private static final String UNKNOWN = "ZorroFetch/3.1 (custom crawler)";

	/**
	 * Formats one combined-log line for December 2019 at +0100 with status 200 and 1000 bytes. The
	 * referer and user-agent are quoted, and the line ends in a newline so the lines can simply be
	 * concatenated.
	 */
	private static String line(String ip, String day, String time, String url, String referer, String ua) {
		return ip + " - - [" + day + "/Dec/2019:" + time + " +0100] \"GET " + url + " HTTP/1.1\" 200 1000 \"" + referer + "\" \"" + ua + "\"\n";
	}

	/** Processes the log in a host folder and builds its report as Echo does; returns the report folder. */
	private File buildReport(String log) throws Exception {
		// The folder is named after the host, and the report is written inside it. TemporaryFolder
		// gives each test a new root, but a second call in the same test would fail because the
		// folder already exists.
		File dir = tmp.newFolder("www.shop.test");
		Host h = LogHosts.hostWithLog(dir, log);
		h.getStatisticsBuilder().processLogFiles(h);
		// Takes the first builder class available for the host's statistics class and creates it
		// by reflection. It must get the statistics builder before buildReport is called, since it
		// is handed only the statistics.
		ReportBuilder rb = (ReportBuilder) ((Class) ReportBuilderFactory.getAvailableReportBuilders(h.getStatisticsClass()).firstElement()).newInstance();
		rb.setStatisticsBuilder(h.getStatisticsBuilder());
		rb.buildReport(h.getStatisticsBuilder().getStatistics());
		return new File(dir, "report");
	}

	@Test
	public void writesPagesWithTheLogsFiguresChartsAndLinkedPages() throws Exception {
		File report = buildReport(
			line("66.249.66.1", "10", "03:12:45", "/robots.txt", "-", GOOGLEBOT) +
			line("66.249.66.1", "10", "03:12:47", "/", "-", GOOGLEBOT) +
			line("85.1.23.45", "10", "09:14:02", "/", "http://www.shoe-blog.test/best-shops.html", FIREFOX) +
			line("85.1.23.45", "10", "09:14:03", "/css/style.css", "http://www.shop.test/", FIREFOX) +
			line("85.1.23.45", "10", "09:15:10", "/products.html", "http://www.shop.test/", FIREFOX) +
			line("10.1.2.3", "11", "11:00:00", "/", "-", UNKNOWN) +
			line("10.1.2.3", "11", "11:00:05", "/about.html", "-", UNKNOWN) +
			line("81.2.69.142", "11", "15:20:31", "/", "-", FIREFOX));

		assertTrue(new File(report, "look_and_feel.css").exists()); // assets from data/report.zip
		assertTrue(read(new File(report, "index.html")).contains("<a href=index.human.html>"));
		// humans: Firefox from CH (3 hits) and GB (1), the unknown agent counted as human (2, CH)
		String human = read(new File(report, "index.human.html"));
		assertTrue(human.contains("Total: 2 country ( 3 visits, 5 pages, 6 hits"));
		assertTrue(human.contains("Gecko (Mozilla)"));
		// The crawler's two requests, robots.txt and the root, make one visit with 2 pages and 2
		// hits.
		assertTrue(read(new File(report, "index.non-human.html")).contains("Total: 1 country ( 1 visits, 2 pages, 2 hits"));
		assertTrue(read(new File(report, "index.server.html")).contains("server_activity_days.png"));
		String[] charts = {"human.activity_year.png", "human.activity_hours.png", "non-human.activity_year.png", "server_activity_hours.png"};
		for (int i = 0; i < charts.length; i++)
			assertTrue(charts[i], isPNG(new File(report, charts[i])));

		// the pages the jobs rest on: referers, a details page, the unknown user-agents
		assertTrue(read(new File(report, "human.referers.html")).contains("http://www.shoe-blog.test/best-shops.html"));
		String countries = read(new File(report, "human.country_details.html"));
		assertTrue(countries.contains("United Kingdom") && countries.contains("Switzerland"));
		String unknown = read(new File(report, "ua_unknown.html"));
		// Finds the link to the unknown agent's own page. The agent string is quoted so its
		// parentheses and dots match literally, and group 1 is the relative path under unknown_ua.
		Matcher m = Pattern.compile("<a href=(unknown_ua/[^>]+)>" + Pattern.quote(UNKNOWN)).matcher(unknown);
		assertTrue(m.find());
		assertTrue(read(new File(report, m.group(1))).contains("/about.html"));

		// every page, image or script the pages link exists (per-value images as country flags may be absent)
		File[] dirs = {report, new File(report, "ua"), new File(report, "unknown_ua")};
		for (int d = 0; d < dirs.length; d++) {
			File[] pages = dirs[d].listFiles();
			for (int i = 0; i < pages.length; i++) {
				if (!pages[i].getName().endsWith(".html"))
					continue;
				// Captures relative targets of src or href, quoted or not, that end in one of the
				// listed extensions. A quote, space, '>', '#' or '?' must follow, so query strings
				// and anchors are cut off before the file check.
				Matcher link = Pattern.compile("(?:src|href)=\"?([^\" >#?]+\\.(?:html|png|gif|css|js))[\" >#?]").matcher(read(pages[i]));
				while (link.find())
					// country flags may be absent; "/..." is the advisor's example code for the user's own site
					if (link.group(1).indexOf("country_flag") < 0 && !link.group(1).startsWith("http") && !link.group(1).startsWith("/"))
						assertTrue(pages[i] + ": " + link.group(1), new File(dirs[d], link.group(1)).exists());
			}
		}
	}

	@Test
	public void singleDayLogGetsItsDailyCharts() throws Exception {
		File report = buildReport(
			line("85.1.23.45", "12", "09:14:02", "/", "-", FIREFOX) +
			line("81.2.69.142", "12", "11:00:05", "/", "-", FIREFOX));
		// One day with two visits gives an average of 2.0.
		assertTrue(read(new File(report, "index.html")).contains("Average: 2.0 visits/day"));
		assertTrue(isPNG(new File(report, "human.activity_year.png")));
		assertTrue(isPNG(new File(report, "human.visit_duration_per_day.png")));
	}

	@Test
	public void requestedURLsWithMarkupAreShownAsText() throws Exception {
		String url = "/find.html?q=<b>shoes</b>";
		File report = buildReport(
			line("85.1.23.45", "10", "09:14:02", url, "-", FIREFOX) +
			line("10.1.2.3", "10", "11:00:00", url, "-", UNKNOWN));
		String shown = "/find.html?q=&lt;b&gt;shoes&lt;/b&gt;";
		// the hosts' visit details, the user-agent pages and the unknown user-agent page
		List pages = new ArrayList();
		pages.add(new File(report, "human.hosts_details.html"));
		pages.addAll(Arrays.asList(new File(report, "ua").listFiles()));
		pages.addAll(Arrays.asList(new File(report, "unknown_ua").listFiles()));
		int nbr_pages = 0;
		for (int i = 0; i < pages.size(); i++) {
			File f = (File) pages.get(i);
			if (f.getName().endsWith(".html")) {
				String page = read(f);
				assertTrue(f.getName(), page.contains(shown) && page.indexOf("<b>shoes") < 0);
				nbr_pages++;
			}
		}
		// There must be exactly four HTML pages across the three places. Without this count, a
		// page that is never written would pass unnoticed, since the loop only checks the files
		// that exist.
		assertEquals(4, nbr_pages);
	}

	@Test
	public void lastDayOfTheLogIsChartedInTheLocalTimeZone() throws Exception {
		TimeZone tz = TimeZone.getDefault();
		// The default zone is changed for the whole JVM, so the finally block must restore it or
		// later tests would read their times in New York time.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			// times are read in the default zone; from 10 Dec 20:00 to 12 Dec 09:00 in New York is
			// one day in UTC: 1 visit the first day, 2 the last
			File report = buildReport(
				line("85.1.23.45", "10", "20:00:00", "/", "-", FIREFOX) +
				line("81.2.69.142", "12", "09:00:00", "/", "-", FIREFOX) +
				line("66.249.66.1", "12", "09:05:00", "/", "-", FIREFOX));
			// Three visits over two days give 1.5.
			assertTrue(read(new File(report, "index.html")).contains("Average: 1.5 visits/day"));
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	private static String read(File f) throws IOException {
		FileInputStream in = new FileInputStream(f);
		byte[] b = new byte[(int) f.length()];
		int n = 0;
		// A single read may return fewer bytes than asked for, so the loop keeps reading until the
		// buffer sized from the file length is full.
		while (n < b.length)
			n += in.read(b, n, b.length - n);
		in.close();
		// ISO-8859-1 turns each byte into exactly one char, so binary files such as PNGs can be
		// compared as text.
		return new String(b, "ISO-8859-1");
	}

	private static boolean isPNG(File f) throws IOException {
		// Checks for the PNG signature, whose first byte is 0x89.
		return f.exists() && read(f).startsWith("\u0089PNG");
	}
}
