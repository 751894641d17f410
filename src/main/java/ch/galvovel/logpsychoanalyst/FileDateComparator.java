package ch.galvovel.logpsychoanalyst;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last-modified time, oldest first.
 */
public class FileDateComparator implements Comparator {
	public int compare(Object one,Object two) {
		if (one.getClass() != two.getClass()) return -1;
		File filePattern1 = (File) one;
		File filePattern2 = (File) two;
		if (filePattern1.lastModified() > filePattern2.lastModified()) return 1;
		else if (filePattern1.lastModified() < filePattern2.lastModified()) return -1;
		else return 0;
	}
	/**
	 * True for any other FileDateComparator.
	 */
	public boolean compare(Object obj) {
		return (obj.getClass().equals(this.getClass()));
	}
	
}
