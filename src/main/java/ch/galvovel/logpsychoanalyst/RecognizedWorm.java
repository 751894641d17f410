/*
 * Wraps one Worm together with the inherited counters. Unlike the other Recognized types here, it
 * keeps no daily activity storage.
 */
package ch.galvovel.logpsychoanalyst;

public class RecognizedWorm extends HTTPStatisticElement
{
    public Worm worm = null;

    public RecognizedWorm(Worm worm)
    {
        this.worm = worm;
    }//constructor

    public Worm getWorm()
    {
        return worm;
    }//getWorm

    public String toString()
    {
        // Prints the worm's name with its page, hit and byte totals.
        return new StringBuffer().append(worm.getName())
                                 .append(" (")
                                 .append(nbr_pages).append(" pages, ")
                                 .append(nbr_hits).append(" hits, ")
                                 .append(size).append(" bytes)")
                                 .toString();
    }//toString

}//RecognizedWorm
