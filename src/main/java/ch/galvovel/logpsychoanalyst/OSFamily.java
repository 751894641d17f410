package ch.galvovel.logpsychoanalyst;

import java.util.Vector;

/**
 * A family of operating systems of the OS database, holding its OS in file order.
 */
public class OSFamily {

	public String id;
	public Vector os_list = new Vector();

	public OSFamily(String id, String name, String icon) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void add(OS os) {
		os_list.add(os);
	}

}
