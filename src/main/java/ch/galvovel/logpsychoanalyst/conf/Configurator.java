package ch.galvovel.logpsychoanalyst.conf;

/**
 * An object that can run a configuration dialog
 */
public interface Configurator {
	
	/**
	 * Asks the user for preferences
	 * @return true if the user has made choices
	 */
	public boolean ask();
	
}
