/*
 * Tests the GeoIP database download and the program self-update against a JDK HttpServer on
 * loopback that acts as the HTTP proxy. Each request arrives with an absolute URI, and the handler
 * serves the bytes stored under host plus path, with a Last-Modified date. startServer runs before
 * each test and stopServer restores the proxy properties after it. serve() fills the shared files
 * and dates tables, broken cuts every body in half, and noServer() moves the proxy port to one
 * where nothing listens. The self-update runs in a child JVM through main, and the test reads what
 * that JVM printed.
 */
package ch.galvovel.logpsychoanalyst;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.geography.MaxMindGeoIPFree;

/**
 * The GeoIP database update and the program self-update against a JDK web server on loopback that
 * the http.proxyHost / http.proxyPort settings point to, then with no server there.
 * Echo.updateProgram works on the relative lib/logpsychoanalyst.jar, so it runs in a child JVM
 * whose working directory is a temporary application root.
 */
public class UpdateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Written as host plus path, the form the handler builds from each request URI.
	 */
	private static final String GEOIP_URL = "geolite.maxmind.com/download/geoip/database/GeoLiteCountry/GeoIP.dat.gz";
	private static final String JAR_URL = "www.updates.example/download/logpsychoanalyst.jar";
	/**
	 * A local edition file, used both as download content and as an existing database.
	 */
	private static final File EDITION = new File("data/maxmind_geoip_free/GeoIP_20191224.dat");

	/** served files (key: host + path) and their Last-Modified dates */
	private final Hashtable files = new Hashtable();
	/**
	 * Same keys as files; each value is a Long in milliseconds.
	 */
	private final Hashtable dates = new Hashtable();
	/** the connection breaks off after half of each file */
	private boolean broken = false;
	private HttpServer server;
	private int port;
	private String old_host, old_port;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a port; backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				URI uri = ex.getRequestURI(); // absolute: the request came as to a proxy
				// Matches what serve() stored, for example the GEOIP_URL string.
				String key = uri.getHost() + uri.getPath();
				byte[] body = (byte[]) files.get(key);
				if (body == null) {
					// -1 means the response has no body.
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.getResponseHeaders().set("Last-Modified", httpDate(((Long) dates.get(key)).longValue()));
					// The declared length stays the full size even when broken, so the client
					// receives fewer bytes than promised.
					ex.sendResponseHeaders(200, body.length);
					ex.getResponseBody().write(body, 0, broken ? body.length / 2 : body.length);
				}
				// Closing ends the exchange, so a shortened body reaches the client as a cut-off
				// response.
				ex.close();
			}
		});
		server.start();
		port = server.getAddress().getPort();
		// Saved so that stopServer can put back the values from before the test.
		old_host = System.getProperty("http.proxyHost");
		old_port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		// HTTP URL connections made afterwards in this JVM use this server as their proxy.
		System.setProperty("http.proxyPort", "" + port);
	}

	@After
	public void stopServer() {
		// Delay 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
		restore("http.proxyHost", old_host);
		restore("http.proxyPort", old_port);
	}

	/**
	 * System.setProperty does not accept a null value, so a missing earlier value is restored by
	 * clearing.
	 */
	private static void restore(String name, String value) {
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}

	private static String httpDate(long date) {
		// English day and month names in GMT, the form of a Last-Modified header.
		SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(new Date(date));
	}

	/** noon UTC of the day, so the edition date is the same day in any time zone near Europe */
	private static long day(String yyyy_mm_dd) throws Exception {
		// Parsed in GMT, so the result is noon UTC of that day whatever the default zone is.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.parse(yyyy_mm_dd + " 12:00").getTime();
	}

	private void serve(String key, byte[] body, long date) {
		// files and dates stay in step under the same key.
		files.put(key, body);
		dates.put(key, new Long(date));
	}

	/** No server listens on the proxy port any more. */
	private void noServer() throws Exception {
		// Binds a free loopback port, sets it as the proxy port, then closes it, so connections to
		// it are refused.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("http.proxyPort", "" + s.getLocalPort());
		s.close();
	}

	/** Runs Echo.updateProgram in a child JVM in the application root app; returns what it printed. */
	private String updateProgram(File app) throws Exception {
		// Uses the same java and class path as the test JVM and passes the current proxy port. The
		// child therefore reaches the same server, or the closed port after noServer.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "-Dhttp.proxyHost=127.0.0.1",
			"-Dhttp.proxyPort=" + System.getProperty("http.proxyPort"), UpdateTest.class.getName())
			.directory(app).redirectErrorStream(true).start();
		// Reads output until the child closes it, then checks its exit status. The printed text
		// serves as the failure message.
		String printed = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
		assertEquals(printed, 0, p.waitFor());
		return printed;
	}

	public static void main(String[] argv) {
		// Entry point of the child JVM. The relative jar path resolves against the working
		// directory set in updateProgram.
		Echo.updateProgram("UpdateTest");
	}

	/** An application root whose lib/logpsychoanalyst.jar holds the bytes, dated 2020-01-10. */
	private File application(byte[] jar) throws Exception {
		File app = tmp.newFolder("app");
		File lib = new File(app, "lib/logpsychoanalyst.jar");
		lib.getParentFile().mkdirs();
		Files.write(lib.toPath(), jar);
		// The local jar's date, which the served dates are compared against.
		lib.setLastModified(day("2020-01-10"));
		return app;
	}

	@Test
	public void geoIPUpdateKeepsTheDownloadAsNewEditionAndUsesIt() throws Exception {
		// The served file is the local edition, gzipped.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		OutputStream out = new GZIPOutputStream(gz);
		out.write(Files.readAllBytes(EDITION.toPath()));
		out.close();
		serve(GEOIP_URL, gz.toByteArray(), day("2020-01-21"));
		File dir = tmp.newFolder("geoip");
		MaxMindGeoIPFree geoip = new MaxMindGeoIPFree(dir);
		long swiss = IPGeographyUtil.getIPAsLong("85.1.23.45");
		// The empty folder holds no database yet, so no country is found.
		assertEquals("--", geoip.getCountryCode(swiss));

		geoip.downloadUpdate();
		// The download is stored under a name built from the server's Last-Modified day.
		assertEquals(Arrays.asList("GeoIP_20200121.dat"), Arrays.asList(dir.list()));
		assertEquals("ch", geoip.getCountryCode(swiss));
		// The expected value is midnight of that day in the default zone. day() serves noon UTC so
		// that this stays the same day.
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20200121").getTime(), geoip.getLastDatabaseDate());
	}

	@Test
	public void programUpdateReplacesTheJarOnlyWithANewerOne() throws Exception {
		File app = application("local jar".getBytes());
		File lib = new File(app, "lib/logpsychoanalyst.jar");
		// The served jar is a day older than the local one, so nothing is replaced.
		serve(JAR_URL, "older jar".getBytes(), day("2020-01-09"));
		assertTrue(updateProgram(app).contains("up-to-date"));
		assertEquals("local jar", new String(Files.readAllBytes(lib.toPath())));

		// A day newer than the local jar, so this time it is downloaded in place of it.
		serve(JAR_URL, "newer jar".getBytes(), day("2020-01-11"));
		assertTrue(updateProgram(app).contains("outdated!"));
		assertEquals("newer jar", new String(Files.readAllBytes(lib.toPath())));
		assertTrue(updateProgram(app).contains("up-to-date"));
	}

	@Test
	public void aDownloadThatBreaksOffKeepsTheJar() throws Exception {
		File app = application("local jar".getBytes());
		serve(JAR_URL, "newer jar".getBytes(), day("2020-01-11"));
		// Half the bytes arrive, fewer than the declared length.
		broken = true;
		assertTrue(updateProgram(app).contains("incomplete download"));
		assertEquals("local jar", new String(Files.readAllBytes(new File(app, "lib/logpsychoanalyst.jar").toPath())));
	}

	@Test
	public void theLogFileGetsWhatIsPrintedOnce() throws Exception {
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Console and log must end up with identical text for print, println and a stack trace.
		PrintStream out = new PrintStreamLogger(new PrintStream(console), new PrintStream(log));
		out.print("Looking for upgrades on LPA web site...");
		out.println("  : up-to-date.");
		new Exception("no connection").printStackTrace(out);
		out.flush();
		assertEquals(console.toString(), log.toString());

		File file = tmp.newFile("lpa.log");
		// The file form writes to the given file; closing it flushes the text.
		out = new PrintStreamLogger(file);
		out.println("Done!");
		out.close();
		assertEquals("Done!" + System.lineSeparator(), new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void withNoServerBothUpdatesKeepWhatIsThere() throws Exception {
		File dir = tmp.newFolder("geoip");
		// An existing edition is in place before the failing download.
		Files.copy(EDITION.toPath(), new File(dir, EDITION.getName()).toPath());
		File app = application("local jar".getBytes());
		// From here the proxy port refuses connections.
		noServer();

		MaxMindGeoIPFree geoip = new MaxMindGeoIPFree(dir);
		PrintStream stdout = System.out;
		// downloadUpdate reports the failure on System.out, so that output is captured here and
		// System.out is put back in finally.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			geoip.downloadUpdate();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("unable to download the update"));
		// The folder still holds only the old edition, and it still answers lookups.
		assertEquals(Arrays.asList(EDITION.getName()), Arrays.asList(dir.list()));
		assertEquals("ch", geoip.getCountryCode(IPGeographyUtil.getIPAsLong("85.1.23.45")));

		// The child gets the refused port too and reports that it could not get the date.
		assertTrue(updateProgram(app).contains("unable to get the date"));
		assertEquals("local jar", new String(Files.readAllBytes(new File(app, "lib/logpsychoanalyst.jar").toPath())));
	}
}
