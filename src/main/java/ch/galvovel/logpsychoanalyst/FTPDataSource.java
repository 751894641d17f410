/*
 * Downloads web server log files from an FTP server into the host's configuration directory, then
 * hands the local files over as log input streams. The server name or IP is resolved and looked up
 * in the default ISP database; a match supplies the time zone, remote directory, file name pattern
 * and log format through setConfigFromISP. downloadLogFiles needs a local directory, a remote
 * directory and a pattern, so setHost and either a known ISP or the setters must come first.
 * getLogInputStreams downloads first when autoDownload is on, then reads every file in the
 * download folder.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.database.ISPDatabase;
import ch.galvovel.logpsychoanalyst.database.ISPDatabaseParser;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Class used to interface the log files that come from an ftp server.
 * This class takes the log files from the specified ftp server and store them in the config directory.
 */
public class FTPDataSource extends DataSource {
	/**
	 * Dotted IP of the server; setServerIP fills it only while it is null, but setISPdataFromIP
	 * still overwrites it whenever a name resolves to a dotted address.
	 */
	private String ip_server = null;
	String ftp_server = null, ftp_username = null, ftp_password = null;
	/**
	 * ISP given through addISP or copied by setData; getISP wraps it in a one-element Vector.
	 */
	private ISP isp = null;
	/**
	 * Remote log directory, kept with a trailing slash by setDistantDirectory so a file name can
	 * be appended directly.
	 */
	private String ftp_directory = null;
	/**
	 * Pattern that a whole remote file name must match to be downloaded.
	 */
	private String log_file_regexp = null;
	private File local_log_directory = null;
	
	/**
	 * The XML comment documents the configuration syntax for this source; no host is set here, so
	 * local_log_directory stays null and downloadLogFiles returns early until setHost is called.
	 */
	public FTPDataSource() {
		this.xml_comment = 
			"\n\n" +
			"  FTP Data Source: log files are downloaded from a FTP server.\n" +
			"    The information about the connection are shared in two: the server name,\n" +
			"    username and password are given here, while the informations about the\n" +
			"    way the log files are stored is given by information from isp_database.xml.\n" +
			"    Thus, to have a FTPDataSource, the ISP must be in the ISP database.\n" +
			"  \n" +
			"    Syntax:\n" +
			"      <FTPDataSource serverName=\"url of the ftp server\"\n" +
			"                     [serverIP=\"ip address of the server\"]\n" +
			"                     username=\"the username\"\n" +
			"                     password=\"the password\"\n" +
			"                     autoDownload=\"true|false\">\n" +
			"         [<Alias name=\"any web address leading to this web site\"/>]\n" +
			"      </FTPDataSource>\n" +
			"\n" +
			"    Notes:\n" +
			"      1) the 'serverIP' is not mandatory if the domain name->IP\n" +
			"         conversion can be done automatically (internet connection\n" +
			"         required).\n";
	}
	
	public FTPDataSource(Host host) {
		this.xml_comment = 
			"\n\n" +
			"  FTP Data Source: log files are downloaded from a FTP server.\n" +
			"    The information about the connection are shared in two: the server name,\n" +
			"    username and password are given here, while the informations about the\n" +
			"    way the log files are stored is given by information from isp_database.xml.\n" +
			"    Thus, to have a FTPDataSource, the ISP must be in the ISP database.\n" +
			"  \n" +
			"    Syntax:\n" +
			"      <FTPDataSource serverName=\"url of the ftp server\"\n" +
			"                     [serverIP=\"ip address of the server\"]\n" +
			"                     username=\"the username\"\n" +
			"                     password=\"the password\"\n" +
			"                     autoDownload=\"true|false\">\n" +
			"         [<Alias name=\"any web address leading to this web site\"/>]\n" +
			"      </FTPDataSource>\n" +
			"\n" +
			"    Notes:\n" +
			"      1) the 'serverIP' is not mandatory if the domain name->IP\n" +
			"         conversion can be done automatically (internet connection\n" +
			"         required).\n";
		// Builds the download directory, statistics setup and source name from the host.
		this.setHost(host);
	}
	
	/**
	 * Copies the settings of the given data source.
	 */
	 public void setData(DataSource ds) {
		super.setData(ds);
		// The argument must be an FTPDataSource, or the cast throws ClassCastException.
		FTPDataSource ftpSource = (FTPDataSource)ds;
		 this.ip_server = ftpSource.getServerIP();
		 this.ftp_server = ftpSource.getServerName();
		 this.ftp_username = ftpSource.getUsername();
		 this.ftp_password = ftpSource.getPassword();
		 this.isp = ftpSource.getIspAsIsp();
		 this.ftp_directory = ftpSource.getDistantDirectory2();
		 this.log_file_regexp = ftpSource.getLogFilenameRegExp2();
		 this.local_log_directory = ftpSource.getLocalLogDirectory();
		 this.xml_comment = ftpSource.getXMLComment();
	 }
	 
