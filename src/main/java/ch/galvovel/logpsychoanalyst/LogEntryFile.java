package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.logformat.LogFormat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * use an InputStream to create the log file. 
 * 
 */ 
public abstract class LogEntryFile {
	
	// first entry date of this file, that is the first date in this file's log entries.
	// This information is absolutely necessary to sort each log files into the real log chronological order.
	// This field is lazily evaluated, i.e. the first request is made by getFirstEntryDate get method.
	private long first_entry_date = -1;
	
	// the modification date of the file in the source directory
	private long source_last_modified_date = -1; 
	
	// the length of the file in the source directory
	private long source_length = -1;
	
	// the length of the content data once it has been uncompressed
	private long content_length = -1;
	
	// the previous length of the content data
	// used when updating and log file
	private long previous_content_length = -1;
	
	// name of this log file
	private String name = null;
	
	// link to the log format to use
	private LogFormat log_format = null;
	
	// link to the data source
	private DataSource data_source = null;
	
	public void setLogFormat(LogFormat log_format) {
		this.log_format = log_format;
	}
	
	public void setDataSource(DataSource data_source) {
		this.data_source = data_source;
	}
	
	public void close() {
	}
	
	/**
	 * Each call should return a stream positioned at the start of the content, because
	 * getFirstEntryDate reads its first entries and then closes it.
	 */
	public abstract InputStream createInputStream() throws Exception;
	
	/**
	 * Computed on the first call by parsing the entries up to the first one that is not corrupted.
	 * log_format must be set first, and its reader is replaced. The stream is closed in any case.
	 * On failure the trace is printed and the value stays -1, so the next call tries again.
	 */
	public long getFirstEntryDate(){
	    if (first_entry_date<0){
	    	InputStream is = null;
	    	try {
	    		is = createInputStream();
	    		log_format.setBufferedReader(new BufferedReader(new InputStreamReader(is)));
	    		// A corrupted line keeps the date of an earlier parse, so the first sound entry gives it.
	    		String entry;
	    		do {
	    			log_format.parse(entry = log_format.getNextEntry());
	    		} while (entry != null && log_format.isCorrupted());
	    		if (!log_format.isCorrupted())
	        		first_entry_date = log_format.getDate().getTimeInMillis();
	    	} catch ( Exception e ) {
	    		e.printStackTrace();
	    	} finally {
	    		try { if (is != null) is.close(); } catch ( Exception e ) { e.printStackTrace(); }
	    	}
	    }
	    return first_entry_date;
	}
	
	/**
	 * Always throws; the date is only ever set by getFirstEntryDate.
	 */
	public void setFirstEntryDate(long first_entry_date) {
		throw new RuntimeException("not implemented yet");
	}
	
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public long getFileDate(){
	    return source_last_modified_date;
	}
	
	public void setFileDate(long date){
	    source_last_modified_date = date;
	}
	
	public long getSourceLength(){
	    return source_length;
	}
	
	public void setSourceLength(long source_length){
	    this.source_length = source_length;
	}
	
	public long getContentLength(){
	    return content_length;
	}
	
	public void setContentLength(long content_length){
		// Keeps the old value for getPreviousContentLength; after the first call the previous
		// length is -1.
		previous_content_length = this.content_length;
	    this.content_length = content_length;
	}
	
	/**
	 * Keeps the length, so that its growth since the last call is 0; subclasses may override it.
	 */
	public void updateContentLength(){
		setContentLength(getContentLength());
	}
	
	public long getPreviousContentLength(){
	    return previous_content_length;
	}
	
}
