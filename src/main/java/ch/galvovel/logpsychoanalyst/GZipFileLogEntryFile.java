package ch.galvovel.logpsychoanalyst;

import ch.galvovel.tools.GZIPInputStream2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is an object that represent a compressed file log entry. A file log entry
 * is simply the log entry of a local gzipped file on disk.
 */
public class GZipFileLogEntryFile extends LogEntryFile {
	/**
	 * Assumed ratio of uncompressed to compressed size, used until a stream has been read.
	 */
	public static final int DEFAULT_COMPRESSION_RATIO = 20;
	private File file = null;
	private long file_length = -1;
	private long file_last_modified = -1;
	private GZIPInputStream2 last_opened_stream = null;
	
	public GZipFileLogEntryFile(File file) {
		this.file = file;
		file_length = file.length();
		file_last_modified = file.lastModified();
		super.setFileDate(file_last_modified);
		super.setName(file.getName());
		super.setSourceLength(file_length);
		// Before any read, a 1000-byte file is estimated at 20000 bytes.
		updateContentLength();
	}

	public InputStream createInputStream() throws Exception {
		FileInputStream fis = new FileInputStream(file);
		try {
			last_opened_stream = new GZIPInputStream2(fis);
		} catch (IOException e) {
			// not a gzip file: the file is not left open
			fis.close();
			throw e;
		}
		last_opened_stream.setCompressedFileSize(file_length);
		return last_opened_stream;
	}
	
	/**
	 * The stream from the latest createInputStream, or null after a successful close.
	 */
	public InputStream getLastCreatedInputStream() {
		return last_opened_stream;
	}

	public void close() {
		if (last_opened_stream != null) {
			try {
				last_opened_stream.close();
				// Cleared only if closing succeeds.
				last_opened_stream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public void updateContentLength() {
		// Once a stream has read compressed bytes, the estimate is compressed size × bytes out /
		// bytes in. For example, 1000 compressed bytes with 200 read and 1800 produced gives 9000.
		super.setContentLength (last_opened_stream==null || last_opened_stream.getInflater().getTotalIn()==0?
			DEFAULT_COMPRESSION_RATIO*file_length : // default is 20 times the compressed size
		last_opened_stream.getCompressedFileSize()* last_opened_stream.getInflater().getTotalOut() /last_opened_stream.getInflater().getTotalIn()); // estimated from the compression ratio seen so far
	}
}
