package ch.galvovel.logpsychoanalyst;

/**
 * The implementations cast the argument of merge to their own class, so only elements of the
 * same class can be merged.
 */
public interface StatisticElement extends Cloneable {
	
	void merge(StatisticElement e);

	/** Reset internal values */
	void reset();

	/**
	 * A copy of the bean
	 */
	Object clone();
	
	String toString();
}
