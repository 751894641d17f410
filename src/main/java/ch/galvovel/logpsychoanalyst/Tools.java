package ch.galvovel.logpsychoanalyst;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Helpers shared by the programs.
 */
public class Tools {

	/**
	 * Sends a message to the project through the form-mail script of the program's web site. The
	 * fields subject and message are posted URL-encoded. Errors (e.g. no connection) are printed,
	 * not thrown.
	 */
	public static void sendByFormmail(String message, String subject) {
		try {
			String data = "";
			data += URLEncoder.encode("subject", "UTF-8") + "=" + URLEncoder.encode(subject, "UTF-8") + "&";
			data += URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");

			URL url = new URL("http://www.product-site.example/formmail.php");
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();

			// Reading the answer is what sends the request; its content is not used.
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			while (rd.readLine() != null);
			rd.close();
			wr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
