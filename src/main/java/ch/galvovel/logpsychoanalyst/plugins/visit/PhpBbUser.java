package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A phpBB forum user as read from its profile page by PhpBbUtils.getUser.
 * Users are kept in the cache file "phpbb_existing_users.ser" of the host directory.
 */
public class PhpBbUser implements Serializable
{

    /**
     * Keep this value unchanged so previously serialized users still deserialize.
     */
    private static final long serialVersionUID = 7318524018829410376L;

    protected String userId = null;

    /**
     * Never null: it is used as a key of the users-by-name cache.
     */
    protected String name = "";

    /**
     * Never null; "?" while the e-mail is unknown (e.g. no admin session).
     */
    protected String email = "?";

    protected String interests = "";

    protected String occupation = "";

    protected int nbrPosts = 0;

    /**
     * A user counts as deleted until a profile lookup says otherwise.
     */
    protected boolean existing = false;

    protected long lastUpdate = 0;

    /**
     * PhpBbPost objects of the user, newest first.
     */
    protected List postList = new ArrayList();

    protected long postListLastUpdate = 0;

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getInterests()
    {
        return interests;
    }

    public void setInterests(String interests)
    {
        this.interests = interests;
    }

    public String getOccupation()
    {
        return occupation;
    }

    public void setOccupation(String occupation)
    {
        this.occupation = occupation;
    }

    public int getNbrPosts()
    {
        return nbrPosts;
    }

    public void setNbrPosts(int nbrPosts)
    {
        this.nbrPosts = nbrPosts;
    }

    public boolean isExisting()
    {
        return existing;
    }

    public void setExisting(boolean existing)
    {
        this.existing = existing;
    }

    public long getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public List getPostList()
    {
        return postList;
    }

    public void setPostList(List postList)
    {
        this.postList = postList;
    }

    public long getPostListLastUpdate()
    {
        return postListLastUpdate;
    }

    public void setPostListLastUpdate(long postListLastUpdate)
    {
        this.postListLastUpdate = postListLastUpdate;
    }
}
