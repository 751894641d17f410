/*
 * Filters files for both Swing file choosers and java.io directory listings: a regular file passes
 * when its name starts with the prefix and ends with the suffix or ".zip", and a directory passes
 * only when recursive is set.
 */
package ch.galvovel.logpsychoanalyst;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class PrefixSuffixFileFilter
 extends FileFilter
 implements java.io.FileFilter {

  private String prefix;
  private String suffix;
  private String description;
  private boolean recursive;


  public PrefixSuffixFileFilter(String prefix, String suffix, String description, boolean recursive) {
    this.prefix=prefix;
    this.suffix=suffix;
    this.description=description;
    this.recursive=recursive;
  }

  /**
   * Example with prefix "access" and suffix ".log": "access.log" and "access.log.zip" pass,
   * "error.log" fails, and a directory named "access.log" fails unless recursive is true.
   */
  public boolean accept(File f) {
    String name=f.getName();
    if(
      (name.startsWith(prefix) && (name.endsWith(suffix) || name.endsWith(".zip"))
       && !f.isDirectory()
      ) || (f.isDirectory() && recursive)
    ) {
      return true;
    }
    return false;
  }


  public String getDescription() {
    // Adds both accepted patterns, e.g. "Logs (*.log, *.zip)".
    return description+" (*"+suffix+", *.zip)";
  }
}
