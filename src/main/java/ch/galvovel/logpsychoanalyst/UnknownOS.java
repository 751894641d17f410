package ch.galvovel.logpsychoanalyst;

import ch.galvovel.tools.HTMLTools;

/**
 * Counters for an HTTP User-Agent string in which no OS was recognized. It is created at the
 * string's first hit and counts it.
 */
public class UnknownOS extends HTTPStatisticElement
{
    private String ua;

    public UnknownOS(String ua, long date)
    {
        this.ua = ua;
        this.nbr_hits = 1;
        setDate(date);
    }//constructor

    /**
     * The User-Agent string, with '<' and '>' escaped for the report.
     */
    public String getName()
    {
        return HTMLTools.cleanFromCSSA(ua);
    }//getName

}//UnknownOS
