/*
 * Checks that ConfigParser builds one Host per host folder under its hosts directory from that
 * folder's config.xml, skipping backup files and folders whose configuration cannot be read, and
 * that a Host written back with JDOMTools reads in again with the same settings. Each test points
 * the static ConfigParser.hosts_dir at a temporary folder and restores it afterwards, also
 * emptying the static configs list, so no test sees another test's hosts or the real hosts
 * directory.
 */
package ch.galvovel.logpsychoanalyst;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.tools.JDOMTools;

/**
 * hosts/&lt;domain&gt;/config.xml to Host through ConfigParser and JDOMTools, and back.
 */
public class ConfigParserTest {

	/**
	 * TemporaryFolder creates a fresh root before each test and deletes it after, which gives
	 * every test its own empty hosts directory.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File saved_hosts_dir;

	@Before
	public void setUp() {
		saved_hosts_dir = ConfigParser.hosts_dir;
		ConfigParser.hosts_dir = tmp.getRoot();
	}

	@After
	public void tearDown() {
		ConfigParser.hosts_dir = saved_hosts_dir;
		ConfigParser.configs.clear();
	}

	/**
	 * The XML declaration and the written bytes both use ISO-8859-1, so a non-ASCII character such
	 * as the ü of the alias is one byte that matches the declared encoding.
	 */
	private void write(String path, String xml) throws IOException {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n" + xml).getBytes("ISO-8859-1"));
		out.close();
	}

	/**
	 * Used for both reads of the round trip; the file says country "CH", and the host is expected
	 * to report it as "ch".
	 */
	private static void assertShopHost(File dir, Host host) {
		assertEquals("www.shop.test", host.getDomainName());
		assertEquals(new File(dir, "config.xml"), host.getConfigFile());
		FileDataSource ds = (FileDataSource) host.getDataSource().firstElement();
		// the relative directory is resolved against the host folder and created there
		assertEquals(new File(dir, "logs").getAbsolutePath(), ds.getDirectory().getAbsolutePath());
		assertTrue(ds.getDirectory().isDirectory());
		assertEquals("access\\.log", ds.getFilePattern());
		assertFalse(ds.isRecursive());
		assertEquals("ch", ds.getCountry());
		assertEquals("Europe/Zurich", ds.getTimeZone().getID());
		assertEquals("ch.galvovel.logpsychoanalyst.logformat.ApacheCombined1", ds.getLogFormat());
		assertTrue(ds.isAlias("z\u00fcrich.shop.test"));
		assertTrue(ds.isDefaultPage("index.html"));
		assertTrue(ds.isRobotTrap("/iamabot.html"));
		assertEquals(45, host.getProcessingOptionsAsProcessingOptions().getVisitTimeoutAsInt());
	}

	@Test
	public void configIsReadWrittenBackAndReadAgain() throws Exception {
		File dir = new File(tmp.getRoot(), "www.shop.test");
		write("www.shop.test/config.xml",
			"<Host domainName=\"www.shop.test\">\n" +
			"  <FileDataSource directory=\"logs\" recursive=\"false\" filePattern=\"access\\.log\" country=\"CH\"" +
			" timeZone=\"Europe/Zurich\" logFormat=\"ch.galvovel.logpsychoanalyst.logformat.ApacheCombined1\">\n" +
			"    <Alias name=\"z\u00fcrich.shop.test\"/>\n" +
			"    <DefaultPage name=\"index.html\"/>\n" +
			"    <RobotTrap url=\"/iamabot.html\"/>\n" +
			"  </FileDataSource>\n" +
			"  <ProcessingOptions visitTimeout=\"45\"/>\n" +
			"</Host>\n");
		// a backup beside the configuration, and a folder holding only a backup: no hosts
		write("www.shop.test/config.1575947565000.xml", "<Host domainName=\"old.shop.test\"/>");
		write("www.old-shop.test/config.1575947565000.xml", "<Host domainName=\"www.old-shop.test\"/>");

		new ConfigParser();
		assertEquals(1, ConfigParser.configs.size());
		Host host = (Host) ConfigParser.configs.firstElement();
		assertShopHost(dir, host);

		// saved as the configuration window does, then read again: the non-ASCII alias survives
		JDOMTools.writeToXMLFile(host, host.getConfigFile());
		// Parsing a second time without clearing configs still expects exactly one host, so a new
		// ConfigParser must not add to the hosts of the previous one.
		new ConfigParser();
		assertEquals(1, ConfigParser.configs.size());
		assertShopHost(dir, (Host) ConfigParser.configs.firstElement());
	}

	@Test
	public void hostWhoseConfigFailsIsSkipped() throws Exception {
		// The FileDataSource element of a.test is never closed, so that file is not well-formed
		// XML; c.test must still be read after it fails.
		write("a.test/config.xml", "<Host domainName=\"a.test\"><FileDataSource directory=\"logs\"></Host>");
		write("c.test/config.xml", "<Host domainName=\"c.test\"><FileDataSource directory=\"logs\"/></Host>");
		new ConfigParser();
		assertEquals(1, ConfigParser.configs.size());
		assertEquals("c.test", ((Host) ConfigParser.configs.firstElement()).getDomainName());
	}
}
