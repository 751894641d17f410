/*
 * Detects a three-step sequence: registration, activation with a numeric user id, then posting a
 * new topic. The steps must come in that order, and any other URLs between them are ignored.
 * Completing the third step counts one user and sorts the activation id into the existing or
 * deleted list via PhpBbUtils.getUser. Matching then restarts at the register pattern.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpBbVisitPatternRegisterActivateNewtopic extends PhpBbVisitPattern
  {
  int pat_start_index = 0;

  private boolean debug = false;

  public PhpBbVisitPatternRegisterActivateNewtopic()
    {
    super();
    setUrlPatterns(new Pattern[]
              {
              Pattern.compile("/profile\\.php\\?mode=register"),
              Pattern.compile("/profile\\.php\\?mode=activate&u=(\\d+)"),
              Pattern.compile("/posting\\.php\\?mode=newtopic"),
              });
    }

  public void reset()
    {
    pat_start_index = 0;
    setUserId(null);
    setNbrDeletedPosts(0);
    }

  /**
   * Returns true while the sequence is incomplete, including for URLs that match nothing, and
   * false when the sequence completes.
   */
  public boolean processUrl(String url)
    {
    if (pat_start_index >= getUrlPatterns().length)
      {
      return false;
      }

    Matcher mat = getUrlPatterns()[pat_start_index].matcher(url);
    if (mat.find())
      {
      pat_start_index++;

      // Example: a register URL followed by activate&u=7 sets the id to 7 and the index to 2. A
      // newtopic URL then raises the index to 3, equal to the pattern count.
      if (mat.groupCount() > 0)
        {
        if (mat.group(1) != null)
          {
          if(debug) System.out.println("found user id: "+mat.group(1));
          setUserId(mat.group(1));
          }
        }
      }

    if (pat_start_index >= getUrlPatterns().length)
      {
      incNbrUsers();

      if (getUserId() != null)
        {
        PhpBbUser user = PhpBbUtils.getUser(getUserId(), null);
        if (user != null && user.isExisting())
          {
          addExistingUser(getUserId());
          }
        else
          {
          addDeletedUser(getUserId());
          incNbrDeletedUsers();
          }
        }

      // The user id is not cleared when the sequence completes; only reset or a later activation
      // match replaces it.
      pat_start_index = 0;
      return false;
      }
    return true;
    }
  }
