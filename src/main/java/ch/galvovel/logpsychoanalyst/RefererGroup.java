/*
 * An inner node of the referer tree that can hold Referer or RefererGroup children and shows a
 * group icon before its name. computeTotals rebuilds its stat from the children, so the group's
 * totals are only current after it runs.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Enumeration;

//=============================================================================
public class RefererGroup extends RefererOrRefererGroup
{
    private static final long serialVersionUID = -1334122317533261755L;
    public final static String IMAGE_TAG_REFERERGROUP =
                                "<img border=0 src=images/urlgroup.png>";

    //-------------------------------------------------------------------------
    private RefererGroup()
    {
        // Being private, this constructor lets only code in this class make a root node, whose id
        // and name are both "root".
        super("root","root");
        setAllowsChildren(true);
    }//RefererGroup

    //-------------------------------------------------------------------------
    public RefererGroup(String id, String name)
    {
        super(id,name);
        setAllowsChildren(true);
    }//RefererGroup

    //-------------------------------------------------------------------------
    public void computeTotals()
    {
        // Resetting first means repeated calls do not count the children twice.
        stat.reset();

        Enumeration e = children();
        while (e.hasMoreElements())
        {
            RefererOrRefererGroup group = (RefererOrRefererGroup)e.nextElement();
            // Each child totals itself before being merged, so the recursion sums the whole
            // subtree. A Referer child keeps its stat as it is.
            group.computeTotals();
            stat.merge( group.stat );
        }
   }//computeTotals

    //-------------------------------------------------------------------------
    public String getHTMLString()
    {
        return new StringBuffer().append(IMAGE_TAG_REFERERGROUP)
                                 .append(" ")
                                 .append(name).toString();
    }//getHTMLString

    //-------------------------------------------------------------------------
    public String toString()
    {
        return new StringBuffer().append(name).append(":")
                                 .append(stat.toString()).toString();
    }//toString

}//RefererGroup
