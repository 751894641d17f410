package ch.galvovel.logpsychoanalyst;

import java.io.File;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Comparator;
import java.util.Date;

public class FilePatternComparator implements Comparator {
	DateFormat format;
	
	public FilePatternComparator(DateFormat f) {
		this.format = f;
	}
	public int compare(Object one,Object two) {
		if (one.getClass() != two.getClass()) return -1;
		File file1 = (File) one;
		File file2 = (File) two;
		try {
			// The date is parsed from the start of each name. A name that does not start with a
			// date sorts after the dated ones, and such names among themselves by name.
			Date date1 = format.parse(file1.getName(), new ParsePosition(0));
			Date date2 = format.parse(file2.getName(), new ParsePosition(0));
			if (date1 == null || date2 == null) return (date1 != null) ? -1 : (date2 != null) ? 1 : file1.getName().compareTo(file2.getName());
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
