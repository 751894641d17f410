package ch.galvovel.logpsychoanalyst;

import java.util.Vector;

/**
 * A family of operating systems of the OS database, holding its OS in file order.
 */
public class OSFamily {

	public String id;
	public String name;
	public String icon;
	public Vector os_list = new Vector();

	public OSFamily(String id, String name, String icon) {
		this.id = id;
		this.name = name;
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public void add(OS os) {
		os_list.add(os);
	}

}
