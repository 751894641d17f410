/*
 * Wraps the keyword array of one search. hasKeywords tests whether every given term occurs as a
 * substring of some stored keyword. equals requires the same words in the same order, while
 * hashCode ORs the word hashes and so ignores order. toString decodes each word with HTMLTools and
 * joins the results.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.tools.HTMLTools;

//=============================================================================
public class SearchEngineKeywords
{
    String[] keywords = null;

    public IntegerCounter count = null;

    //-------------------------------------------------------------------------
    public SearchEngineKeywords(String[] keywords)
    {
        this.keywords = keywords;
    }//SearchEngineKeywords

    //-------------------------------------------------------------------------
    public boolean hasKeywords(String[] keywords2)
    {
        boolean has_keywords = true;

        // Stops at the first term that has no match. With stored {linux, kernel}, the terms {lin,
        // ker} give true and {lin, win} give false. An empty terms array gives true.
        for (int i = 0; (has_keywords) && (i < keywords2.length); i++)
        {
            boolean found_keyword = false;

            for (int j = 0; j < keywords.length; j++)
            {
                // A case-sensitive substring test.
                if (keywords[j].indexOf(keywords2[i]) != -1)
                {
                    found_keyword = true;
                    break;
                }
            }

            has_keywords &= found_keyword;
        }

        return has_keywords;
    }//hasKeywords

    //-------------------------------------------------------------------------
    public String[] getKeywords()
    {
        return keywords;
    }//getKeywords

    //-------------------------------------------------------------------------
    public int hashCode()
    {
        int code = 0;

        // OR ignores order, so arrays that are equal under equals always hash alike. An empty
        // array hashes to 0.
        for (int i = 0; i < keywords.length; i++)
            code |= keywords[i].hashCode();

        return code;
    }//hashCode

    //-------------------------------------------------------------------------
    public boolean equals(Object o)
    {
        if (o.getClass() != this.getClass())
            return false;

        SearchEngineKeywords sek = (SearchEngineKeywords)o;

        // Requires the same length and the same word at each position.
        if (keywords.length != sek.keywords.length)
           return false;

        for (int i= 0; i < keywords.length; i++)
            if (!keywords[i].equals(sek.keywords[i]))
                return false;

        return true;
    }//equals

    //-------------------------------------------------------------------------
    public String toString()
    {
        String result = "";
        for (int j = 0; j < keywords.length; j++)
        {
            // Every word is preceded by a space, so the result starts with one. An empty array
            // gives an empty string.
            result += " " + HTMLTools.cleanFromHex(keywords[j]);
        }

        return result;
    }//toString

}//SearchEngineKeywords
