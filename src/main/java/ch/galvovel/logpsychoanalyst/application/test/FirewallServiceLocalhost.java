/*
 * A service location whose only behaviour is describing itself as a firewall on localhost.
 */
package ch.galvovel.logpsychoanalyst.application.test;

import ch.galvovel.logpsychoanalyst.application.ServiceLocation;

public class FirewallServiceLocalhost extends ServiceLocation {

	public String toString(){
		return "Firewall running on localhost";
	}

}
