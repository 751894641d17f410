/*
 * Follows a registration URL and then an activation URL with a numeric user id, skipping unrelated
 * URLs in between. Once both have been seen in that order, the user count grows. The activated id
 * is recorded as an existing user if PhpBbUtils.getUser returns an existing one, and as deleted
 * otherwise. The index then returns to zero, so the same instance can detect further
 * register-then-activate pairs.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpBbVisitPatternRegisterActivate extends PhpBbVisitPattern
  {
  int pat_start_index = 0;

  private boolean debug = false;

  public PhpBbVisitPatternRegisterActivate()
    {
    super();
    // Order matters here: an activation URL seen before any register URL does not match, because
    // only the pattern at pat_start_index is tested.
    setUrlPatterns(new Pattern[]
              {
              Pattern.compile("/profile\\.php\\?mode=register"),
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

      // The register pattern has no group, so groupCount is zero at step one and the id comes only
      // from the activation step.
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
          // The deleted list and the deleted counter are updated together so they stay in step.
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
