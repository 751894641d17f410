/*
 * Counts pages, hits and bytes for one URL. A running total of visit time follows the inherited
 * counters through merge and reset.
 */
package ch.galvovel.logpsychoanalyst;

public class RecognizedURL extends HTTPStatisticElement
{

    public String url = null;

    private long total_visit_time = 0;

    public RecognizedURL(String url)
    {
        this.url = url;
    }//constructor


    public void merge(RecognizedURL url)
    {
        super.merge(url);
        // The other URL's visit time is added after the inherited counters have been merged.
        total_visit_time += url.getTotalVisitTime();
    }//merge


    public void reset()
    {
        super.reset();
        // Visit time is cleared as well, so a reset object carries no time over.
        total_visit_time = 0;
    }//reset


    public void incTotalVisitTime(long time)
    {
        // Successive calls add up: 30 and then 45 give a total of 75.
        total_visit_time += time;
    }//incTotalVisitTime

    public long getTotalVisitTime()
    {
        return total_visit_time;
    }//getTotalVisitTime


    public String toString()
    {
        return new StringBuffer().append(url)
                                 .append("    (")
                                 .append(nbr_pages).append(" pages, ")
                                 .append(nbr_hits).append(" hits, ")
                                 .append(size).append(" bytes)")
                                 .toString();
    }//toString

}//RecognizedURL
