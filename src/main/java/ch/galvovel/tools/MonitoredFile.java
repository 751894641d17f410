/*
 * Records a file, its change listener, and its modification time at construction.
 */
package ch.galvovel.tools;

import java.io.File;

class MonitoredFile {
	File f;
	long last_modified_date;
	FileChangeListener listener;
	
	public MonitoredFile(File f, FileChangeListener listener) {
		this.f = f;
		this.listener = listener;
		// File.lastModified gives zero if the file is missing or unreadable.
		last_modified_date = f.lastModified();
	}
}
