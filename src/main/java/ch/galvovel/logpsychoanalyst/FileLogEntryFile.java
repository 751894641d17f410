package ch.galvovel.logpsychoanalyst;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * This class is an object that represent a file log entry. A file log entry
 * is simply the log entry of a local file on disk.
 */
public class FileLogEntryFile extends LogEntryFile {
	private File file = null;
	private long file_length = -1;
	private long file_last_modified = -1;
	
	public FileLogEntryFile(File file) {
		// Length and date are read once here. Later changes to the file are not seen.
		this.file = file;
		file_length = file.length();
		file_last_modified = file.lastModified();
		super.setFileDate(file_last_modified);
		super.setName(file.getName());
		super.setContentLength(file_length);
	}

	/**
	 * Each call opens a new stream, which the caller must close.
	 */
	public InputStream createInputStream() throws Exception {
		return new FileInputStream(file);
	}

}
