package ch.galvovel.logpsychoanalyst;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.logformat.ApacheCombined1;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.logformat.LogFormatManager;

/**
 * The log input: the file kinds a FileDataSource reads, its file pattern, and the log formats.
 */
public class LogInputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String FIREFOX = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:71.0) Gecko/20100101 Firefox/71.0";
	private static final String REFERER = "http://www.google.ch/search?q=red+shoes";

	@BeforeClass
	public static void loadLogFormats() throws Exception {
		// the log formats register themselves when Echo loads their package
		Echo.loadPackageClassFiles(new File(Echo.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
				"ch.galvovel.logpsychoanalyst.logformat");
	}

	private static String common(String day, String url) {
		return "85.1.23.45 - - [" + day + "/Dec/2019:09:14:02 +0100] \"GET " + url + " HTTP/1.1\" 200 6120";
	}

	private static String combined(String day, String url) {
		return common(day, url) + " \"" + REFERER + "\" \"" + FIREFOX + "\"";
	}

	private static void write(OutputStream out, String text) throws Exception {
		out.write(text.getBytes("ISO-8859-1"));
		out.close();
	}

	/**
	 * A rotated set, an older .gz, a .zip and the current plain file, is read oldest first; the
	 * file pattern leaves out error.log.
	 */
	@Test
	public void rotatedSetOfPlainGzAndZipFilesIsReadInDateOrder() throws Exception {
		File dir = tmp.newFolder("www.shop.test");
		File logs = new File(dir, "logs");
		logs.mkdir();
		write(new FileOutputStream(new File(logs, "access.log")), combined("12", "/c1") + "\n" + combined("12", "/c2") + "\n");
		write(new GZIPOutputStream(new FileOutputStream(new File(logs, "access.log.2.gz"))), combined("10", "/a1") + "\n" + combined("10", "/a2") + "\n");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(logs, "access.log.1.zip")));
		zip.putNextEntry(new ZipEntry("access.log.1"));
		write(zip, combined("11", "/b1") + "\n" + combined("11", "/b2") + "\n");
		write(new FileOutputStream(new File(logs, "error.log")), "[Tue Dec 10 03:12:45 2019] [error] File does not exist: /old.html\n");

		FileDataSource ds = new FileDataSource();
		ds.setDirectory("logs");
		ds.setFilePattern("access\\.log");
		ds.setLogFormat("ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3");
		new Host("www.shop.test", dir).addDataSource(ds);

		InputStreamVector files = ds.getLogInputStreams();
		assertEquals(3, files.size());
		// whatever order the folder lists them in
		Collections.sort(files, LogEntryFileUtils.FIRST_ENTRY_DATE_COMPARATOR);
		Vector sorted = new Vector(files);
		Collections.reverse(files);
		Collections.sort(files, LogEntryFileUtils.FIRST_ENTRY_DATE_COMPARATOR);
		assertEquals(sorted, files);
		Vector urls = new Vector();
		for (int i = 0; i < files.size(); i++) {
			LogEntryFile lef = (LogEntryFile) files.get(i);
			BufferedReader in = new BufferedReader(new InputStreamReader(lef.createInputStream()));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				ds.getLogFormatAsLogFormat().parse(line);
				urls.add(ds.getLogFormatAsLogFormat().getURL());
			}
			in.close();
		}
		assertEquals(Arrays.asList("/a1", "/a2", "/b1", "/b2", "/c1", "/c2"), urls);
	}

	/** Every registered log format reads a line of its own format. */
	@Test
	public void eachRegisteredFormatParsesItsOwnLine() throws Exception {
		Vector formats = LogFormatManager.availableLogFormats();
		HashSet names = new HashSet();
		for (int i = 0; i < formats.size(); i++) {
			LogFormat lf = (LogFormat) formats.get(i);
			names.add(lf.getClass().getSimpleName());
			lf.parse(lf.hasReferer() ? combined("10", "/products.html") : common("10", "/products.html"));
			String name = lf.getClass().getName();
			assertFalse(name, lf.isCorrupted());
			assertEquals(name, "85.1.23.45", lf.getHostAsString());
			assertEquals(name, (85L << 24) + (1 << 16) + (23 << 8) + 45, lf.getHost());
			assertEquals(name, 10, lf.getDate().get(Calendar.DAY_OF_MONTH));
			assertEquals(name, Calendar.DECEMBER, lf.getMonth());
			assertEquals(name, 9, lf.getHour());
			assertEquals(name, 14, lf.getMinute());
			assertEquals(name, "GET", lf.getMethod());
			assertEquals(name, "/products.html", lf.getURL());
			assertEquals(name, 200, lf.getCode());
			assertEquals(name, 6120, lf.getSize());
			assertEquals(name, lf.hasReferer() ? REFERER : "", lf.getReferer());
			assertEquals(name, lf.hasUserAgent() ? FIREFOX : "", lf.getUserAgent());
		}
		assertEquals(new HashSet(Arrays.asList("ApacheCombined1", "ApacheCombined2", "ApacheCombined3", "ApacheCommon", "ApacheCommon2")), names);
	}

	/**
	 * A truncated line, after a whole one, is marked corrupted rather than thrown or read from
	 * the previous line, and the next whole line is read again.
	 */
	@Test
	public void truncatedLineIsMarkedCorrupted() throws Exception {
		Vector formats = LogFormatManager.availableLogFormats();
		for (int i = 0; i < formats.size(); i++) {
			LogFormat lf = (LogFormat) formats.get(i);
			String name = lf.getClass().getName();
			String line = lf.hasReferer() ? combined("10", "/") : common("10", "/");
			lf.parse(line);
			lf.parse(line.substring(0, 40));
			assertTrue(name, lf.isCorrupted());
			lf.parse(line);
			assertFalse(name, lf.isCorrupted());
		}
	}

	/**
	 * A newer file that starts with a corrupted line (a timed-out request, "-") is still read
	 * after the older one, whose entries are then not rejected as backtime.
	 */
	@Test
	public void fileStartingWithCorruptedLineKeepsItsDateOrder() throws Exception {
		File older = tmp.newFile("older.log");
		File newer = tmp.newFile("newer.log");
		write(new FileOutputStream(older), combined("10", "/a") + "\n");
		write(new FileOutputStream(newer), "85.1.23.45 - - [11/Dec/2019:08:00:00 +0100] \"-\" 408 - \"-\" \"-\"\n" + combined("11", "/b") + "\n");
		Vector files = new Vector();
		files.add(new FileLogEntryFile(newer));
		files.add(new FileLogEntryFile(older));
		LogFormat lf = new ApacheCombined1();
		for (int i = 0; i < files.size(); i++) ((LogEntryFile) files.get(i)).setLogFormat(lf);
		Collections.sort(files, LogEntryFileUtils.FIRST_ENTRY_DATE_COMPARATOR);
		assertEquals("older.log", ((LogEntryFile) files.get(0)).getName());
	}

	/** Before any byte is read, a .gz file's content length is the default estimate. */
	@Test
	public void gzContentLengthBeforeAnyRead() throws Exception {
		File gz = tmp.newFile("access.log.1.gz");
		write(new GZIPOutputStream(new FileOutputStream(gz)), combined("10", "/") + "\n");
		GZipFileLogEntryFile lef = new GZipFileLogEntryFile(gz);
		lef.createInputStream();
		lef.updateContentLength();
		assertEquals(GZipFileLogEntryFile.DEFAULT_COMPRESSION_RATIO * gz.length(), lef.getContentLength());
		lef.close();
	}

	/** Files named by date are sorted by it, and the others after them, by name. */
	@Test
	public void filesWithoutDateSortAfterDatedOnes() {
		List files = new Vector(Arrays.asList(new File("notes.txt"), new File("20191211.log"), new File("access.log"), new File("20191210.log")));
		Collections.sort(files, new FilePatternComparator(new SimpleDateFormat("yyyyMMdd")));
		assertEquals(Arrays.asList(new File("20191210.log"), new File("20191211.log"), new File("access.log"), new File("notes.txt")), files);
	}

	/** The user name ends before the space that precedes the date, in every format. */
	@Test
	public void eachRegisteredFormatReadsTheUserName() {
		Vector formats = LogFormatManager.availableLogFormats();
		for (int i = 0; i < formats.size(); i++) {
			LogFormat lf = (LogFormat) formats.get(i);
			lf.parse((lf.hasReferer() ? combined("10", "/") : common("10", "/")).replace("- - [", "- frank ["));
			assertEquals(lf.getClass().getName(), "frank", lf.getLogName());
		}
	}
}
