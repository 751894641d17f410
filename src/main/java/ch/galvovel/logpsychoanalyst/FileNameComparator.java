package ch.galvovel.logpsychoanalyst;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator {
	public int compare(Object one,Object two) {
		if (one.getClass() != two.getClass()) return -1;
		File filePattern1 = (File) one;
		File filePattern2 = (File) two;
		// Case-sensitive order, so "B.log" sorts before "a.log".
		return filePattern1.getName().compareTo(filePattern2.getName());
	}
	public boolean compare(Object obj) {
		return (obj.getClass().equals(this.getClass()));
	}
	
}
