/*
 * Exercises PhpBbUtils' static forum helpers against WebStub: admin login and profile reads, the
 * post list, post-existence checks, and a spam report to a newly created target. Two fallbacks are
 * covered too, when login fails and when the forum host cannot be reached. PhpBbUtils keeps its
 * state in static fields such as sid, so the tests that read the forum call init first with their
 * own cache folder. WebStub is started once for the class and stopped after it.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.Property;

/**
 * PhpBbUtils's forum look-ups against the forum stand-in (seed: stubs/webstub_seed.json).
 */
public class PhpBbUtilsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static WebStub stub;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new WebStub(tmp.getRoot());
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/** The plugin settings, as in the host's config.xml. */
	static Vector settings(String forum_url, String password) {
		Vector v = new Vector();
		v.add(new Property("forumUrl", forum_url));
		v.add(new Property("adminUsername", "forumadmin"));
		v.add(new Property("adminPassword", password));
		return v;
	}

	@Test
	public void adminSessionReadsProfilePostsAndPostExistence() throws Exception {
		PhpBbUtils.init(settings(stub.forum_url, "adminpass"), tmp.newFolder());
		// A non-null sid means the admin login succeeded.
		assertNotNull(PhpBbUtils.sid);

		PhpBbUser user = PhpBbUtils.getUser("4", null);
		assertTrue(user.isExisting());
		assertEquals("cheap pills", user.getName());
		// the forum shows the e-mail to an administrator's session only
		assertEquals("pills@spam-domain.example", user.getEmail());
		assertEquals("Online pharmacy", user.getOccupation());
		assertEquals("Pills, casino", user.getInterests());
		assertEquals(3, user.getNbrPosts());

		// newest first; the first one carries the date of the user's last post
		List posts = PhpBbUtils.getUserPosts("cheap pills");
		// Post ids newest first.
		assertEquals("[12, 7, 6]", posts.toString());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2009-03-09 05:55").getTime(),
				((PhpBbPost) posts.get(0)).getPostDate());
		// getUserPosts hands back the same list object the user already holds.
		assertSame(posts, user.getPostList());

		assertTrue(PhpBbUtils.doesPhpBbPostExists("6"));
	}

	@Test
	public void spamReportOfANewTargetWithAPasswordOfAnyCharacters() throws Exception {
		// The password mixes &, space and +, which must survive encoding both when the target is
		// created and when the report is sent.
		String tid = IpSpamReportingLpa.createTarget("http://www.garden-forum.example/forum", "p&ss w+rd", "admin@forum.example");
		// Set to 0 so the time of any earlier report call in this JVM does not bear on this one.
		PhpBbUtils.last_call_reportSpamIpAddress_date = 0;
		PhpBbUtils.reportSpamIpAddress("198.51.100.7", 2, new Date(), tid, "p&ss w+rd");
		String reports = new String(Files.readAllBytes(new File(tmp.getRoot(), "webstub_spam_reports.log").toPath()));
		assertTrue(reports.contains("\"ip_address\": \"198.51.100.7\""));
	}

	@Test
	public void badLoginDeletedUserAndDeletedPost() throws Exception {
		PhpBbUtils.init(settings(stub.forum_url, "wrong"), tmp.newFolder());
		// A wrong password leaves sid null.
		assertNull(PhpBbUtils.sid);

		PhpBbUser deleted = PhpBbUtils.getUser("6", null);
		assertFalse(deleted.isExisting());
		// "?" stands for an e-mail that could not be read.
		assertEquals("?", deleted.getEmail());
		// an existing user, but without a session the profile hides the e-mail
		PhpBbUser user = PhpBbUtils.getUser("3", null);
		assertTrue(user.isExisting());
		assertEquals("?", user.getEmail());

		assertFalse(PhpBbUtils.doesPhpBbPostExists("13"));
		// a post that can't be checked counts as existing
		PhpBbUtils.init(settings("http://127.0.0.1:9/forum/", "adminpass"), tmp.newFolder());
		assertTrue(PhpBbUtils.doesPhpBbPostExists("13"));
	}
}