	 public void setHost(Host host) {
		this.host = host;
		// Downloads go into "ftp_datasource" under the host configuration directory. mkdir creates
		// only this last level, so the configuration directory must already exist; while the host
		// has none yet (config file being read), nothing is created.
		local_log_directory = new File(host.getConfigDirectory(), "ftp_datasource");
		if (host.getConfigDirectory() != null && !local_log_directory.exists()) local_log_directory.mkdir();
		setStatisticsBuilder(new HTTPStatisticsBuilder());
		setStatisticsClass(HTTPStatistics.class);
		// The host's domain name becomes this source's name.
		source_name = host.getDomainName();
	}

	public File getLocalLogDirectory() {
		return local_log_directory;
	}
	
	public void setServerIP(String ip) {
		// Only the first IP given is kept and looked up; later calls are ignored.
		if (ip_server == null) {
			ip_server = ip;
			setISPdataFromIP(ip);
		}
	}
	
	/**
	 * If the given ip corresponds to a site name, it will be converted.
	 */
	private void setISPdataFromIP(String ip) {
		if (ip == null) return;
		// If resolution fails the given text is kept as is, so an unresolvable name fails the
		// dotted-address test below and no ISP is looked up.
		String resolvedIp = ip;
		try {
			resolvedIp = InetAddress.getByName(ip).getHostAddress();
		} catch (java.net.UnknownHostException e) {}

		// Only a digits-and-dots result counts as an address; a host name resolving to a dotted
		// IPv4 address passes, while an IPv6 result containing colons does not.
		if (resolvedIp.matches("[\\d\\.]+")) { // it is an IP address
			ip_server = resolvedIp;
			ISPDatabase isp_database = ISPDatabaseParser.getDefaultDatabase();
			ISP isp = isp_database.getISP(resolvedIp);
			if (isp != null) {
				// Prints the matched ISP name, sets the country from the IP, then applies the
				// ISP's settings.
				System.out.println(isp.name);
				setCountry(IPGeographyUtil.getCountryCode(resolvedIp));
				setConfigFromISP(isp);
			}
		}
	}

	/** 
	 * Set the configuration from the given ISP.
	 */
	public void setConfigFromISP(ISP isp) {
		// Overwrites time zone, remote directory, file pattern and log format with the ISP's
		// values; the directory gets its trailing slash through setDistantDirectory.
		this.setTimeZone(isp.getTimeZone());
		this.setDistantDirectory(isp.getLogDirectory());
		this.setLogFilenameRegExp(isp.getLogFilenameRegExp());
		setLogFormat(isp.getLogFormatAsLogFormat());
	}
	
	public String getServerIP() {
		return ip_server;
	}

	/**
	 * Set the ISP data from which to get the configuration.
	 */
	public void addISP(ISP isp) {
		this.isp = isp;
		setConfigFromISP(isp);
	}
	
	public Vector getISP() {
		// The Vector always holds exactly one element, which is null when no ISP was added.
		Vector v = new Vector();
		v.add(isp);
		return v;
	}
	
	public ISP getIspAsIsp() {
		return isp;
	}
	
	public void setServerName(String name) {
		// Stores the name as given, then resolves it; when it resolves to a dotted IP, that IP
		// replaces the server IP and a known ISP loads its settings.
		ftp_server = name;
		setISPdataFromIP(name);
	}
	
	public String getServerName() {
		return ftp_server;
	}
	
	public void setUsername(String username) {
		ftp_username = username;
	}
	
	public void setPassword(String password) {
		ftp_password = password;
	}
	
	public String getUsername() {
		return ftp_username;
	}
	
	public String getPassword() {
		return ftp_password;
	}
	
	/**
	 * Set the directory in which to look for the access logs
	 */
	public void setDistantDirectory(String ftp_directory) {
		this.ftp_directory = ftp_directory;
		// Appends a missing slash so the retrieve path is formed by plain concatenation: "logs"
		// becomes "logs/", and a file "access.log" is fetched as "logs/access.log". A null
		// directory stays null, which stops downloadLogFiles.
		if (ftp_directory != null && !ftp_directory.endsWith("/")) {
			this.ftp_directory = this.ftp_directory + '/';
		}
	}
	
	public String getDistantDirectory2() {
		return ftp_directory;
	}
	
	public void setLogFilenameRegExp(String log_file_regexp) {
		this.log_file_regexp = log_file_regexp;
	}
	
	public String getLogFilenameRegExp2() {
		return log_file_regexp;
	}
	
	/** Download the log files and store them in a config subdirectory.
	  * Already downloaded files are not downloaded again.
	  * @return the input streams of the log files in the download directory.
	 */
	public InputStreamVector getLogInputStreams() {
		//before getting log inputstreams, we download log files from the remote FTP (if autoDownload is on)
		if (isAutoDownloadUsed()) downloadLogFiles();
		// get all files in download directory to generate LogFiles objects
		File[] files = local_log_directory.listFiles();
		// Lists everything in the download folder, not only files fetched now, and passes true
		// where FileDataSource passes its recursion flag.
		return getLogInputStreams(files, true);
	}
	
