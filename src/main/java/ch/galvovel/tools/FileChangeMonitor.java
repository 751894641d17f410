/*
 * Polls registered files on its own thread by comparing lastModified with the last value seen, and
 * notifies each file's listener of a change. The thread starts in the constructor. stopMonitor and
 * startMonitor pause and resume polling; resuming waits for the old thread to end and starts a
 * fresh Thread running this object's run.
 */
package ch.galvovel.tools;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class FileChangeMonitor extends Thread {

	private Vector files = new Vector();

	// monitoring interval in milliseconds
	private long interval = 1000;

	private boolean running = true;

	// the thread running the monitoring loop: this one, then a new one at each restart
	private Thread monitor = this;

	public FileChangeMonitor() {
		start();
	}

	public void addFileChangeListener(File f, FileChangeListener listener)
	{
		files.addElement(new MonitoredFile(f,listener));
	}

	public void removeFileChangeListener(FileChangeListener listener)
	{
		// Removes only the first registration made with this listener.
		for (int i=0 ; i<files.size() ; i++) {
			if (((MonitoredFile)files.elementAt(i)).listener == listener) {
				files.remove(i);
				break;
			}
		}
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}

	public void checkFiles()
	{
		Enumeration e = files.elements();
		while (e.hasMoreElements()) {
			MonitoredFile mf = (MonitoredFile) e.nextElement();
			long last_modified = mf.f.lastModified();
			// lastModified returns 0 for a missing file: a change to 0 is DELETED, a change from 0
			// is CREATED, anything else MODIFIED.
			if (last_modified != mf.last_modified_date) {
				int type = FileChangeEvent.MODIFIED;
				if (last_modified == 0) type = FileChangeEvent.DELETED;
				if (mf.last_modified_date == 0) type = FileChangeEvent.CREATED;
				mf.last_modified_date = last_modified;
				mf.listener.stateChanged(new FileChangeEvent(mf.f,type));
			}
		}
	}

	public void stopMonitor() {
		running = false;
		monitor.interrupt();
	}

	public void startMonitor() {
		if (running) return;
		// Waits for the stopped loop to exit before a new thread starts.
		try { monitor.join(); } catch (InterruptedException e) { }
		running = true;
		monitor = new Thread(this);
		monitor.start();
	}

	public void run() {
		while (running) {
			checkFiles();
			try {
				sleep(interval);
			}
			catch (Exception e) { }
		}
	}

}
