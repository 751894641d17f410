/*
 * Event telling a listener how a watched file changed; its source is the file and its type one of
 * three flag values, which toString prints by name, or UNKNOWN for any other.
 */
package ch.galvovel.tools;

import java.util.EventObject;

class FileChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	
	public static final int MODIFIED = 1;
	public static final int DELETED = 2;
	public static final int CREATED = 4;
	
	int change_type;

	public FileChangeEvent(Object source, int change_type) {
		super(source);
		this.change_type = change_type;
	}
	
	public String toString()
	{
		String str_type = "UNKNOWN";
		switch (change_type) {
		case MODIFIED: {str_type = "MODIFIED"; break; }
		case DELETED: {str_type = "DELETED"; break; }
		case CREATED: {str_type = "CREATED"; break; }
		}
		return str_type+": "+source.toString();
	}

}
