package ch.galvovel.logpsychoanalyst.application;

import java.util.Collection;
import java.util.Vector;

/**
 * A service running on a machine (e.g. a web server or a firewall) whose logs can be analysed.
 * Each service has locations where it runs; Echo.some_code_to_use_in_GUI walks them to find the
 * virtual hosts.
 */
public abstract class Service {
	/**
	 * The services known to the program. Nothing registers one yet, so it stays empty.
	 */
	private static Vector registered_services = new Vector();

	/** Vector of ServiceLocation. */
	protected Vector locations = new Vector();

	public static Collection getRegisteredServices() {
		return registered_services;
	}

	/**
	 * The places where this service runs, as ServiceLocation objects.
	 */
	public Collection getLocations() {
		return locations;
	}
}
