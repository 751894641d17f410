/*
 * Starts dnsmasq once for the class on a free loopback UDP port and points
 * java.naming.provider.url at it. It then runs a host's log through processing with reverse DNS,
 * SORBS and AHBL lookups turned on, and checks the static result tables of the three query classes
 * and the HTML hosts report. The server process and the system property are shared class state:
 * startDnsmasq must run before the tests, and stopDnsmasq stops the process and puts the old
 * provider URL back. A second test points the provider at a port where nothing answers, and checks
 * that the lookups end with no name and empty listings.
 */
package ch.galvovel.logpsychoanalyst;

import static org.junit.Assert.*;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.geography.MaxMindGeoIPFree;
import ch.galvovel.logpsychoanalyst.report.ReportBuilder;
import ch.galvovel.logpsychoanalyst.report.ReportBuilderFactory;

/**
 * The reverse DNS, SORBS and AHBL lookups of a processed log and their report, as Echo joins them,
 * against a dnsmasq started on a free loopback port (skipped when dnsmasq is not installed), then
 * with no DNS server there.
 */
public class NetworkLookupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Fixed install path. When it is not executable, setup returns early and dnsmasq stays null,
	 * so the first test skips itself through Assume.
	 */
	private static final String DNSMASQ = "/usr/sbin/dnsmasq";
	/**
	 * Null until the process starts; stopDnsmasq checks it to know whether there is a process to
	 * stop.
	 */
	private static Process dnsmasq;
	/**
	 * The provider URL as it was before this class changed it, possibly null.
	 */
	private static String old_provider_url;

	@BeforeClass
	public static void startDnsmasq() throws Exception {
		// Done before the dnsmasq check, so the geography provider is registered whether or not
		// the server can start.
		IPGeographyUtil.registerProvider(new MaxMindGeoIPFree(new File("data/maxmind_geoip_free")));
		// Loading the class by name runs its static initialisation before ReportBuilderFactory is
		// asked for the available builders in the first test.
		Class.forName("ch.galvovel.logpsychoanalyst.report.HTTPStatisticsHTMLReportBuilder");
		// Saved before the early return, so stopDnsmasq restores the right value in either case.
		old_provider_url = System.getProperty("java.naming.provider.url");
		if (!new File(DNSMASQ).canExecute())
			return;
		// 85.1.23.45 has a name and is listed; 84.226.10.20 has a name but is in a MultipleProxy
		File conf = File.createTempFile("dnsmasq", ".conf");
		// The config file and its log file are removed when the JVM exits, not when the tests end.
		conf.deleteOnExit();
		// The local= lines make dnsmasq answer the reverse zone and both blocklist zones from this
		// file alone, so a name with no record gets an empty answer. The listed host gets two
		// SORBS answers and one AHBL answer, and the first test checks these counts.
		Files.write(conf.toPath(), Arrays.asList(
			"local=/in-addr.arpa/", "local=/dnsbl.sorbs.net/", "local=/dnsbl.ahbl.org/",
			"ptr-record=45.23.1.85.in-addr.arpa,adsl-85-1-23-45.isp.test",
			"ptr-record=20.10.226.84.in-addr.arpa,proxy.partner.test",
			"address=/45.23.1.85.dnsbl.sorbs.net/127.0.0.10",
			"address=/45.23.1.85.dnsbl.sorbs.net/127.0.0.2",
			"address=/45.23.1.85.dnsbl.ahbl.org/127.0.0.4"));
		// A port that was free a moment ago, found by binding UDP port 0 on loopback.
		int port = freePort();
		// --no-daemon keeps dnsmasq as a child process that destroy() can stop. --no-resolv and
		// --no-hosts limit its answers to the records in the config file. Its output goes to a
		// file next to the config.
		dnsmasq = new ProcessBuilder(DNSMASQ, "--no-daemon", "--port=" + port, "--listen-address=127.0.0.1",
			"--bind-interfaces", "--no-resolv", "--no-hosts", "--conf-file=" + conf.getPath())
			.redirectErrorStream(true).redirectOutput(new File(conf.getPath() + ".log")).start();
		new File(conf.getPath() + ".log").deleteOnExit();
		// Points the provider URL at the local server for the rest of the class.
		System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + port);
		// Waits until dnsmasq answers: up to 50 tries, 100 ms apart (about 5 seconds), until the
		// listed SORBS name resolves. If it never resolves, setup carries on without failing.
		for (int i = 0; i < 50 && DNSQuerySORBS.queryA("45.23.1.85.dnsbl.sorbs.net").length == 0; i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stopDnsmasq() {
		// Null when dnsmasq was not installed.
		if (dnsmasq != null)
			dnsmasq.destroy();
		// Restores the saved value, or clears the property if there was none.
		setProviderURL(old_provider_url);
	}

	/**
	 * System.setProperty does not accept a null value, so an earlier missing value is restored by
	 * clearing the property.
	 */
	private static void setProviderURL(String url) {
		if (url == null)
			System.clearProperty("java.naming.provider.url");
		else
			System.setProperty("java.naming.provider.url", url);
	}

	/**
	 * Binds UDP port 0 on loopback so the system picks a free port, then releases it for the
	 * caller.
	 */
	private static int freePort() throws Exception {
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * A combined-format line with one fixed day and request; only the host and the time vary.
	 */
	private static String line(String ip, String time) {
		return ip + " - - [10/Dec/2019:" + time + " +0100] \"GET / HTTP/1.1\" 200 1000 \"-\" "
			+ "\"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:71.0) Gecko/20100101 Firefox/71.0\"\n";
	}

	/**
	 * The result tables are keyed by RecognizedHost objects built from the numeric address, so
	 * each lookup here builds an equal key the same way.
	 */
	private static RecognizedHost key(String ip) {
		return new RecognizedHost(IPGeographyUtil.getIPAsLong(ip));
	}

	@Test
	public void reportShowsTheNamesAndListingsOfTheQueuedHostsOnly() throws Exception {
		// Skips rather than fails when dnsmasq could not be started.
		Assume.assumeNotNull(dnsmasq);
		File dir = tmp.newFolder("www.shop.test");
		// Three hosts: one with a PTR record and blocklist entries, one with no records, and one
		// that is set up below as a proxy.
		Host h = LogHosts.hostWithLog(dir, line("85.1.23.45", "09:14:02") + line("81.2.69.142", "10:00:00") + line("84.226.10.20", "11:00:00"));
		ProcessingOptions po = new ProcessingOptions();
		po.setReverseDNS("true");
		po.setSorbs("true");
		po.setAhbl("true");
		h.addProcessingOptions(po);
		// Puts the third host in a MultipleProxy. The test then checks that it gets no reverse DNS
		// entry.
		MultipleProxy mp = new MultipleProxy("Partner proxies");
		mp.addProxy(new Proxy("84.226.10.20"));
		h.addMultipleProxy(mp);

		// The assertions below read the static tables as soon as this returns.
		h.getStatisticsBuilder().processLogFiles(h);
		assertEquals("adsl-85-1-23-45.isp.test", ReverseDNSQuery.resolved_hosts.get(key("85.1.23.45")));
		assertEquals(2, ((InetAddress[]) DNSQuerySORBS.resolved_hosts.get(key("85.1.23.45"))).length);
		// Arrays.toString of an InetAddress that has no host name prints it as /address.
		assertEquals("[/127.0.0.4]", Arrays.toString((InetAddress[]) DNSQueryAHBL.resolved_hosts.get(key("85.1.23.45"))));
		// no record: no name, not listed
		assertFalse(ReverseDNSQuery.resolved_hosts.containsKey(key("81.2.69.142")));
		// An unlisted host still gets an entry in the SORBS and AHBL tables, an empty array,
		// unlike the reverse DNS table, where it gets none.
		assertEquals(0, ((InetAddress[]) DNSQuerySORBS.resolved_hosts.get(key("81.2.69.142"))).length);
		assertEquals(0, ((InetAddress[]) DNSQueryAHBL.resolved_hosts.get(key("81.2.69.142"))).length);
		// the MultipleProxy host is never queued
		assertFalse(ReverseDNSQuery.resolved_hosts.containsKey(key("84.226.10.20")));

		// Takes the first builder offered for this statistics class.
		ReportBuilder rb = (ReportBuilder) ((Class) ReportBuilderFactory.getAvailableReportBuilders(h.getStatisticsClass()).firstElement()).newInstance();
		rb.setStatisticsBuilder(h.getStatisticsBuilder());
		rb.buildReport(h.getStatisticsBuilder().getStatistics());
		// Read as ISO-8859-1, one char per byte.
		String page = new String(Files.readAllBytes(new File(dir, "report/human.hosts_details.html").toPath()), "ISO-8859-1");
		assertTrue(page.contains(">adsl-85-1-23-45.isp.test</a>"));
		// The two SORBS labels may appear in either order, so the pattern accepts both.
		assertTrue(Pattern.compile("sorbs\\.png>\\(2\\)</a>:(dynamic IP,open HTTP proxy|open HTTP proxy,dynamic IP)"
			+ "<br><a [^>]*>AHBL\\(1\\)</a>:spam source</td>").matcher(page).find());
		// The unlisted host's row must end in an empty cell. The lazy match stays on one line,
		// since . does not cross line breaks.
		assertTrue(Pattern.compile(">81\\.2\\.69\\.142</a>.*?<td align=right valign=top></td>").matcher(page).find());
		assertTrue(page.contains(">Partner proxies</a>"));
	}

	@Test
	public void withNoDNSServerAHostHasNoNameAndIsNotListed() throws Exception {
		// Saved so the finally block restores it even if a query throws.
		String url = System.getProperty("java.naming.provider.url");
		// A port that was just freed, where nothing answers DNS.
		System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + freePort());
		RecognizedHost host = key("24.5.6.7");
		try {
			// run() is called directly on this thread, so the results are in the tables when it
			// returns.
			new ReverseDNSQuery(host).run();
			new DNSQuerySORBS(host).run();
			new DNSQueryAHBL(host).run();
		} finally {
			setProviderURL(url);
		}
		// With no answer at all, reverse DNS stores nothing, while both blocklists store an empty
		// array.
		assertFalse(ReverseDNSQuery.resolved_hosts.containsKey(host));
		assertEquals(0, ((InetAddress[]) DNSQuerySORBS.resolved_hosts.get(host)).length);
		assertEquals(0, ((InetAddress[]) DNSQueryAHBL.resolved_hosts.get(host)).length);
	}
}
