/*
 * Holds the shared state of a URL-sequence matcher: an ordered array of regular expressions that
 * subclasses step through in processUrl, plus counters and user lists that collect the outcome of
 * each completed sequence. Subclasses call the add and inc methods when a sequence finishes. Their
 * reset methods clear the progress index, the user id and the deleted-post count, but not the
 * counters or lists, so those accumulate across resets.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class PhpBbVisitPattern
  {
  /**
   * Starts as an empty array so getUrlPatterns never returns null before a subclass constructor
   * installs its sequence.
   */
  private Pattern urlPatterns[] = new Pattern[]{};

  private int nbrUsers = 0;
  private int nbrDeletedUsers = 0;

  /**
   * Id taken from group 1 of the last pattern that matched with a group; null until such a match
   * happens.
   */
  private String userId = null;
  private List existingUsers = new ArrayList();

  private List deletedUsers = new ArrayList();

  private int nbrDeletedPosts = 0;

  /**
   * Feeds one URL to the matcher; in the subclasses, true means the sequence is still in progress
   * and false means it has just completed.
   */
  public abstract boolean processUrl(String url);

  public abstract void reset();

  public PhpBbVisitPattern()
    {
    }

  public void addExistingUser(String userid)
    {
    existingUsers.add(userid);
    }

  public void addDeletedUser(String userid)
    {
    deletedUsers.add(userid);
    }
  /**
   * Returns the list itself rather than a copy, so changes made by a caller show up in this
   * object.
   */
  public List getDeletedUsers()
    {
    return deletedUsers;
    }
  public int getNbrDeletedPosts()
    {
    return nbrDeletedPosts;
    }
  public void setNbrDeletedPosts(int posts)
    {
    nbrDeletedPosts = posts;
    }
  public List getExistingUsers()
    {
    return existingUsers;
    }
  public int getNbrDeletedUsers()
    {
    return nbrDeletedUsers;
    }
  public void setNbrDeletedUsers(int nbrDeletedUsers)
    {
    this.nbrDeletedUsers = nbrDeletedUsers;

    }
  public int getNbrUsers()
    {
    return nbrUsers;
    }
  public void setNbrUsers(int nbrUsers)
    {
    this.nbrUsers = nbrUsers;
    }
  public void incNbrUsers()
    {
    nbrUsers++;
    }
  public void incNbrDeletedUsers()
    {
    nbrDeletedUsers++;
    }
  public java.util.regex.Pattern[] getUrlPatterns()
    {
    return urlPatterns;
    }
  public void setUrlPatterns(java.util.regex.Pattern[] pat)
    {
    urlPatterns = pat;
    }
  public String getUserId()
    {
    return userId;
    }

  public void setUserId(String userId)
    {
    this.userId = userId;
    }
  }
