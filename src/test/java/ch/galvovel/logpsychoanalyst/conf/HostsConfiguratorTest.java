/*
 * Drives the hosts list window built by HostsConfigurator against a temporary hosts folder. The
 * folder is set through the static ConfigParser.hosts_dir, which setUp saves and tearDown
 * restores. Creating, editing and removing a host, and the privacy button, each run as a job on
 * the event thread while DialogDriver answers the dialogs they open, and the files written to the
 * folder are then checked. Because Ok ends the JVM, the Ok test swaps the static task scheduler
 * for a recording stub and installs a security manager whose exit check throws.
 */
package ch.galvovel.logpsychoanalyst.conf;

import static ch.galvovel.logpsychoanalyst.conf.DialogDriver.*;
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.ConfigParser;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.taskscheduler.ScheduledTask;
import ch.galvovel.taskscheduler.TaskScheduler;
import ch.galvovel.tools.GUITools;
import ch.galvovel.tools.JDOMTools;

/**
 * The hosts list (HostsConfigurator) on a hosts folder in a temporary folder. Its Ok and Cancel
 * end the JVM, so Ok is pressed only where a security manager stops the exit.
 */
public class HostsConfiguratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File saved_hosts_dir;
	private HostsConfigurator hosts;
	private JFrame frame;

	@Before
	public void setUp() throws Exception {
		saved_hosts_dir = ConfigParser.hosts_dir;
		ConfigParser.hosts_dir = tmp.getRoot();
		// The configurator and its window are both created on the event thread; createConfigDialog
		// returns the frame that the jobs click in.
		hosts = (HostsConfigurator) onEdt(new Callable() {
			public Object call() { return new HostsConfigurator(); }
		});
		frame = (JFrame) onEdt(new Callable() {
			public Object call() { return hosts.createConfigDialog(); }
		});
	}

	@After
	public void tearDown() {
		frame.dispose();
		ConfigParser.hosts_dir = saved_hosts_dir;
	}

	/**
	 * Counts backup files: a name such as config.123.xml matches, while config.xml does not.
	 */
	private int backups(File dir) {
		String[] names = dir.list();
		int n = 0;
		for (int i = 0; i < names.length; i++) if (names[i].matches("config\\.[0-9]+\\.xml")) n++;
		return n;
	}

	@Test(timeout = 60000)
	public void newEditRemoveHost() throws Throwable {
		// "New host" asks for the domain in an "Input" dialog and then opens the host dialog; Ok
		// there writes config.xml in a folder named after the domain.
		new DialogDriver().on("Input", answer("shop.test")).on("Host configuration", press("Ok"))
			.drive(clicking(frame, "New host"));
		File dir = new File(tmp.getRoot(), "shop.test");
		File config = new File(dir, "config.xml");
		assertTrue(config.isFile());
		assertEquals("shop.test", ((Host) JDOMTools.createObject("ch.galvovel.logpsychoanalyst", config)).getDomainName());
		assertEquals(1, hosts.dataModel.getRowCount());
		assertEquals("shop.test", hosts.dataModel.getValueAt(0, 0));

		// edit by button, then by double click: each save leaves a backup config.<ms>.xml
		hosts.jt_hosts.setRowSelectionInterval(0, 0);
		new DialogDriver().on("Host configuration", press("Ok")).drive(clicking(frame, "Edit host"));
		assertEquals(1, backups(dir));
		new DialogDriver().on("Host configuration", press("Ok")).drive(new Callable() {
			public Object call() {
				// A MOUSE_CLICKED with click count 2 at (5, 5) lands in row 0, the row selected
				// above, and edits the host just as the button does.
				hosts.jt_hosts.dispatchEvent(new MouseEvent(hosts.jt_hosts, MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), 0, 5, 5, 2, false));
				return null;
			}
		});
		assertEquals(2, backups(dir));
		assertTrue(config.isFile());

		// a privacy button opens its information
		JButton b = null;
		// Walks the JButtons in depth-first order until it finds the one with the privacy icon; if
		// no button has it, find throws an index error.
		for (int i = 0; b == null || b.getIcon() != GUITools.privacy16_icon; i++) b = (JButton) find(frame, JButton.class, i);
		final JButton privacy = b;
		new DialogDriver().on("Privacy information", press("OK")).drive(new Callable() {
			public Object call() { privacy.doClick(); return null; }
		});

		// Yes in the confirmation deletes config.xml and the table row.
		new DialogDriver().on("Confirm removing", press("Yes")).drive(clicking(frame, "Remove host"));
		assertFalse(config.exists());
		assertEquals(0, hosts.dataModel.getRowCount());
	}

	@Test(timeout = 60000)
	public void cancelledNewHostWritesNothing() throws Exception {
		new DialogDriver().on("Input", answer("gone.test")).on("Host configuration", press("Cancel"))
			.drive(clicking(frame, "New host"));
		// After Cancel in a new host's dialog, neither a config file nor a row is expected.
		assertFalse(new File(tmp.getRoot(), "gone.test/config.xml").exists());
		assertEquals(0, hosts.dataModel.getRowCount());
	}

	@Test(timeout = 60000)
	public void okWithPeriodicProcessingUncheckedCreatesNoTask() throws Exception {
		final Vector calls = new Vector();
		Field scheduler = TaskScheduler.class.getDeclaredField("default_scheduler");
		scheduler.setAccessible(true);
		// default_scheduler is a private static field, so it is swapped by reflection for a stub
		// that records each create and delete by task name.
		scheduler.set(null, new TaskScheduler() {
			public boolean isPlanificationSupported(int planification_type) { return true; }
			public void create(ScheduledTask task) { calls.add("create " + task.getName()); }
			public void delete(ScheduledTask task) { calls.add("delete " + task.getName()); }
		});
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {}
			// Every permission is allowed except exit, which throws. onEdt rethrows the exception
			// here, so the catch is reached instead of the JVM ending.
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			hosts.cb_launch_scheduled.setSelected(false);
			onEdt(clicking(frame, "Ok"));
			fail("Ok ends the program");
		} catch (SecurityException e) {
			// With periodic processing unchecked, the only call is one delete of the processing
			// task, with no create.
			assertEquals("[delete Loganalyst (process log files)]", calls.toString());
		} finally {
			// Both globals are reset so that later tests run with no security manager and no stub
			// scheduler.
			System.setSecurityManager(null);
			scheduler.set(null, null);
		}
	}
}
