/*
 * Wraps a RAR-style archive by running the unrar executable as a child process and parsing or
 * discarding its text output. The static block locates the executable once per class load and
 * fails class initialization with a RuntimeException if neither location exists. The constructor
 * lists the archive at once, so entries() and size() reflect that listing. getInputStream extracts
 * one entry into a per-archive folder under the system temp directory and opens it. close, also
 * reached from finalize, closes every stream handed out and deletes that folder.
 */
package ch.galvovel.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompressedFile {
	
	private static File unrar_exe;
	private static File global_temp_directory;
	
	private File temp_directory = null;
	private Vector open_streams = new Vector();
	
	File compressed_file = null;
	
	Vector entries = new Vector();
	
	static {
		// Looks first under the WinRAR folder of the Program Files directory read from the
		// environment, then falls back to a path relative to the working directory.
		unrar_exe = new File(DOSCommands.getenv("ProgramFiles")+"/WinRAR/unrar.exe");
		if (!unrar_exe.exists()) {
			unrar_exe = new File("lib/unrar.exe");
		}
		if (!unrar_exe.exists()) {
			throw new RuntimeException("unable to find "+unrar_exe.getAbsolutePath());
		}
		// Shared parent of every per-archive extraction folder; close removes it once it is empty.
		global_temp_directory = new File(System.getProperty("java.io.tmpdir")+File.separatorChar+"ch.galvovel.tool"+File.separatorChar);
	}

	public CompressedFile(File compressed_file) {
		this.compressed_file = compressed_file;
		// Named after the archive's file name only, not its full path.
		temp_directory = new File(global_temp_directory,compressed_file.getName());
		computeEntries();
	}
	
	/**
	 * Uncompresses the contents of the compressed file into the specified directory.
	 */
	public void uncompressTo(File out_directory) {
		try {
			Runtime r = Runtime.getRuntime();
			// The x command extracts with stored folder paths and -y answers yes to every prompt;
			// the trailing backslash makes unrar treat the output path as a folder.
			String[] command = {unrar_exe.getAbsolutePath(), "x", "-y", compressed_file.getAbsolutePath(), out_directory.getAbsolutePath()+"\\"};
			Process pr = r.exec(command);
			InputStream stdinp = pr.getInputStream();
		    BufferedReader brinp = new BufferedReader(new InputStreamReader(stdinp));
		    // drain the output of unrar
		    while (brinp.readLine() != null)
		    {
		    }
		    brinp.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void close() {
		Enumeration e = open_streams.elements();
		while (e.hasMoreElements()) {
			InputStream in = (InputStream) e.nextElement();
			try {
				in.close();
			}
			catch (Exception e2) {
				// nothing
			}
		}
		// Streams are closed first so the extracted files are no longer held open when their
		// folder is deleted.
		DiskTools.deltree(temp_directory);
		if (global_temp_directory.exists() && global_temp_directory.listFiles().length==0) {
			global_temp_directory.delete();
		}
	}

	public Enumeration entries() {
		return entries.elements();
	}
	
	private void computeEntries() {
		// unrar v Completename.rar => liste les entrées du fichier rar
		try {
			Runtime r = Runtime.getRuntime();
			Process pr = r.exec(new String[] {unrar_exe.getAbsolutePath(), "v", compressed_file.getAbsolutePath()});
			InputStream stdinp = pr.getInputStream();
		    BufferedReader brinp = new BufferedReader(new InputStreamReader(stdinp));
		    String lineinp = null;
		    // skip useless lines
		    Pattern pat_tiret = Pattern.compile("\\-+");
		    // Everything up to and including the first line made only of dashes is header text.
		    while ((lineinp = brinp.readLine()) != null) {
		    	Matcher m = pat_tiret.matcher(lineinp);
				if (m.matches()) {
					break;
				}
		    }
		    // begin reading to compute the entries
		    Pattern pat_parse = Pattern.compile("\\s+(\\d+)\\s+(\\d+)");
		    // Each entry spans two lines: its name after one leading character, then a line whose
		    // first two numbers are the unpacked and packed sizes; a second dashes line ends the
		    // list.
		    while ((lineinp = brinp.readLine()) != null) {
		    	
		    	Matcher m = pat_tiret.matcher(lineinp);
				if (m.matches()) {
					break;
				}
		    	String name = lineinp.substring(1);
		    	CompressedEntry entry = new CompressedEntry(name);
		    	lineinp = brinp.readLine();
		    	if (lineinp == null) throw new RuntimeException("bad entry format: no more lines");
		    	m = pat_parse.matcher(lineinp);
		    	// Example: a line "   1024    512  50%" gives size 1024 and packed size 512; if no
		    	// number pair is found the entry is dropped, though its name line is still
		    	// consumed.
		    	if (m.find()) {
		    		entry.setCompressedSize(Long.parseLong(m.group(2)));
		    		entry.setSize(Long.parseLong(m.group(1)));
		    		System.out.println(lineinp);
		    		System.out.println(entry);
		    		entries.add(entry);
		    	}
		    }
		    brinp.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets garbage collection run close if the caller never did.
	 */
	protected void finalize() {
		close();
	}

	public CompressedEntry getEntry(String name) {
		return null;
	}

	public InputStream getInputStream(CompressedEntry entry) {
		try {
			Runtime r = Runtime.getRuntime();
			// Same extraction as uncompressTo, limited to the one named entry and written under
			// this archive's temp folder.
			String[] command = {unrar_exe.getAbsolutePath(), "x", "-y", compressed_file.getAbsolutePath(), entry.getName(), temp_directory.getAbsolutePath()+"\\"};
			Process pr = r.exec(command);
			InputStream stdinp = pr.getInputStream();
		    BufferedReader brinp = new BufferedReader(new InputStreamReader(stdinp));
		    // drain the output of unrar
		    while (brinp.readLine() != null)
		    {
		    }
		    brinp.close();
		    InputStream in = new FileInputStream(new File(temp_directory,entry.getName()));
		    // Recorded so close can close it; the caller may also close it earlier.
		    open_streams.add(in);
		    return in;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getName() {
		return compressed_file.getName();
	}

	public int size() {
		return entries.size();
	}

}
