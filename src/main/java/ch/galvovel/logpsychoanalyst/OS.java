/*
 * Describes an operating system entry with its family, id, optional matching pattern, display
 * name, icon file and URL. Equality and hashing use only the id.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.regex.Pattern;

public class OS {

	public OSFamily family;
	public String id;
	public Pattern regexp = null;
	public String name;
	public String icon;
	public String url;

	public OS(OSFamily family, String id, String regexp, String name, String icon, String url) {
		this.family = family;
		this.id = id;
		// A null regexp leaves the pattern null.
		if (regexp != null) {
			this.regexp = Pattern.compile(regexp);
		}
		this.name = name;
		this.icon = icon;
		
		// An icon without any dot gets ".png" appended, so "linux" becomes "linux.png" while
		// "mac.gif" is kept as is.
		if (icon.indexOf('.') == -1) {
			this.icon = this.icon + ".png";
		}
		
		this.url = url;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean equals(Object o) {
		if(o.getClass() != getClass() ) return false;
		OS os = (OS)o;
		return os.id.equals(this.id);
	}	

	public int hashCode() {
		return id.hashCode();
	}	
	
	public String getId() {
		return id;
	}
	
	public String getIcon() {
		return icon;
	}

	public String getURL() {
		return url;
	}

    public String toString() {
        return id + " " + getName();  
    }
    
}
