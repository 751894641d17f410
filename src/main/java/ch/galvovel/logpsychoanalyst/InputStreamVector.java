/*
 * A raw Vector that also carries a public total_size counter, starting at zero.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Vector;

public class InputStreamVector extends Vector {

	private static final long serialVersionUID = -5781311704558950358L;
	public long total_size = 0;
	
	public InputStreamVector(){
	}
}
