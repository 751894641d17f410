package ch.galvovel.logpsychoanalyst.logformat;

import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;

import java.util.StringTokenizer;

/**
 *  Speed grade 2, based on StringTokenizer
 */
public class ApacheCombined2 extends LogFormat {

    public void parse(String log_entry) {
        // A short or garbled line runs out of tokens; it is marked corrupted instead of throwing.
        corrupted = false;
        try {
            // Splits on single spaces, so every field before the user agent must be free of spaces or
            // the token positions shift.
            StringTokenizer st = new StringTokenizer(log_entry, " ");
            host = st.nextToken();
            host_ip = IPGeographyUtil.getIPAsLong(host);
            // Skips the ident field.
            st.nextToken();
            logname = st.nextToken();
            try {
                // substring(1) drops the '['; the zone token is skipped next.
                date.setTime(df.parse(st.nextToken().substring(1))); // e.g. [08/Jun/2002:04:16:12
                hour = date.get(java.util.Calendar.HOUR_OF_DAY);
                minute = date.get(java.util.Calendar.MINUTE);
            } catch (Exception e) {
                e.printStackTrace();
            } // end of catch
            st.nextToken();
            // Extract method and url from the request
            method = st.nextToken().substring(1);
            url = st.nextToken();
            // ignore http version
            st.nextToken();
            // Finally extract reply code and reply bytes
            try {
                code = Integer.parseInt(st.nextToken());
            } catch (Exception e) {
                e.printStackTrace();
            } // end of try-catch
            try {
                size = Long.parseLong(st.nextToken());
            } catch (Exception e) {
                size = 0;
            } // end of try-catch
            referer = st.nextToken();
            referer = referer.substring(1, referer.length() - 1);
            // An empty delimiter returns the rest of the line, starting with the space after the
            // referer, so substring(2, length - 1) strips that space and both quotes.
            useragent = st.nextToken("");
            // Extract the data from the sent User Agent (related to stat about browsers)
            useragent = useragent.substring(2, useragent.length() - 1);
        } catch (Exception e) {
            System.out.println(this.getClass() + "/parse(String): parse error in " + log_entry);
            corrupted = true;
        }
    } // end of parse()

    static {
        // Auto-initialisation
        LogFormatManager.register(new ApacheCombined2());
    }
}
