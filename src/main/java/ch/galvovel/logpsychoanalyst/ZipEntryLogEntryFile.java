package ch.galvovel.logpsychoanalyst;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class is an object that represent the log entry of one entry of a local .zip file.
 */
public class ZipEntryLogEntryFile extends LogEntryFile {
	private ZipEntry entry = null;
	private ZipFile zip_file = null;
	
	public ZipEntryLogEntryFile(ZipEntry entry, ZipFile zip_file) {
		// Name, date and both lengths come from the zip directory; the entry is not read here.
		this.entry = entry;
		this.zip_file = zip_file;
		super.setName(entry.getName());
		super.setFileDate(entry.getTime());
		super.setSourceLength(entry.getCompressedSize());
		super.setContentLength(entry.getSize());
	}

	/**
	 * Each call opens a new stream on the entry, which the caller must close.
	 */
	public InputStream createInputStream() throws Exception {
		return zip_file.getInputStream(entry);
	}

}
