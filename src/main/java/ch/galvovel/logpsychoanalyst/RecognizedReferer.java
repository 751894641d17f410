/*
 * Holds the inherited counters for one referer string, along with a DailyActivityStorage named
 * after that string.
 */
package ch.galvovel.logpsychoanalyst;

public class RecognizedReferer extends HTTPStatisticElement
                               implements DailyActivityStorageOwner
{
    private DailyActivityStorage daily_activity_storage =
                                         new DailyActivityStorage();
    public String referer = null;

    public RecognizedReferer(String referer)
    {
        this.referer = referer;
        // The storage takes the raw referer as its name, without the tag stripping that
        // RecognizedPlugin applies.
        daily_activity_storage.setName(referer);
    }//constructor

    public DailyActivityStorage getDailyActivityStorage()
    {
        return daily_activity_storage;
    }//getDailyActivityStorage

    public String toString()
    {
        // Prints the referer with its page, hit and byte totals.
        return new StringBuffer().append(referer)
                                 .append("    (")
                                 .append(nbr_pages).append(" pages, ")
                                 .append(nbr_hits).append(" hits, ")
                                 .append(size).append(" bytes)")
                                 .toString();
    }//toString

}//RecognizedReferer
