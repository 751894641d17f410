/*
 * Orders File objects by last modification time, oldest first.
 */
package ch.galvovel.logpsychoanalyst;

import java.io.File;
import java.util.Comparator;

public class FileDateComparator implements Comparator {
	public int compare(Object one,Object two) {
		// Arguments of differing classes compare as less.
		if (one.getClass() != two.getClass()) return -1;
		File file1 = (File) one;
		File file2 = (File) two;
		if (file1.lastModified() > file2.lastModified()) return 1;
		else if (file1.lastModified() < file2.lastModified()) return -1;
		else return 0;
	}
	public boolean compare(Object obj) {
		return (obj.getClass().equals(this.getClass()));
	}
	
}
