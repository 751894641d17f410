/*
 * Reads log files from a local directory, or from a single file, given either relative to the
 * host's configuration directory or as an absolute path. setHost turns the stored directory text
 * into local_log_directory, so setDirectory(String) must come before setHost to have any effect.
 * getLogInputStreams keeps subdirectories and files whose name begins with a match of the file
 * pattern, and passes them on together with the recursion flag.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.report.HTTPStatistics;
import ch.galvovel.logpsychoanalyst.report.HTTPStatisticsBuilder;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class FileDataSource extends DataSource {
	/**
	 * The empty default matches at the start of every name, so all files are taken.
	 */
	private String log_file_regexp = "";
	private File local_log_directory = null;
	/**
	 * Directory text from the configuration; set to "file_datasource" if it is still null when
	 * setHost runs.
	 */
	private String relative_dir = null;
	private boolean recursive = true;
	
	/**
	 * The XML comment documents the configuration syntax; no host is set, so the directory stays
	 * null until setHost is called.
	 */
	public FileDataSource() {
		this.xml_comment = 
			"\n\n" +
			" FileDataSource: directory which contains the log files. Can be recursive or not.\n" +
			"  The filePattern contain the regular expression which is used to match the files names which will be used. By default, match all files. It is matched from the start of the file name (dont specify the file extension to allow all extensions, like .txt, .gz, .zip)\n" +
			"  The directory is relative to the current configuration file.\n" +
			"  The file data source can contain more than one alias.\n" +
			"\n"+
			"    <FileDataSource directory=\"directory which contains the log files, relative to the present config file\"\n" +
			"                    [recursive=\"recursive parsing directories, true|false, default value is true\"]\n" +
			"                    [filePattern=\"a java.util.regex.Pattern text pattern format that represent which files should be taken, by default all files\"]\n" +
			"                    country=\"the 2-letter country code of the server which produced these log files\"\n" +
			"                    timeZone=\"the 2-letter timezone id of the server which produced these log files\"\n" +
			"                    logFormat=\"ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3\">\n" +
			"       [<Alias name=\"other url that lead to the same web site, without the 'http://' prefix\"/>]*\n"+
			"       [<RobotTrap url=\"the name of a page which should be viewed by robots only, e.g. /iamabot.html\"/>]*\n"+
			"    </FileDataSource>\n"+
			"   ";
	}
	
	/**
	 * @param host the host whose configuration directory contains the log directory
	 */
	public FileDataSource(Host host) {
		this.xml_comment = 
			"\n\n" +
			" FileDataSource: directory which contains the log files. Can be recursive or not.\n" +
			"  The filePattern contain the regular expression which is used to match the files names which will be used. By default, match all files. It is matched from the start of the file name (dont specify the file extension to allow all extensions, like .txt, .gz, .zip)\n" +
			"  The directory is relative to the current configuration file.\n" +
			"  The file data source can contain more than one alias.\n" +
			"\n"+
			"    <FileDataSource directory=\"directory which contains the log files, relative to the present config file\"\n" +
			"                    [recursive=\"recursive parsing directories, true|false, default value is true\"]\n" +
			"                    [filePattern=\"a java.util.regex.Pattern text pattern format that represent which files should be taken, by default all files\"]\n" +
			"                    country=\"the 2-letter country code of the server which produced these log files\"\n" +
			"                    timeZone=\"the 2-letter timezone id of the server which produced these log files\"\n" +
			"                    logFormat=\"ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3\">\n" +
			"       [<Alias name=\"other url that lead to the same web site, without the 'http://' prefix\"/>]*\n"+
			"       [<RobotTrap url=\"the name of a page which should be viewed by robots only, e.g. /iamabot.html\"/>]*\n"+
			"    </FileDataSource>\n"+
			"   ";
		this.setHost(host);
	}
	
	/**
	 * Copies the settings of the given data source.
	 */
	public void setData(DataSource ds) {
		super.setData(ds);
		FileDataSource fileSource = (FileDataSource)ds;
		// Reads the fields directly, so the argument must be a FileDataSource or the cast throws
		// ClassCastException.
		this.log_file_regexp = fileSource.log_file_regexp;
		this.local_log_directory = fileSource.local_log_directory;
		this.relative_dir = fileSource.relative_dir;
		this.recursive = fileSource.recursive;
	}
	
	public void setHost(Host host) {
		this.host = host;
		if (relative_dir == null) relative_dir = "file_datasource";
		File dir = new File(relative_dir);
		// An absolute path is used as is and never created. A relative one is created under the
		// configuration directory if missing, once the host has that directory.
		if (dir.isAbsolute()) local_log_directory = dir;
		else {
			// For example, "logs" with configuration directory C gives C/logs; with a null
			// configuration directory the File is relative to the working directory and is not
			// created.
			local_log_directory = new File(host.getConfigDirectory(), relative_dir);
			if (!local_log_directory.exists() && host.getConfigDirectory() != null) local_log_directory.mkdir();
		}
		setStatisticsBuilder(new HTTPStatisticsBuilder());
		setStatisticsClass(HTTPStatistics.class);
	}
	
	public void setDirectory(File directory) {
		// Sets the directory directly; a later setHost recomputes it from the stored text and
		// replaces it.
		this.local_log_directory = directory;
	}
	
	public void setDirectory(String directory) {
		// Only stored; local_log_directory changes at the next setHost.
		this.relative_dir = directory;
	}
	
	public File getDirectory() {
		return local_log_directory;
	}
	
	public boolean isRecursive() {
		return recursive;
	}
	
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	
	public void setRecursive(String recursive) {
		// Only "true", in any case, gives true; null or any other text gives false.
		this.recursive = Boolean.valueOf(recursive).booleanValue();
	}
	
	public String getRecursive() {
		// Gives "true" or "false".
		return ""+recursive;
	}
	
	public void setFilePattern(String log_file_regexp) {
		this.log_file_regexp = log_file_regexp;
	}
	
	public String getFilePattern() {
		return log_file_regexp;
	}
	
	public InputStreamVector getLogInputStreams() {
		File[] files = null;
		System.out.println(local_log_directory.getAbsolutePath());
		// Accepts the subdirectories, descending into them is left to getLogInputStreams with
		// isRecursive, and the files whose name starts with a match of the file pattern.
		final Pattern file_pattern = Pattern.compile(log_file_regexp);
		// When the path is not a directory it is used alone as a single file, whether or not it
		// exists.
		if (local_log_directory.isDirectory()) files = local_log_directory.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory() || file_pattern.matcher(file.getName()).lookingAt();
			}
		});
		else files = new File[]{local_log_directory};
		System.out.println("XXXfiles :"+files.length);
		return getLogInputStreams(files, isRecursive());
	}
	
	public String getSourceName() {
		return local_log_directory.getAbsolutePath();
	}
	
	public String getType() {
		return "File";
	}

}
