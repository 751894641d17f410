/*
 * Runs the whole pipeline on a copied example host: read its config, process the logs, then build
 * the report with the first report builder for the host's statistics class. The tests then check
 * the written files for the plugin sections and the advisor's advice. runExampleHost registers the
 * geography provider and loads the plugin classes from the build output so PluginManager knows
 * them. It then starts WebStub, points the copied config.xml at it, and caches forum user 4 before
 * deleting that user on WebStub. Most tests read that one shared report, while two run again on
 * fresh copies: one with a whitelisted host, one with an unreachable proxy port that is restored
 * afterwards.
 */
package ch.galvovel.logpsychoanalyst.plugins.report;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.ConfigParser;
import ch.galvovel.logpsychoanalyst.Echo;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.geography.MaxMindGeoIPFree;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbUtils;
import ch.galvovel.logpsychoanalyst.plugins.visit.WebStub;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsBuilder;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsHTMLReportBuilder;
import ch.galvovel.logpsychoanalyst.report.ReportBuilder;
import ch.galvovel.logpsychoanalyst.report.ReportBuilderFactory;

/**
 * ProcessHost's run (processing, then the report, as Echo does) of a copy of the example host
 * www.example-shop.test with the forum and web stand-in: the report plugins' sections and the
 * advisor's advice.
 */
public class PluginReportsTest {

	/**
	 * Lives for the whole class and holds WebStub's files and every host copy.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests; set once in runExampleHost.
	 */
	private static WebStub stub;
	private static File report;
	private static String index;

