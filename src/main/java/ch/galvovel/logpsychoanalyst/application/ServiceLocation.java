package ch.galvovel.logpsychoanalyst.application;

import java.util.Vector;

/**
 * A place where a service runs (e.g. localhost), with the detectors of the applications that may
 * be found there.
 */
public class ServiceLocation {
	/** Vector of ApplicationDetector. */
	protected Vector application_detectors = new Vector();

	public Vector getApplicationDetectors() {
		return application_detectors;
	}
}
