/*
 * Unit conversion factors: time units down to milliseconds, with 86,400,000 ms per day, and binary
 * data sizes in multiples of 1024.
 */
package ch.galvovel.tools;

public class Constants {

	// temps
	public final static int NBR_MS_PER_S=1000;
	public final static int NBR_S_PER_M=60;
	public final static int NBR_M_PER_H=60;
	public final static int NBR_H_PER_D=24;
	public final static int NBR_MS_PER_D=24*60*60*1000;

	// Données
	public final static int FACTOR_K=1024;
	public final static int FACTOR_M=1024*FACTOR_K;
	public final static int FACTOR_G=1024*FACTOR_M;

}
