/*
 * Serializable record of one forum post: its id, its post date and last update time as long
 * values, and whether it still exists. Each field is a plain property with a getter and setter,
 * and toString returns the post id, which is null until set.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.io.Serializable;

public class PhpBbPost implements Serializable
{

    private static final long serialVersionUID = 4231379184364638745L;

    protected String postId = null;

    protected long lastUpdate = 0;

    protected long postDate = 0;

    /**
     * A new post counts as existing until setExisting(false) is called.
     */
    protected boolean existing = true;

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

    /**
     * @return the postId
     */
    public String getPostId()
    {
        return postId;
    }

    /**
     * @param postId
     *            the postId to set
     */
    public void setPostId(String postId)
    {
        this.postId = postId;
    }

    /**
     * @return the postDate
     */
    public long getPostDate()
    {
        return postDate;
    }

    /**
     * @param postDate
     *            the postDate to set
     */
    public void setPostDate(long postDate)
    {
        this.postDate = postDate;
    }

    public String toString()
    {
        return postId;
    }
}