	@BeforeClass
	public static void runExampleHost() throws Exception {
		IPGeographyUtil.registerProvider(new MaxMindGeoIPFree(new File("data/maxmind_geoip_free")));
		// Finds the classes folder or jar holding Echo, so loadPackageClassFiles can load each
		// listed package from it.
		File classes = new File(Echo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String[] packages = {"logformat", "report", "plugins", "plugins.report", "plugins.visit", "plugins.advisor"};
		for (int i = 0; i < packages.length; i++) {
			Echo.loadPackageClassFiles(classes, "ch.galvovel.logpsychoanalyst." + packages[i]);
		}
		stub = new WebStub(tmp.getRoot());
		File hosts = copyExampleHost();
		// an earlier run saw "cheap pills" (user 4) registered; the administrator deleted it since
		File host_dir = new File(hosts, "www.example-shop.test");
		// Logs in with the host's own PhpBbLpaDetector settings, fetches user 4 while it still
		// exists and saves the user cache in host_dir; after deleteUser the run can still report
		// that user's e-mail domain from the cache.
		PhpBbUtils.init(hostSettings(hosts), host_dir);
		PhpBbUtils.getUser("4", null);
		PhpBbUtils.writePhpBbExistingUsersCache();
		stub.deleteUser(PhpBbUtils.sid, "4");

		// The report is built only after the cache is written and the user is deleted on WebStub.
		report = run(hosts);
		index = read(report, "index.human.html");
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/**
	 * Copies config.xml and all log files into a new temp folder and returns the parent, because
	 * ConfigParser scans a folder of host folders. ISO-8859-1 maps every byte to one char, so the
	 * config bytes survive the round trip while the fixed forum URL is swapped for WebStub's
	 * forum_url.
	 */
	private static File copyExampleHost() throws Exception {
		File hosts = tmp.newFolder();
		File dir = new File(hosts, "www.example-shop.test");
		new File(dir, "logs").mkdirs();
		File example = new File("hosts/www.example-shop.test");
		String config = new String(Files.readAllBytes(new File(example, "config.xml").toPath()), "ISO-8859-1");
		Files.write(new File(dir, "config.xml").toPath(), config.replace("http://127.0.0.1:8931/forum/", stub.forum_url).getBytes("ISO-8859-1"));
		File[] logs = new File(example, "logs").listFiles();
		for (int i = 0; i < logs.length; i++) {
			Files.copy(logs[i].toPath(), new File(dir, "logs/" + logs[i].getName()).toPath());
		}
		return hosts;
	}

	/**
	 * ConfigParser is built while hosts_dir points at the copy, then hosts_dir is set back; entry
	 * 0 of configs is taken as the host.
	 */
	private static Host readHost(File hosts) {
		File saved = ConfigParser.hosts_dir;
		ConfigParser.hosts_dir = hosts;
		new ConfigParser();
		ConfigParser.hosts_dir = saved;
		return (Host) ConfigParser.configs.get(0);
	}

	private static Vector hostSettings(File hosts) {
		// The same Property list that PhpBbUtils.init takes in PhpBbUtilsTest.settings.
		return readHost(hosts).getPluginProperties("ch.galvovel.logpsychoanalyst.plugins.visit.PhpBbLpaDetector").getProperty();
	}

	/** Runs the host as Echo does, with the plugins as a new program has them; returns the report folder. */
	private static File run(File hosts) throws Exception {
		// Each registry Vector is changed in place: every plugin is replaced by a new instance of
		// its class, so no counts carry over from an earlier run in the same JVM.
		Vector[] registries = {PluginManager.getPlugins(), PluginManager.getVisitPlugins(),
				PluginManager.getReportPlugins(), PluginManager.getAdvisorPlugins()};
		for (int r = 0; r < registries.length; r++) {
			for (int i = 0; i < registries[r].size(); i++) {
				registries[r].set(i, registries[r].get(i).getClass().newInstance());
			}
		}
		// Static and still set from runExampleHost's init; cleared so this run starts without it.
		PhpBbUtils.phpbb_url = null;
		Host h = readHost(hosts);
		h.getStatisticsBuilder().processLogFiles(h);
		// The report builder is created by reflection from the first class available for the
		// host's statistics class.
		ReportBuilder builder = (ReportBuilder) ((Class) ReportBuilderFactory
				.getAvailableReportBuilders(h.getStatisticsClass()).firstElement()).newInstance();
		builder.setStatisticsBuilder(h.getStatisticsBuilder());
		builder.buildReport(h.getStatisticsBuilder().getStatistics());
		return new File(h.getConfigDirectory(), "report");
	}

	private static String read(File dir, String file) throws Exception {
		return new String(Files.readAllBytes(new File(dir, file).toPath()), "ISO-8859-1");
	}

	private static void assertImage(String file) {
		// File.length returns 0 for a missing file too, so this checks both that the image exists
		// and that it is not empty.
		assertTrue(file, new File(report, file).length() > 0);
	}

	/** A row of the deleted-posts hosts table: host, user agent, date, deleted posts (+1 a user). */
	private static void assertHostRow(String html, String ip, int count) {
		assertTrue(ip, html.matches("(?s).*whois\\.sc/" + ip.replace(".", "\\.") + "\">[^<]*</a></td><td>[^<]*</td><td>[^<]*</td><td>" + count + "</td>.*"));
	}

	@Test
	public void restorangSectionPerRestaurantWithItsCharts() {
		assertTrue(index.contains("Resto-rang.ch (village-inn)"));
		assertTrue(index.contains("Resto-rang.ch (cafe-du-lac)"));
		assertImage("resto-rang.village-inn.nbr.png");
		assertImage("resto-rang.village-inn.app.png");
		assertImage("resto-rang.cafe-du-lac.app.png");
	}

	@Test
	public void phpBbSectionListsDeletedPostsHostsEmailDomainsAndRegisteredUsers() throws Exception {
		assertTrue(index.contains("PhpBB Forum statistics"));
		assertImage("pbpbb_deleted_users.png");
		// detected spammers: their deleted posts, plus one for the deleted user
		String hosts = read(report, "phpbb_ip_deleted_posts.html");
		assertHostRow(hosts, "91.200.12.5", 2);
		assertHostRow(hosts, "46.161.9.14", 3);
		assertHostRow(hosts, "5.188.10.20", 1);
		// The three rows add up to 2 + 3 + 1 = 6, so the other two hosts hold the remaining 2 of
		// the 8 deleted posts.
		assertTrue(hosts.contains("Total: 5 hosts, 8 deleted posts"));
		// the deleted user's e-mail domain, known from the earlier run
		assertTrue(read(report, "phpbb_email_domains.html").contains("spam-domain.example</a> &nbsp; <a href=\"javascript:phpbbBanEmail('*@spam-domain.example');\" title=\"Ban the user domain\">BD</a></td><td>1</td>"));
		// users still registered, with their spam-list marks
		String users = read(report, "phpbb_registered_users.html");
		assertTrue(users.contains("Total: 2 users, 2 posts"));
		assertTrue(users.matches("(?s).*>loans4u</a>.*75% \\(Register -> Activate -> Newtopic\\).*fsl_2\\.png.*SpamSuicide.*"));
		assertTrue(users.matches("(?s).*>watchshop</a>.*0% \\(Activate -> Newtopic\\).*fsl_1\\.png.*StopSpambots.*"));
		// and the spam-IP report service got the detected hosts
		String reports = new String(Files.readAllBytes(new File(tmp.getRoot(), "webstub_spam_reports.log").toPath()));
		assertTrue(reports.contains("\"ip_address\": \"46.161.9.14\", \"last_visit_date\": \"2019-12-12\", \"nbr_visits\": 3"));
	}

	@Test
	public void whitelistedHostIsLeftOutOfTheDeletedPostsSummary() throws Exception {
		File hosts = copyExampleHost();
		File config = new File(hosts, "www.example-shop.test/config.xml");
		// Replaces the empty whitelist value with one host in the copy only; the shared report is
		// untouched.
		Files.write(config.toPath(), read(config.getParentFile(), "config.xml").replace("name=\"ipWhiteList\" value=\"\"",
				"name=\"ipWhiteList\" value=\"46.161.9.14\"").getBytes("ISO-8859-1"));
		String summary = read(run(hosts), "index.human.html");
		assertFalse(summary.contains("whois.sc/46.161.9.14"));
		// fewer than ten hosts listed: none left for "Other"
		assertTrue(summary.contains("Other: 0 hosts, 0 deleted posts"));
	}

	@Test
	public void reportsWithoutTheirTrackerAreEmpty() {
		HTTPStatisticsHTMLReportBuilder builder = new HTTPStatisticsHTMLReportBuilder();
		// A builder whose plugin list is empty, so no tracker is present and RestorangReport is
		// expected to return an empty string.
		builder.stat_builder = new HTTPStatisticsBuilder();
		builder.stat_builder.plugins = new Vector();
		assertEquals("", new RestorangReport().getReport(builder, "human"));
		Vector visit_plugins = PluginManager.getVisitPlugins();
		// A copy is taken before clearing, because the registry Vector itself is shared with every
		// other test in the JVM; the finally block puts all plugins back even if the assertion
		// fails.
		Vector registered = new Vector(visit_plugins);
		visit_plugins.clear();
		try {
			assertEquals("", new PhpBbEmailCollectorReport().getReport(builder, "human"));
		} finally {
			visit_plugins.addAll(registered);
		}
	}

	@Test
	public void emailCollectorSectionListsTheCollectors() {
		assertTrue(index.contains("PhpBB Email collectors"));
		assertImage("pbpbb_email_col.png");
		assertTrue(index.contains("<tr><td>93.174.93.12</td>"));
		assertTrue(index.contains("<tr><td>93.174.93.13</td>"));
	}

	@Test
	public void advisorListsPagesWithoutAndWithTracker() throws Exception {
		String advices = read(report, "advices.html");
		assertTrue(advices.contains("Pages without tracker"));
		// Cells: page path, 4 and 80%, as the advisor writes them for this page.
		assertTrue(advices.contains("<tr><td>/products/red-shoes.html</td><td>4</td><td>80%</td></tr>"));
		// The tracked pages follow in this order inside one table.
		assertTrue(advices.contains("<tr><td>/products/blue-boots.html</td></tr><tr><td>/</td></tr>"));
	}

	@Test
	public void reportIsWrittenWhenTheSpamServicesCannotBeReached() throws Exception {
		// The port set here cannot be reached, so every HTTP call of this run fails; the finally
		// block restores WebStub's port for the other tests.
		System.setProperty("http.proxyPort", "9");
		try {
			File dir = run(copyExampleHost());
			String users = read(dir, "phpbb_registered_users.html");
			assertTrue(users.contains(">loans4u</a>"));
			// Without an answer from the spam lists, a user is still listed but gets no fsl_ mark.
			assertFalse(users.contains("fsl_"));
			// the sections after the phpBB one are written too
			assertTrue(read(dir, "index.human.html").contains("Resto-rang.ch (village-inn)"));
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(stub.port));
		}
	}
}
