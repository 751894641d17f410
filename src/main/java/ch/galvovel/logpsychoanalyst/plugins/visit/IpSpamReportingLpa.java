package ch.galvovel.logpsychoanalyst.plugins.visit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers spam reporting targets on the reporting server
 */
public class IpSpamReportingLpa  {

   /**
    * Creates a new target
    * @return target id or an error message (> 20 chars) if something wrong happened
    */
   public static String createTarget(String turl, String tpwd, String temail) {
      String data_out = "";
   	  try {
         String data = "";
         data += URLEncoder.encode("turl", "UTF-8") + "=" + URLEncoder.encode(turl, "UTF-8")+"&";
         data += URLEncoder.encode("tpwd", "UTF-8") + "=" + URLEncoder.encode(tpwd, "UTF-8")+"&";
         data += URLEncoder.encode("temail", "UTF-8") + "=" + URLEncoder.encode(temail, "UTF-8")+"&";

         // build Object
         // convert to an URL
         URL url = new URL("http://www.reporting-service.example/spam-fighting/subscribe-spam-target.php");

         // send POST data
         URLConnection conn = url.openConnection();
         conn.setDoOutput(true);
         OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
         wr.write(data);
         wr.flush();

         // get the response
         BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
         String line;  // les lignes du serveur

         Pattern pat_tid = Pattern.compile("tid is : (\\d+).");
         String tid = null;
         while ((line = rd.readLine()) != null) {
            data_out += line + "\n";

            // get tid and report
            Matcher m = pat_tid.matcher(line);
            if (m.find() && tid == null) {
               tid = m.group(1);
            }
         }

         if (tid == null) {
            tid = data_out;
         }
         return tid;

   	  } catch (UnknownHostException e) {
   	     data_out = e.toString();
   	  } catch (Exception e) {
         e.printStackTrace();
      }

      return data_out;
   }
}
