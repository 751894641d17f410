/*
 * Holds worm definitions and a list of possible-worm substrings; both getters return the stored
 * Vectors themselves, so callers change them directly.
 */
package ch.galvovel.logpsychoanalyst.database;

import ch.galvovel.logpsychoanalyst.Worm;

import java.util.Vector;

public class WormDatabase {
	private Vector worms = new Vector ();
	private Vector possible_worms = new Vector ();
	
	public Vector getWorms ()
	{
		return this.worms;
	}
	
	public void add (Worm w)
	{
		this.worms.add(w);
	}
	
	public Vector getPossibleWorms ()
	{
		return this.possible_worms;
	}

}
