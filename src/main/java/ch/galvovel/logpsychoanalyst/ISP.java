package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;

import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A class representing an Internet Service Provider.
 */ 
public class ISP {

	/**
	 * name of the ISP
	 */	
	public String name = null;
	
	/**
	 * first IP address of the ISP range
	 */
	public String first_ip = null;
	
	/**
	 * last IP address of the ISP range
	 */
	public String last_ip = null;
	
	/**
	 * country where the ISP is based
	 */
	public String country = null;
	
	/**
	 * time zone in which the ISP is
	 */
	public TimeZone timezone = null;
	
	/**
	 * URL of the ISP
	 */	
	public String isp_url = null;

	/**
	 * URL of the log server
	 */	
	public String log_url = null;

	/**
	 * directory in which are stored the log files
	 */		
	public String log_directory = null;

	/**
	 * log file regular expression 
	 */	
	public String log_file_regexp = null;

	/**
	 * file format of the logs 
	 */	
	public LogFormat	log_format = null;
	
	/**
	 * vector of the default pages
	 */
	private Vector v_default_pages = new Vector();
	
	/**
	 * vector of the aliases
	 */
	private Vector v_aliases = new Vector();
	
	public ISP(){
	}
	
	/**
	 * Copies every field; the two vectors are cloned, so adding to this ISP's lists leaves the
	 * source's lists unchanged, though the elements themselves are shared.
	 */
	public void setData(ISP isp){
		name = isp.name;
		first_ip = isp.first_ip;
		last_ip = isp.last_ip;
		country = isp.country;
		timezone = isp.timezone;
		isp_url = isp.isp_url;
		log_url = isp.log_url;
		log_directory = isp.log_directory;
		log_file_regexp = isp.log_file_regexp;
		log_format = isp.log_format;
		v_default_pages = (Vector)(isp.v_default_pages.clone());
		v_aliases = (Vector)(isp.v_aliases.clone());
	}
	
	/**
	 * Tests if an IP address is inside the range defined by the ISP.
	 * @param ip the IP address to test
	 * @return true if the test succeeded
	 */
	public boolean isInRange(String ip){
		if(ip == null) return false;
		
		long first_ip_long = IPGeographyUtil.getIPAsLong(first_ip);
		long last_ip_long = IPGeographyUtil.getIPAsLong(last_ip);
		long ip_long = IPGeographyUtil.getIPAsLong(ip);
		if( ip_long >= first_ip_long && ip_long <= last_ip_long) return true;
		else return false;
	}
	
	public void setLogDirectory(String dir){
		log_directory = dir;
	}
	
	public String getLogDirectory(){
		return log_directory;
	}
	
	public TimeZone getTimeZone() {
		return timezone;
	}
	
	public void setTimeZone(TimeZone timezone) {
		this.timezone = timezone;
	}
	
	public void setTimeZone(String time_zone_id) {
		timezone = TimeZone.getTimeZone(time_zone_id);
	}
	
	public void setName(String name){
		this.name =name;
	}
	
	public String getName(){
		return name;
	}
	
	public void setLogServerURL(String url){
		log_url = url;
	}
	
	public String getLogServerURL(){
		return log_url;
	}
	
	public void setLogFilenameRegExp(String log_file_regexp){
		this.log_file_regexp = log_file_regexp;
	}
	
	public String getLogFilenameRegExp(){
		return log_file_regexp;
	}
	
	public void setLogFormat(LogFormat log_format) {
		this.log_format = log_format;
	}
	
	public LogFormat getLogFormatAsLogFormat() {
		return log_format;
	}
	
	/**
	 * Returns the fully qualified class name, which setLogFormat(String) can load back.
	 */
	public String getLogFormat() {
		if ( log_format == null ) return null;
		else return log_format.getClass().getName();
	}
	
	/**
	 * A null name, or a class that cannot be loaded or instantiated, leaves the ApacheCombined3
	 * default. Load failures are only printed, never thrown. The class needs a public no-argument
	 * constructor.
	 */
	public void setLogFormat(String log_format_class){
		LogFormat lf = new ApacheCombined3();
		if (log_format_class != null) {
			try {
				lf = (LogFormat)Class.forName(log_format_class).newInstance();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
		this.log_format = lf;
	}
	
	public Enumeration default_pages(){
		return v_default_pages.elements();
	}
	
	public void addDefaultPage(DefaultPage default_page){
		v_default_pages.add(default_page);
	}
	
	/**
	 * Returns the live vector, so changes made by callers affect this ISP.
	 */
	public Vector getDefaultPage(){
		return v_default_pages;
	}
	
	public Enumeration aliases(){
		return v_aliases.elements();
	}
	
	public void addAlias(String alias) {
		// Always throws; aliases must be added as Alias objects.
		throw new RuntimeException("deprecated replaced by addAlias(Alias)");
	}
	
	public void addAlias(Alias alias){
		v_aliases.add(alias);
	}
	
	/**
	 * Returns the live vector, not a copy.
	 */
	public Vector getAlias(){
		return v_aliases;
	}
	
}
