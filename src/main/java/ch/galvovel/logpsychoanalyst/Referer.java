/*
 * A leaf node in the referer tree, built from up to three regular expressions: one tells whether a
 * referer URL belongs to it, one pulls search keywords out of the URL, and one is for rank.
 * getKeywords joins the captured groups and splits them into single words. getHTMLString renders
 * the name as a plain label when a name pattern exists, or as an escaped nofollow link otherwise.
 * Totals live in the inherited stat, so computeTotals has nothing to add up.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.tools.HTMLTools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//=============================================================================
public class Referer extends RefererOrRefererGroup
{
    private static final long serialVersionUID = -5251201254095253493L;

    public boolean isURLParam = false;
    public Pattern p_referer_name = null;
    public Pattern p_keywords = null;
    public Pattern p_rank = null;

    //-------------------------------------------------------------------------
    public Referer( String id, String name,
                   String regexp_referer_name,
                   String regexp_keywords,
                   String regexp_rank)
    {
        super(id, name);

        // Each null pattern string leaves its Pattern null; getKeywords treats a null keyword
        // pattern as meaning no keywords.
        if (regexp_referer_name != null)
            p_referer_name = Pattern.compile(regexp_referer_name);

        if (regexp_keywords != null)
            p_keywords = Pattern.compile(regexp_keywords);

        if (regexp_rank != null)
            p_rank = Pattern.compile(regexp_rank);

        // A Referer is a leaf, so it may not have children.
        setAllowsChildren(false);
    }//constructor

    //-------------------------------------------------------------------------
    public boolean isReferer(String referer_url)
    {
        // matches() requires the whole URL to fit the pattern, not just a part of it.
        return p_referer_name.matcher(referer_url).matches();
    }//isReferer

    //-------------------------------------------------------------------------
    public void computeTotals()
    {

    }//computeTotals

    //-------------------------------------------------------------------------
    public void setIsURLParam(String isURLParam)
    {
        // Only "true", in any case, gives true; any other text, including null, gives false.
        this.isURLParam = new Boolean(isURLParam).booleanValue();
    }//setIsURLParam

    //-------------------------------------------------------------------------
    public String getIsURLParam()
    {
        // Gives "true" or "false".
        return new StringBuffer().append(isURLParam).toString();
    }//getIsURLParam

    //-------------------------------------------------------------------------
    public String[] getKeywords(String referer_url)
    {
        if (p_keywords == null)
            return new String[] {};

        // find() takes the first match anywhere in the URL.
        Matcher m = p_keywords.matcher(referer_url);
        if (m.find())
        {
            // The referer's name is printed to standard output when the pattern has no groups or
            // group 1 did not take part in the match.
            if (m.groupCount() == 0 || m.group(1) == null)
                System.out.println(name);

            StringBuffer k = new StringBuffer();
            // Joins every non-null group with %20, so the split below treats group borders like
            // spaces. Groups "a+b" and "c" give "a+b%20c%20".
            for (int i = 1; i <= m.groupCount(); i++)
            {
                String kw = m.group(i);
                if (kw != null)
                {
                    k.append(kw);
                    k.append("%20");
                }
            }
            // No group took part in the match: no keywords.
            if (k.length() == 0)
                return new String[] {};
            // Drops the final %20, which is three characters long.
            k.delete(k.length()-3,k.length());
            // Splits on +, %2B or %2b, %20, / or a space, so "a+b%20c" gives a, b and c. Two
            // separators in a row leave an empty word between them.
            return k.toString().split("(\\+|%2[Bb]|%20|/| )");
        }
        else
        {
            return new String[] {};
        }
    }//getKeywords

    //-------------------------------------------------------------------------
    public String toString()
    {
        return new StringBuffer().append(name).append(":")
                                 .append(stat.toString()).toString();
    }//toString

    //-------------------------------------------------------------------------
    public String getHTMLString()
    {
        String label = HTMLTools.getTruncatedHTMLString(name,75);

        // A referer defined by a pattern is shown as a label only. One without a pattern also uses
        // its name as the link target.
        if (p_referer_name != null)
            return label;

        // The href value is escaped here, while the visible label comes from HTMLTools.
        return new StringBuffer().append("<a href=\"")
                               .append(escapeAttribute(name))
                               .append("\" ref=\"nofollow\">")
                               .append(label)
                               .append("</a>").toString();
    }//getHTMLString

    //-------------------------------------------------------------------------
    private static String escapeAttribute(String s)
    {
        // A null string gives an empty attribute value.
        if (s == null)
            return "";

        StringBuffer sb = new StringBuffer(s.length());
        // Each input char is handled once, so entities produced here are not escaped again. a&b"c
        // gives a&amp;b&quot;c.
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&':  sb.append("&amp;");  break;
                case '<':  sb.append("&lt;");   break;
                case '>':  sb.append("&gt;");   break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;");  break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }//escapeAttribute


}//Referer
