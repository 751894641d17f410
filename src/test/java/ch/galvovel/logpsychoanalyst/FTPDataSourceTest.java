/*
 * Runs FTPDataSource against a local Apache FtpServer, started before each test and stopped after
 * it, whose user lpa has a home folder holding logs/access_log.1, logs/access_log.2 and
 * logs/error_log. The tests check which files land in the host's ftp_datasource folder and how
 * they are named, that a file already there is kept and a failed transfer is retried on the next
 * download, that a failed login still returns the local files, that auto-download off reads only
 * local files, and that an ISP child survives writing and reading the host configuration.
 */
package ch.galvovel.logpsychoanalyst;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.geography.MaxMindGeoIPFree;
import ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsBuilder;
import ch.galvovel.tools.JDOMTools;

/**
 * FTPDataSource against an Apache FtpServer on 127.0.0.1:21 serving logs/ of a temporary folder,
 * with the ISP "Example Hosting" of data/isp_database.xml (logs/, access_log.*, Europe/Zurich).
 */
public class FTPDataSourceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private Host host;
	private FTPDataSource ds;

	private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:71.0) Gecko/20100101 Firefox/71.0";

	private static void write(File file, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	private static String lines(String day, String ip, int n) {
		String s = "";
		for (int i = 0; i < n; i++) {
			s += ip + " - - [" + day + "/Dec/2019:10:1" + i + ":00 +0100] \"GET /page" + i + ".html HTTP/1.1\" 200 1000 \"-\" \"" + UA + "\"\n";
		}
		return s;
	}

	@Before
	public void setUp() throws Exception {
		File root = tmp.newFolder("ftp");
		File logs = new File(root, "logs");
		logs.mkdir();
		// Two days from two hosts, so processing can expect 3 + 2 pages and one visit per host;
		// error_log does not match access_log.* and must not be fetched.
		write(new File(logs, "access_log.1"), lines("14", "85.1.23.45", 3));
		write(new File(logs, "access_log.2"), lines("13", "81.62.14.9", 2));
		write(new File(logs, "error_log"), "[Fri Dec 13 10:10:00 2019] [error] File does not exist\n");

		BaseUser user = new BaseUser();
		user.setName("lpa");
		user.setPassword("secret");
		// The FTP home is the ftp folder itself, so the ISP's logs/ directory is found relative to
		// the login.
		user.setHomeDirectory(root.getAbsolutePath());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		users.save(user);
		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(users);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		server = factory.createServer();
		server.start();

		host = new Host("www.example-shop.test", tmp.newFolder("www.example-shop.test"));
		ds = new FTPDataSource();
		ds.setServerName("127.0.0.1");
		ds.setUsername("lpa");
		ds.setPassword("secret");
		host.addDataSource(ds);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Sorted because File.list returns names in no set order, which lets tests expect the .1 file
	 * before the .2 file.
	 */
	private String[] downloaded() {
		String[] names = new File(host.getConfigDirectory(), "ftp_datasource").list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void downloadsTheISPLogFilesAndProcessesThem() {
		// The geography provider is registered before processLogFiles, which here also downloads
		// the files through the data source before reading them.
		IPGeographyUtil.registerProvider(new MaxMindGeoIPFree(new File("data/maxmind_geoip_free")));
		HTTPStatisticsBuilder builder = (HTTPStatisticsBuilder) host.getStatisticsBuilder();
		builder.processLogFiles(host);

		// the access_log.* files, named after their day and rotation number; not error_log
		String[] names = downloaded();
		assertEquals(2, names.length);
		assertTrue(names[0], names[0].matches("access_log_\\d{8}\\.1"));
		assertTrue(names[1], names[1].matches("access_log_\\d{8}\\.2"));
		// 3 + 2 pages read, one visit of each of the two hosts
		StatisticBag human = (StatisticBag) builder.stats.statistic_bags.get("human");
		HTTPStatisticElement total = human.getTotal(human.histo_hosts);
		assertEquals(5, total.nbr_pages);
		assertEquals(2, total.nbr_visits);
	}

	@Test
	public void aFileAlreadyDownloadedIsNotFetchedAgain() throws IOException {
		ds.downloadLogFiles();
		String[] names = downloaded();
		File local = new File(ds.getLocalLogDirectory(), names[0]);
		// "kept\n" is 5 bytes, so a length of 5 after the second download shows the local copy was
		// not fetched again and overwritten.
		write(local, "kept\n");
		ds.downloadLogFiles();
		assertEquals(5, local.length());
		assertEquals(2, downloaded().length);
	}

	@Test
	public void aFailedTransferLeavesNoFileAndIsFetchedLater() throws IOException {
		// A directory named like a log file: only the two real files may arrive, and once it is
		// replaced by a real file, the next download fetches it as the third.
		File remote = new File(tmp.getRoot(), "ftp/logs/access_log.3");
		remote.mkdir(); // listed, but not a file the server can send
		ds.downloadLogFiles();
		assertEquals(2, downloaded().length);
		remote.delete();
		write(remote, lines("15", "85.1.23.45", 1));
		ds.downloadLogFiles();
		assertEquals(3, downloaded().length);
	}

	@Test
	public void aBadLoginIsReportedAndTheFilesAlreadyThereAreRead() throws IOException {
		write(new File(ds.getLocalLogDirectory(), "access_log_20191212.1"), lines("12", "85.1.23.45", 1));
		ds.setPassword("wrong");
		// System.out is swapped to capture the login message and restored in finally, so an
		// exception from getLogInputStreams cannot leave later output going to the buffer.
		PrintStream saved_out = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		InputStreamVector files;
		try {
			files = ds.getLogInputStreams();
		} finally {
			System.setOut(saved_out);
		}
		assertTrue(out.toString(), out.toString().contains("Login failed"));
		// The file written beforehand is still returned, and nothing new is downloaded after the
		// failed login.
		assertEquals(1, files.size());
		assertEquals(1, downloaded().length);
	}

	@Test
	public void autoDownloadOffReadsOnlyWhatIsThere() {
		// With auto-download off nothing is fetched, and the local folder starts empty, so no
		// stream is returned.
		ds.setAutoDownload("false");
		assertEquals(0, ds.getLogInputStreams().size());
		assertEquals(0, downloaded().length);
	}

	@Test
	public void aConfigWithAnISPChildKeepsItsTimeZoneAndAutoDownload() throws Throwable {
		ISP isp = new ISP();
		isp.setName("Own Hosting");
		isp.setLogDirectory("weblogs");
		isp.setLogFilenameRegExp("access.*");
		isp.setLogFormat(new ApacheCombined3());
		isp.setTimeZone("Asia/Tokyo");
		ds.addISP(isp);
		ds.setAutoDownload(false);
		File config = new File(host.getConfigDirectory(), "config.xml");
		JDOMTools.writeToXMLFile(host, config);

		// the file is read back as ConfigParser does: the ISP child comes after serverName
		Host read = (Host) JDOMTools.createObject("ch.galvovel.logpsychoanalyst", config);
		read.setCurrentDirectory(host.getConfigDirectory());
		FTPDataSource copy = new FTPDataSource();
		copy.setData((DataSource) read.getDataSource().firstElement());
		assertEquals("Asia/Tokyo", copy.getTimeZone().getID());
		// The ISP log directory "weblogs" is expected back with a trailing slash added.
		assertEquals("weblogs/", copy.getDistantDirectory2());
		assertFalse(copy.isAutoDownloadUsed());
	}
}
