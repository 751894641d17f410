/*
 * Checks that FileChangeMonitor reports the creation, modification and deletion of a watched file
 * to its listener, both on its first run and after a stop and restart. Both tests create the
 * monitor through monitor(), which collects each event's text in a synchronized Vector. Each test
 * then polls with waitFor and stops the monitor in a finally block so its checking does not
 * outlive the test.
 */
package ch.galvovel.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileChangeMonitorTests {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listenerHearsCreationModificationAndDeletion() throws Exception {
		final List<String> heard = new Vector<String>();
		File f = new File(tmp.getRoot(), "watched.bat");
		FileChangeMonitor fcm = monitor(f, heard);
		try {
			new FileWriter(f).close();
			waitFor(heard, 1);
			// Moves the timestamp 5 seconds ahead so the change is seen even when the file system
			// keeps only coarse modification times.
			f.setLastModified(f.lastModified() + 5000);
			waitFor(heard, 2);
			f.delete();
			waitFor(heard, 3);
		} finally {
			fcm.stopMonitor();
		}
		assertEquals("CREATED: " + f, heard.get(0));
		assertEquals("MODIFIED: " + f, heard.get(1));
		assertEquals("DELETED: " + f, heard.get(2));
	}

	@Test(timeout = 5000)
	public void restartedMonitorWatchesInTheBackground() throws Exception {
		final List<String> heard = new Vector<String>();
		File f = new File(tmp.getRoot(), "watched.bat");
		FileChangeMonitor fcm = monitor(f, heard);
		fcm.stopMonitor();
		fcm.startMonitor(); // returns, as in the demo, while the monitor goes on
		try {
			new FileWriter(f).close();
			waitFor(heard, 1);
		} finally {
			fcm.stopMonitor();
		}
		// Comparing the whole list checks that exactly one event, the creation, was heard after
		// the restart.
		assertEquals("[CREATED: " + f + "]", heard.toString());
	}

	/** A monitor checking every 50 ms that adds each event on f to heard. */
	private static FileChangeMonitor monitor(File f, final List<String> heard) {
		FileChangeMonitor fcm = new FileChangeMonitor();
		fcm.setInterval(50);
		fcm.addFileChangeListener(f, new FileChangeListener() {
			public void stateChanged(FileChangeEvent e) {
				heard.add(e.toString());
			}
		});
		return fcm;
	}

	private static void waitFor(List<String> heard, int n) throws InterruptedException {
		// Waits at most about 2 seconds (100 × 20 ms) and returns quietly if the events do not
		// come; the assertions afterwards then report what is missing.
		for (int i = 0; i < 100 && heard.size() < n; i++)
			Thread.sleep(20);
	}
}
