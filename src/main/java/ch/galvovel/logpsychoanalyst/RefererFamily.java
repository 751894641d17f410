/*
 * Groups Referer objects under a string id. add appends them in call order, duplicates included,
 * and getId returns the id.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Vector;

//=============================================================================
public class RefererFamily
{
    protected Vector referers = new Vector();
    protected String id = "";

    //-------------------------------------------------------------------------
    public RefererFamily(String id)
    {
        this.id = id;
    }//RefererFamily

    //-------------------------------------------------------------------------
    public void add(Referer ref)
    {
        referers.add(ref);
    }//add

    //-------------------------------------------------------------------------
    public String getId()
    {
        return id;
    }//id

}//RefererFamily
