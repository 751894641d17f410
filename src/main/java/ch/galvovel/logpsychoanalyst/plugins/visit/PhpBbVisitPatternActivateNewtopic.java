/*
 * Tracks a two-step sequence: an activation URL with a numeric user id, followed later by a
 * new-topic posting URL. URLs that match neither the current step nor the next are skipped without
 * losing progress. After the posting step, the activated id is checked through PhpBbUtils.getUser
 * and recorded as existing or deleted. The user count is then incremented and matching restarts
 * from the activation step.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpBbVisitPatternActivateNewtopic extends PhpBbVisitPattern
  {
  int pat_start_index = 0;

  public PhpBbVisitPatternActivateNewtopic()
    {
    super();
    setUrlPatterns(new Pattern[]
              {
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

  public boolean processUrl(String url)
    {
    if (pat_start_index >= getUrlPatterns().length)
      {
      return false;
      }

    // Only the pattern at the current index is tried, so a newtopic URL seen before any activation
    // is ignored.
    Matcher mat = getUrlPatterns()[pat_start_index].matcher(url);
    if (mat.find())
      {
      pat_start_index++;

      // Only the activation pattern has a group, so the user id is set at step one and kept
      // through step two.
      if (mat.groupCount() > 0)
        {
        if (mat.group(1) != null)
          {
          setUserId(mat.group(1));
          }
        }
      }

    // Example: activate&u=42 moves the index to 1 and returns true. A later newtopic URL moves it
    // to 2, so user 42 is classified and the index returns to 0.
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

      pat_start_index = 0;
      return false;
      }
    return true;
    }
  }
