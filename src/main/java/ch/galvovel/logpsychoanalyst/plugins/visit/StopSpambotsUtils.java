package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.io.File;
import java.util.Vector;

/**
 * Asks StopSpambots.net whether an e-mail address is listed, with the answers cached in the
 * host directory (stopspambots_email.ser).
 * Request: GET http://www.stopspambots.net/check.php?email=ADDRESS
 * Answer: "yes" (listed) or "no" on the first line.
 */
public class StopSpambotsUtils {
   private static EmailListChecker checker = new EmailListChecker("StopSpambots", "http://www.stopspambots.net/check.php?email=", "stopspambots_email.ser");

   /**
    * Initialize the class with the right config file. Must be called first.
    */
   public static void init(Vector pp, File config_directory) {
      checker.init(pp, config_directory);
   }

   /**
    * Returns true if the email is listed on StopSpambots.net, false if it is
    * not, if emailAddress is null or if the lookup failed
    */
   public static boolean isEmailListed(String emailAddress) {
      return checker.isEmailListed(emailAddress);
   }
}
