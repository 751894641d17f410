/*
 * Detects a one-step sequence, an activation URL carrying a numeric user id. Each match completes
 * the sequence at once, increments the user count and classifies the id through PhpBbUtils.getUser
 * as existing or deleted. The index then returns to zero, so the next activation URL is counted
 * again.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpBbVisitPatternActivate extends PhpBbVisitPattern
  {
  /**
   * Index of the next pattern to try; it reaches the pattern count only briefly before being set
   * back to zero.
   */
  int pat_start_index = 0;

  public PhpBbVisitPatternActivate()
    {
    super();
    setUrlPatterns(new Pattern[]
              {
              Pattern.compile("/profile\\.php\\?mode=activate&u=(\\d+)"),
              });
    }

  public void reset()
    {
    pat_start_index = 0;
    setUserId(null);
    setNbrDeletedPosts(0);
    }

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

      if (mat.groupCount() > 0)
        {
        if (mat.group(1) != null)
          {
          setUserId(mat.group(1));
          }
        }
      }

    // With a single pattern, any matching URL completes the sequence here. A non-matching URL
    // leaves the index at zero and returns true.
    if (pat_start_index >= getUrlPatterns().length)
      {
      incNbrUsers();

      if (getUserId() != null)
        {
        // A null result and a user that is not existing are both counted as deleted.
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

      pat_start_index = 0;
      return false;
      }
    return true;
    }
  }
