package ch.galvovel.logpsychoanalyst.application;

import java.util.Vector;

/**
 * An application found by an ApplicationDetector, with the virtual hosts it serves.
 */
public class Application {
	/** Vector of ch.galvovel.logpsychoanalyst.VirtualHost. */
	protected Vector virtual_hosts = new Vector();

	public Vector getVirtualHosts() {
		return virtual_hosts;
	}
}
