package ch.galvovel.logpsychoanalyst;

import java.util.Comparator;

public class LogEntryFileUtils {

    /**
     * Orders log files of any class (plain, .gz, .zip entry) by their first entry date, so a
     * rotated set is read oldest first. The two comparators after it treat objects of different
     * classes as equal.
     */
    public static Comparator FIRST_ENTRY_DATE_COMPARATOR = new Comparator(){
        public int compare(Object o1, Object o2) {
            // Compares whole seconds, so 1500 ms and 1999 ms both become 1 and count as equal.
            return (int)(((LogEntryFile)o1).getFirstEntryDate()/1000 - ((LogEntryFile)o2).getFirstEntryDate()/1000);
        }
    };

    public static Comparator FILE_DATE_COMPARATOR = new Comparator(){
        public int compare(Object o1, Object o2) {
            if(!o1.getClass().equals(o2.getClass())) return 0;
            return (int)(((LogEntryFile)o1).getFileDate()/1000 - ((LogEntryFile)o2).getFileDate()/1000);
        }
    };
    
    public static Comparator FILE_NAME_COMPARATOR = new Comparator(){
        public int compare(Object o1, Object o2) {
            if(!o1.getClass().equals(o2.getClass())) return 0;
           
            // Plain lexicographic comparison of the file names.
            return ((LogEntryFile)o1).getName().compareTo(((LogEntryFile)o2).getName());
        }    	
    };
}
