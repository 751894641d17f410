/*
 * Walks a six-step sequence: the forum index, a forum listing, the register page, the register
 * page with agreed=true, a confirmation URL carrying a numeric id, and a bare profile.php request.
 * Only the confirmation step captures a value, which is stored as the user id. Completing the
 * sequence updates no counters or lists and simply restarts at the first pattern.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpBbVisitPatternRegisterConfirm extends PhpBbVisitPattern
  {
  int pat_start_index = 0;

  private boolean debug = false;

  public PhpBbVisitPatternRegisterConfirm()
    {
    super();
    // The dollar anchors require the URL to end right after the matched text. For example,
    // "/forum/index.php" does not satisfy the first step, and a URL ending in
    // "register&agreed=true" does not satisfy the third.
    setUrlPatterns(new Pattern[]
              {
              Pattern.compile("/forum/$"),
              Pattern.compile("/forum/viewforum\\.php\\?f=.*$"),
              Pattern.compile("/profile\\.php\\?mode=register$"),
              Pattern.compile("/profile\\.php\\?mode=register&agreed=true"),
              Pattern.compile("/profile\\.php\\?mode=confirm&id=(\\d+)"),
              Pattern.compile("/profile\\.php$"),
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

      // Only the fifth pattern has a group, so earlier steps leave the user id untouched.
      if (mat.groupCount() > 0)
        {
        if (mat.group(1) != null)
          {
          if(debug) System.out.println("found confirm id: "+mat.group(1));
          setUserId(mat.group(1));
          }
        }
      }

    if (pat_start_index >= getUrlPatterns().length)
      {
      pat_start_index = 0;
      return false;
      }
    return true;
    }
  }
