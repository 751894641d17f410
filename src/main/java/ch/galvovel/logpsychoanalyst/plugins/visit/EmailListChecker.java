package ch.galvovel.logpsychoanalyst.plugins.visit;

import ch.galvovel.logpsychoanalyst.Property;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Asks an e-mail spam list whether an e-mail address is listed (StopSpambotsUtils,
 * SpamSuicideUtils). The answers are cached in the host directory, in order to avoid
 * IO costs, and the calls are spaced out.
 * Request: GET &lt;check_url&gt;ADDRESS
 * Answer: "yes" (listed) or "no" on the first line.
 */
class EmailListChecker {
   /** name of the list, for the messages */
   private String list_name;
   /** URL of the check, followed by the email */
   private String check_url;
   /** name of the cache file in the host directory */
   private String cache_file_name;
   /** listed flag (Boolean) of each checked email (cache) */
   private Hashtable ht_emails_listed = null;
   /** date (Long) of the last check of each email (cache) */
   private Hashtable ht_emails_last_update = null;
   /** where email data is serialized for future use */
   private File FILENAME_EMAIL_SER = null;
   /** delai before cached emails are checked again */
   private long EXISTING_EMAIL_TIMEOUT = 1000*60*60*24*7l;  // l=long is required
   /** delai between two calls of isEmailListed() (wait and check */
   private long DELAI_BETWEEN_REQUESTS = 300;
   long last_call_date = 0;

   public static boolean debug = true;

   EmailListChecker(String list_name, String check_url, String cache_file_name) {
      this.list_name = list_name;
      this.check_url = check_url;
      this.cache_file_name = cache_file_name;
   }


   /**
    * Initialize the class with the right config file. Must be called first.
    */
   void init(Vector pp, File config_directory) {
       HashMap m = new HashMap();
       Enumeration e = pp.elements();
       while (e.hasMoreElements()) {
          Property p = (Property)e.nextElement();
          m.put(p.getName(), p.getValue());
       }
       try {
          EXISTING_EMAIL_TIMEOUT = Long.parseLong((String)m.get("emailTimeout"));
       } catch (Exception e2) {
          System.out.println("WARNING: could not parse 'emailTimeout'. Defaulted to "+EXISTING_EMAIL_TIMEOUT);
       }

       if (config_directory == null) {
          config_directory = new File("./");
       }
   	 FILENAME_EMAIL_SER = new File(config_directory, cache_file_name);
   	 ht_emails_listed = null;
   	 ht_emails_last_update = null;
   }

   /**
    * Wait before the next call if necessary. Call this
    * before the real call.
    */
    private void waitIfRequired() {
       // Manage required wait time between two calls
       long wait_time = last_call_date+DELAI_BETWEEN_REQUESTS-System.currentTimeMillis();
       if (wait_time > 0) {
          try {
             Thread.sleep(wait_time);
          } catch (Exception e2) { }
       }
       last_call_date = System.currentTimeMillis();
    }

   /**
    * Reads the cache of checked emails
    */
   private void readCache() {
      if (ht_emails_listed == null) {
   	    try {
         	ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FILENAME_EMAIL_SER));
         	ht_emails_listed = (Hashtable) ois.readObject();
         	ht_emails_last_update = (Hashtable) ois.readObject();
         	ois.close();
         } catch (FileNotFoundException e2) {
            // file doesn't exist yet, this is ok.
         } catch (IOException e2) {
            e2.printStackTrace();
         } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
         }

      	  if (ht_emails_listed == null || ht_emails_last_update == null) {
      	     ht_emails_listed = new Hashtable();
      	     ht_emails_last_update = new Hashtable();
      	  }
      }
   }

   /**
    * Writes the email cache file
    */
   private void writeCache() {
   	 try {
         ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(FILENAME_EMAIL_SER));
         oos.writeObject(ht_emails_listed);
         oos.writeObject(ht_emails_last_update);
         oos.close();
      } catch (FileNotFoundException e2) {
         e2.printStackTrace();
      } catch (IOException e2) {
         e2.printStackTrace();
      }
   }


   /**
    * Returns true if the email is listed, false if it is
    * not, if emailAddress is null or if the lookup failed
    */
   boolean isEmailListed(String emailAddress) {
   	 // Manage indescreet calls
   	 if (emailAddress == null) {
   	    return false;
   	 }
   	 readCache();
   	 Boolean listed = (Boolean) ht_emails_listed.get(emailAddress);
   	 Long last_update = (Long) ht_emails_last_update.get(emailAddress);

      if (listed != null && last_update != null && System.currentTimeMillis() <= last_update.longValue()+EXISTING_EMAIL_TIMEOUT) {
         return listed.booleanValue();
      }

   	 // check for email on the list
   	 try {
        waitIfRequired();

        URL url = new URL(check_url+URLEncoder.encode(emailAddress, "UTF-8"));
        if (debug) System.out.println(list_name+".isEmailListed: "+url.toString());

        URLConnection conn = url.openConnection();

        // get the response: yes or no
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String ligne = in.readLine();
        in.close();
        boolean is_listed = (ligne != null && ligne.trim().equals("yes"));

        ht_emails_listed.put(emailAddress, Boolean.valueOf(is_listed));
        ht_emails_last_update.put(emailAddress, Long.valueOf(System.currentTimeMillis()));
        writeCache();

        return is_listed;

   	 } catch (UnknownHostException e) {
   	    System.out.println("WARNING: could not check email on "+list_name+" for emailAddress="+emailAddress+". Cause: "+e.toString() );
   	 } catch (MalformedURLException e) {
   	    e.printStackTrace();
   	 } catch (IOException e) {
   	    e.printStackTrace();
   	 }

   	 return false;
   }
}
