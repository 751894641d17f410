/*
 * Supplies a service labelled "Firewall" that gives no report builder class, and a panel showing
 * only that label along its top edge.
 */
package ch.galvovel.logpsychoanalyst.application.test;

import ch.galvovel.logpsychoanalyst.application.Service;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class FirewallService extends Service {
	
	public Class getReportBuilder(){
		return null;
	}
	
	public JPanel getPanel(){
		JPanel p = new JPanel(new BorderLayout());
		// The label text comes from toString, so the panel and list entries show the same name.
		p.add(new JLabel(toString()),BorderLayout.NORTH);
		return p;
	}

	public String toString(){
		return "Firewall";
	}
	
}