	public void downloadLogFiles() {
		// The flag is fixed, so diagnostics are always printed.
		boolean debug = true;
		// Each missing setting aborts with a message before any network access.
		if (local_log_directory == null || !local_log_directory.exists()) {
			if (debug) System.out.println("FTPDataSource.downloadLogFiles(): error, local_directory doesn't exist. Log files were not downloaded.");
			return;
		}
		if (ftp_directory == null) {
			if (debug) System.out.println("FTPDataSource.downloadLogFiles(): error, ftp_directory cannot be null. Log files were not downloaded.");
			return;
		}
		if (log_file_regexp == null) {
			if (debug) System.out.println("FTPDataSource.downloadLogFiles(): error, log_file_regexp cannot be null. Log files were not downloaded.");
			return;
		}
		
		boolean error = false;
		FTPClient ftpClient = null;
		try {
			ftpClient = new FTPClient();
			// Connect throws on an unknown or unreachable host; those cases land in the catch
			// blocks below.
			ftpClient.connect(ftp_server);
			if (debug) System.out.println("Connected to " + ftp_server + ".");
			if (debug) System.out.print(ftpClient.getReplyString());
			int reply = ftpClient.getReplyCode();
			// A greeting that is not a positive completion reply means the server refused;
			// disconnect and stop.
			if (!FTPReply.isPositiveCompletion(reply)) {
					ftpClient.disconnect();
					if (debug) System.err.println("FTP server refused connection (bad server name or no internet connection).");
					return;
			}
			if (debug) System.out.println("Login...");
			// The listing and download run whether or not login succeeds; the result is only
			// printed.
			boolean logged = ftpClient.login(ftp_username, ftp_password);
			if (logged) {
				if (debug) System.out.println("Login passed.");
			} else if (debug) System.out.println("Login failed!!");
			FTPFile[] files = ftpClient.listFiles(ftp_directory);
			if (debug) System.out.println("Files:");
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			long downloaded_size = 0;
			for (int i = 0; i < files.length; i++) {
				boolean success = false;
				if (debug) System.out.print("  " + files[i]);
				String name = files[i].getName();
				// String.matches needs the whole name to match, unlike the prefix test used by
				// FileDataSource.
				if (name.matches(log_file_regexp)) {
					// The extension is the text after the last dot; with no dot, lastIndexOf gives
					// -1 and the whole name is used, so "accesslog" gives the extension
					// "accesslog".
					String name_extension = name.substring(name.lastIndexOf('.')+1);
					if (debug) System.out.print("  *");
					// Local names depend only on the day of the remote timestamp and the
					// extension: "access.log.gz" becomes "access_log_<yyyyMMdd>.gz". Two remote
					// files of the same day and extension map to one local name, so only the first
					// one fetched is kept.
					String local_name = "access_log_" + df.format(files[i].getTimestamp().getTime()) + "." + name_extension;
					File local_file = new File(local_log_directory, local_name);
					// An existing local file is skipped; this is what prevents downloading it
					// again.
					if (!local_file.exists()) {
						// Binary mode keeps compressed logs byte-exact.
						ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
						BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(local_file));
						try {
							success = ftpClient.retrieveFile(ftp_directory+files[i].getName(), out);
							if (success) {
								// Adds the listed remote size, for successful transfers only.
								downloaded_size += files[i].getSize();
							} else if (debug) System.out.println("error downloading the file!!");
						} finally {
							out.close();
							// A failed or broken transfer leaves no file, so the next run fetches it again.
							if (!success) local_file.delete();
						}
					}
				}
				if (debug) System.out.println();
			}
			if (debug) System.out.println(downloaded_size + " bytes downloaded.");
			ftpClient.logout();
		} catch (UnknownHostException e) {
			// Connection and other errors are printed and swallowed; the method never throws and
			// returns no status to its caller.
			error = true;
			System.out.println("Error: could not connect to the FTPDataSource (ConnectException). Maybe there is no internet connection or the host is not responding.");
		}catch(ConnectException ce){
			error = true;
			System.out.println("Error: could not connect to the FTPDataSource (ConnectException). Maybe there is no internet connection or the host is not responding.");
		} catch(NoRouteToHostException e) {
			error = true;
			System.out.println("Error: could not connect to the FTPDataSource (NoRouteToHostException). Maybe there is no internet connection.");
		} catch (IOException e) {
			error = true;
			e.printStackTrace();
		} catch(Exception ex) {
			error = true;
			ex.printStackTrace();
		} finally {
			try {
				// Runs on every path, including the early return after a refused greeting and
				// every exception; an error while disconnecting is ignored.
				if (ftpClient != null && ftpClient.isConnected()) ftpClient.disconnect();
			} catch (IOException e) {}
		}
	}

	public String getType() {
		return "FTP";
	}

}
