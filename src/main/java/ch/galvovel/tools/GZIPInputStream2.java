package ch.galvovel.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * A GZIPInputStream that also keeps the size of the compressed file and gives access to its
 * Inflater, so the uncompressed size can be estimated from the ratio seen so far
 * (getCompressedFileSize() * getInflater().getTotalOut() / getInflater().getTotalIn()).
 */
public class GZIPInputStream2 extends GZIPInputStream {
	private long compressed_file_size = -1;

	public GZIPInputStream2(InputStream in) throws IOException {
		super(in);
	}

	public long getCompressedFileSize() {
		return compressed_file_size;
	}

	public void setCompressedFileSize(long compressed_file_size) {
		this.compressed_file_size = compressed_file_size;
	}

	/**
	 * The inflater of this stream; its byte counts grow as the stream is read.
	 */
	public Inflater getInflater() {
		return inf;
	}
}
