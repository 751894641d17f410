package ch.galvovel.logpsychoanalyst.plugins.visit;

import ch.galvovel.logpsychoanalyst.PluginProperties;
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
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides methods to store existing emails, in order to avoid
 * IO and parsing costs.
 * This class also handles the timeouts.
 */
public class FSpamlistUtils {
   /** existing emails (cache) */
   private static Hashtable ht_fspamlist_emails = null;
   /** where email data is serialized for future use */
   private static File FILENAME_FSPAMLIST_EMAIL_SER = null;
   /** delai before cached emails are checked again */
   private static long EXISTING_EMAIL_TIMEOUT = 1000*60*60*24*7l;  // l=long is required
   /** delai between two calls of getEmail() (wait and check */
   private static long DELAI_BETWEEN_REQUESTS = 300;
   static long last_call_date = 0;

   public static boolean debug = true;


   /**
    * Initialize the class with the right config file. Must be called first.
    */
   public static void init(PluginProperties pp, File config_directory) {
   	 init(pp.getProperty(), config_directory);
   }

   /**
    * Internal init
    */
   public static void init(Vector pp, File config_directory) {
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
   	 FILENAME_FSPAMLIST_EMAIL_SER = new File(config_directory, "fspamlist_email.ser");
   	 ht_fspamlist_emails = null;
   }

   /**
    * Wait before the next call if necessary. Call this
    * before the real call.
    */
    public static void waitIfRequired() {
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
    * Reads the cache of existing emails
    */
   public static FSpamlistEmail getEmailFromCache(String emailAddress) {
      if (ht_fspamlist_emails == null) {
   	    try {
         	ObjectInputStream ois = new ObjectInputStream(new FileInputStream(FILENAME_FSPAMLIST_EMAIL_SER));
         	ht_fspamlist_emails = (Hashtable) ois.readObject();
         	ois.close();
         } catch (FileNotFoundException e2) {
            // file doesn't exist yet, this is ok.
         } catch (IOException e2) {
            e2.printStackTrace();
         } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
         }

      	  if (ht_fspamlist_emails == null) {
      	     ht_fspamlist_emails = new Hashtable();
      	  }
      }

      return (FSpamlistEmail) ht_fspamlist_emails.get(emailAddress);
   }

   /**
    * Writes the email cache file
    */
   public static void writeEmailCache() {
   	 try {
         ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(FILENAME_FSPAMLIST_EMAIL_SER));
         oos.writeObject(ht_fspamlist_emails);
         oos.close();
      } catch (FileNotFoundException e2) {
         e2.printStackTrace();
      } catch (IOException e2) {
         e2.printStackTrace();
      }
   }


   /**
    * Returns the FSpamlistEmail object, or null if emailAddress is null or the lookup failed
    */
   public static FSpamlistEmail getEmail(String emailAddress) {
   	 // Manage indescreet calls
   	 if (emailAddress == null) {
   	    return null;
   	 }
   	 FSpamlistEmail email = getEmailFromCache(emailAddress);

      if (email != null && System.currentTimeMillis() <= email.getLastUpdate()+EXISTING_EMAIL_TIMEOUT) {
         return email;
      }

   	 // check for email existence on fspamlist
   	 try {
   	    String data_in = "";
   	    data_in += URLEncoder.encode("user", "UTF-8") + "=" +URLEncoder.encode(emailAddress, "UTF-8")+"&";
        data_in += URLEncoder.encode("type", "UTF-8") + "=" +URLEncoder.encode("Email", "UTF-8")+"&";

        waitIfRequired();

   	    // build Object
        // convert to an URL
        URL url = new URL("http://www.fspamlist.com/search.php");
        if (debug) System.out.println("fspamlistUtils.getEmail: "+url.toString());

        // send POST data
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write(data_in);
        wr.flush();

        // get the response
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String ligne;  // les lignes du serveur
        String data = ""; // les donnees a stocker dans cache
        ligne = in.readLine();
        while (ligne != null) {
           data += ligne+"\n";
           ligne = in.readLine();
        }

        // Extract the email ID
        Pattern pat_view = Pattern.compile("<a href=\"view.php\\?s=(\\d+)");  // <a href="view.php?s=10617
        String email_id = "";
        Matcher matcher_email_id = pat_view.matcher(data);
        if (matcher_email_id.find()) {
           email_id = matcher_email_id.group(1);
        }

        // Extract the email rate
        // Threat Level: <u><font color="#00FF00">LOW</font></u>
        Pattern pat_level = Pattern.compile("Threat Level: <u><font color=\".+?\">([a-zA-Z]+)");
        int rate = 0;
        Matcher matcher_level = pat_level.matcher(data);
        if (matcher_level.find()) {
           String level = matcher_level.group(1);
           if (level.equals("LOW")) {
              rate = 1;
           } else if (level.equals("MED")) {
              rate = 2;
           } else if (level.equals("HI")) {
              rate = 3;
           } else {
              System.out.println("FspamlistUtils.getEmail: unknown level: "+level);
           }
        }

        boolean store_email = false;
        if (email == null) {
           email = new FSpamlistEmail();
           store_email = true;
        }
        email.setEmail(emailAddress);
        email.setLastUpdate(System.currentTimeMillis());
        email.setId(email_id);
        email.setRate(rate);

        if (store_email) {
           ht_fspamlist_emails.put(emailAddress, email);
        }

        return email;

   	 } catch (UnknownHostException e) {
   	    System.out.println("WARNING: could not get email info for emailAddress="+emailAddress+". Cause: "+e.toString() );
   	 } catch (MalformedURLException e) {
   	    e.printStackTrace();
   	 } catch (IOException e) {
   	    e.printStackTrace();
   	 }

   	 return null;
   }
}
