package ch.galvovel.logpsychoanalyst.application;

import java.util.Vector;

/**
 * Looks for the applications of one kind at a service location: detect() fills the vector
 * returned by getApplications().
 */
public abstract class ApplicationDetector {
	/** Vector of Application, filled by detect(). */
	protected Vector applications = new Vector();

	public abstract void detect();

	public Vector getApplications() {
		return applications;
	}
}
