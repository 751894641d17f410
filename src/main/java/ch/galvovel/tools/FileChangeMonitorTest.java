/*
 * Manual check that watches one file and prints each event for one second, then stops the monitor
 * and restarts it after another second.
 */
package ch.galvovel.tools;

import java.io.File;

class FileChangeMonitorTest {
	
	public final static void main(String[] args) {
		FileChangeListener listener = new FileChangeListener() {
			public void stateChanged(FileChangeEvent e) {
				System.out.println(e.toString());
			}
		};
		
		FileChangeMonitor fcm = new FileChangeMonitor();
		fcm.addFileChangeListener(new File("FileChangeMonitorTest.bat"),listener);
		try { Thread.sleep(1000); } catch (Exception e2) { }
		fcm.stopMonitor();
		try { Thread.sleep(1000); } catch (Exception e2) { }
		fcm.startMonitor();
	}

}
