/*
 * Checks the phpBB visit patterns step by step, and the two visit plugins built on them, against
 * users and posts whose existence WebStub answers. matches drives a pattern as the detector does:
 * it resets the pattern, then feeds URLs until processUrl returns false, which means the pattern
 * matched. A pattern keeps its user counts and user lists across resets, so the checks after
 * several walks add up every walk that matched. visit builds a Visit from one host with one URL
 * every 20 seconds from T0, and the day storage is then read at T0.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.HTTPStatisticElement;
import ch.galvovel.logpsychoanalyst.IntegerCounter;
import ch.galvovel.logpsychoanalyst.RecognizedHost;
import ch.galvovel.logpsychoanalyst.RecognizedURL;
import ch.galvovel.logpsychoanalyst.Visit;
import ch.galvovel.logpsychoanalyst.VisitedURL;

/**
 * The phpBB visit patterns and the two visit plugins on visits of the forum (users 4, 7, 9 exist
 * in the stand-in's seed, 6, 10, 11 are deleted; post 6 exists, 13 is deleted).
 */
public class PhpBbVisitPatternsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static WebStub stub;

	private static final long T0 = 1576181400000L; // 12 Dec 2019 21:10 +0100
	private static final String REGISTER = "/forum/profile.php?mode=register";
	private static final String NEWTOPIC = "/forum/posting.php?mode=newtopic&f=1";

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new WebStub(tmp.getRoot());
		// Logs in once as admin for the class, so the patterns and detectors can ask whether users
		// and posts exist.
		PhpBbUtils.init(PhpBbUtilsTest.settings(stub.forum_url, "adminpass"), tmp.newFolder());
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	private static String activate(int user_id) {
		// Only the user id changes; getUserId is expected to return it.
		return "/forum/profile.php?mode=activate&u=" + user_id + "&act_key=9b2e6f1c";
	}

	/** Walks the URLs as PhpBbLpaDetector does: true when the pattern stops the walk (matched). */
	private static boolean matches(PhpBbVisitPattern p, String[] urls) {
		// Clears the steps of the previous walk, but not the users gathered so far.
		p.reset();
		boolean go_on = true;
		// Stops feeding as soon as processUrl returns false.
		for (int i = 0; i < urls.length && go_on; i++) {
			go_on = p.processUrl(urls[i]);
		}
		return !go_on;
	}

	private static Visit visit(long ip, String[] urls) {
		Visit v = new Visit(new RecognizedHost(ip), T0);
		for (int i = 0; i < urls.length; i++) {
			v.addVisitedURL(new VisitedURL(new RecognizedURL(urls[i]), T0 + i * 20000L, true), 2000);
		}
		return v;
	}

	@Test
	public void patternsFollowTheirStepsAndSortExistingFromDeletedUsers() {
		PhpBbVisitPattern p = new PhpBbVisitPatternRegisterActivateNewtopic();
		// The index.php page between activate and newtopic does not break the match.
		assertTrue(matches(p, new String[] {REGISTER, activate(6), "/forum/index.php", NEWTOPIC}));
		assertEquals("6", p.getUserId());
		assertTrue(matches(p, new String[] {REGISTER, activate(4), NEWTOPIC}));
		// no register step: no match
		assertFalse(matches(p, new String[] {activate(7), NEWTOPIC}));
		// Two walks matched (users 6 and 4), and the failed walk adds nothing: user 6 is deleted
		// and user 4 exists.
		assertEquals(2, p.getNbrUsers());
		assertEquals(1, p.getNbrDeletedUsers());
		assertEquals(Arrays.asList("4"), p.getExistingUsers());
		assertEquals(Arrays.asList("6"), p.getDeletedUsers());

		p = new PhpBbVisitPatternRegisterActivate();
		assertTrue(matches(p, new String[] {REGISTER, activate(10)}));
		assertEquals(Arrays.asList("10"), p.getDeletedUsers());

		p = new PhpBbVisitPatternActivateNewtopic();
		// Activate alone does not finish this pattern.
		assertFalse(matches(p, new String[] {activate(9)}));
		assertTrue(matches(p, new String[] {activate(9), NEWTOPIC}));
		assertEquals(Arrays.asList("9"), p.getExistingUsers());

		p = new PhpBbVisitPatternActivate();
		assertTrue(matches(p, new String[] {activate(11)}));
		assertEquals(1, p.getNbrDeletedUsers());

		// the confirm patterns only capture the confirmation id
		p = new PhpBbVisitPatternConfirm();
		assertTrue(matches(p, new String[] {"/forum/profile.php?mode=confirm&id=5821"}));
		assertEquals("5821", p.getUserId());
		p = new PhpBbVisitPatternRegisterConfirm();
		String[] steps = {"/forum/", "/forum/viewforum.php?f=1", REGISTER, REGISTER + "&agreed=true",
				"/forum/profile.php?mode=confirm&id=5821", "/forum/profile.php"};
		assertTrue(matches(p, steps));
		assertEquals("5821", p.getUserId());
		// Without the leading /forum/ step the walk does not match.
		assertFalse(matches(p, Arrays.copyOfRange(steps, 1, steps.length)));
		// The confirm match only captured an id and counted no user.
		assertEquals(0, p.getNbrUsers());
	}

	@Test
	public void lpaDetectorCountsDeletedUsersAndTheirDeletedPostsPerHost() {
		PhpBbLpaDetector detector = new PhpBbLpaDetector();
		// 91.200.12.5: a since deleted user whose new post is deleted too
		detector.processVisit(visit(0x5bc80c05L, new String[] {REGISTER, activate(6), NEWTOPIC,
				"/forum/viewtopic.php?p=13"}), null);
		// 5.188.10.20: a user still registered, reading an existing post
		detector.processVisit(visit(0x05bc0a14L, new String[] {REGISTER, activate(4), NEWTOPIC,
				"/forum/viewtopic.php?p=6"}), null);

		// Only the first visit counts: in the second, user 4 still exists and post 6 still exists.
		assertEquals(1, detector.getDetectedVisits().size());
		IntegerCounter count = (IntegerCounter) detector.getIntegerCounters().get(0);
		assertEquals("91.200.12.5", ((PhpBbPosterDetectorElement) count.object).getHost().getHostName());
		assertEquals(2, count.i); // the user and the deleted post
		// The day's element is read at T0, where every URL of both visits falls.
		PhpBbStatisticElement day = (PhpBbStatisticElement) detector.getDailyActivityStorage().getRange(T0, T0)[0];
		assertEquals(1, day.nbr_deleted_users);
		assertEquals(1, day.nbr_deleted_posts);
	}

	@Test
	public void emailCollectorDetectorNeedsRegisterConfirmSidAndMemberlistInTurn() {
		PhpBbEmailCollectorDetector detector = new PhpBbEmailCollectorDetector();
		String sid = "&sid=7bd254eac6a76f35d9b11cd0d24c3c72";
		// The full order register, agreed, confirm, profile, then memberlist, all with the same
		// sid, makes a collector.
		detector.processVisit(visit(0x5dae5d0cL, new String[] {"/forum/", REGISTER, REGISTER + "&agreed=true" + sid,
				"/forum/profile.php?mode=confirm&id=5821" + sid, "/forum/profile.php?sid=7bd254eac6a76f35d9b11cd0d24c3c72",
				"/forum/memberlist.php?sid=7bd254eac6a76f35d9b11cd0d24c3c72"}), null);
		// the member list before the confirmation: no collector
		detector.processVisit(visit(0x5dae5d0dL, new String[] {REGISTER, "/forum/memberlist.php",
				"/forum/profile.php?mode=confirm" + sid}), null);

		// Only the first visit is detected, and it is counted once.
		assertEquals(1, detector.getDetectedVisits().size());
		IntegerCounter count = (IntegerCounter) detector.getIntegerCounters().get(0);
		assertEquals("93.174.93.12", ((PhpBbPosterDetectorElement) count.object).getHost().getHostName());
		assertEquals(1, count.i);
		assertEquals(1, ((HTTPStatisticElement) detector.getDailyActivityStorage().getRange(T0, T0)[0]).nbr_visits);
	}
}
