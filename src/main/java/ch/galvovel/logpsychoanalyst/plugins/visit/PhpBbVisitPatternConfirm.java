/*
 * Matches single confirmation URLs, stores their numeric id as the user id, then restarts at the
 * first pattern. Unlike the activation matchers, it updates no counters or user lists. The
 * captured id can only be read through getUserId, until reset or the next match replaces it.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpBbVisitPatternConfirm extends PhpBbVisitPattern
  {
  int pat_start_index = 0;

  /**
   * When true, each captured confirm id is printed to standard output.
   */
  private boolean debug = false;

  public PhpBbVisitPatternConfirm()
    {
    super();
    setUrlPatterns(new Pattern[]
              {
              Pattern.compile("/profile\\.php\\?mode=confirm&id=(\\d+)"),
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
          if(debug) System.out.println("found confirm id: "+mat.group(1));
          setUserId(mat.group(1));
          }
        }
      }

    if (pat_start_index >= getUrlPatterns().length)
      {
      // A match returns false and leaves the id in place for the caller to read.
      pat_start_index = 0;
      return false;
      }
    return true;
    }
  }
