/*
 * Orders File objects by name with case-sensitive String.compareTo; arguments of differing classes
 * give -1.
 */
package ch.galvovel.logpsychoanalyst;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator {
	public int compare(Object one,Object two) {
		if (one.getClass() != two.getClass()) return -1;
		File file1 = (File) one;
		File file2 = (File) two;
		return file1.getName().compareTo(file2.getName());
	}
	public boolean compare(Object obj) {
		return (obj.getClass().equals(this.getClass()));
	}
	
}
