package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.io.Serializable;

/**
 * An e-mail address as looked up on fspamlist by FSpamlistUtils.getEmail.
 * Kept in the cache file "fspamlist_email.ser" of the host directory.
 */
public class FSpamlistEmail implements Serializable
{

    /**
     * Keep this value unchanged so previously serialized e-mails still deserialize.
     */
    private static final long serialVersionUID = -2954716503158262473L;

    protected String email = null;

    protected long lastUpdate = 0;

    /**
     * Id of the listing (view.php?s=ID), "" when not listed.
     */
    protected String id = "";

    /**
     * Threat level: 0 when not listed, 1 LOW, 2 MED, 3 HI.
     */
    protected int rate = 0;

    public void setEmail(String email)
    {
        this.email = email;
    }

    public long getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public int getRate()
    {
        return rate;
    }

    public void setRate(int rate)
    {
        this.rate = rate;
    }
}
