package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.io.File;
import java.util.Vector;

/**
 * Asks SpamSuicide.com whether an e-mail address is listed, with the answers cached in the
 * host directory (spamsuicide_email.ser).
 * Request: GET http://spamsuicide.com/check.php?email=ADDRESS
 * Answer: "yes" (listed) or "no" on the first line.
 */
public class SpamSuicideUtils {
   private static EmailListChecker checker = new EmailListChecker("SpamSuicide", "http://spamsuicide.com/check.php?email=", "spamsuicide_email.ser");

   /**
    * Initialize the class with the right config file. Must be called first.
    */
   public static void init(Vector pp, File config_directory) {
      checker.init(pp, config_directory);
   }

   /**
    * Returns true if the email is listed on SpamSuicide.com, false if it is
    * not, if emailAddress is null or if the lookup failed
    */
   public static boolean isEmailListed(String emailAddress) {
      return checker.isEmailListed(emailAddress);
   }
}
