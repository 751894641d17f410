package ch.galvovel.logpsychoanalyst;

import java.io.File;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;

public class FilePatternComparator implements Comparator {
	DateFormat format;
	
	public FilePatternComparator(DateFormat f) {
		this.format = f;
	}
	public int compare(Object one,Object two) {
		if (one.getClass() != two.getClass()) return -1;
		File filePattern1 = (File) one;
		File filePattern2 = (File) two;
		try {
			// The date is parsed from the start of each name. If either name does not parse, the
			// trace is printed and -1 is returned.
			Date date1 = format.parse(filePattern1.getName());
			Date date2 = format.parse(filePattern2.getName());
			return date1.compareTo (date2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	public boolean compare(Object obj) {
		return (obj.getClass().equals(this.getClass()));
	}
	
}
