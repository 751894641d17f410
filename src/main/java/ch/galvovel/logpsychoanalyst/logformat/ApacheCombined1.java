package ch.galvovel.logpsychoanalyst.logformat;

import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Speed grade 1, based on regular expressions
 */
public class ApacheCombined1 extends LogFormat {
    /**
     * Groups: 1 host, 2 logname (everything up to the '['), 3 timestamp without its zone, 4
     * method, 5 URL, 6 code, 7 size, 8 referer, 9 user agent; the protocol and zone are matched
     * but not captured.
     */
    static final Pattern pattern = Pattern.compile("([^ ]+) [^ ]+ ([^\\[]+) " +
            "\\[([^ ]+) [^ ]+\\] " +
            "\\\"([^ ]+) ([^ ]+) [^\\\"]*\\\" " +
            "([\\d|-]+) ([\\d|-]+) " +
            "\\\"(.*?)\\\" " +
            "\\\"([^\\\"]*)\\\"");
    /**
     * One matcher is shared by every instance and reset per entry, so entries must be parsed one
     * at a time on one thread.
     */
    static final Matcher matcher = pattern.matcher("");


    public void parse(String log_entry) {
        matcher.reset(log_entry);
        corrupted = !matcher.matches();
        if (corrupted) {
            System.out.println(this.getClass() + "/parse(String): parse error in " + log_entry);
            return;
        }
        // RegEx: 1=ip 2=logname 3=date-time 4=method 5=url 6=code 7=size 8=referer 9=user agent
        host = matcher.group(1);
        try { // translate host (either numeric ip or alphanumeric hostname) into 32bit IP.
            byte[] address = InetAddress.getByName(host).getAddress();
            // conversion ip bytes to long(32 bits)
            host_ip = 0;
            for (int i = 0; i < address.length; i++) {
                host_ip = (host_ip << 8) + (address[i] & 0xFF);
            } // end for
        } catch (Exception e) {
            e.printStackTrace();
        }
        logname = matcher.group(2);

        try {
            date.setTime(df.parse(matcher.group(3))); // e.g. 08/Jun/2002:04:16:12
            hour = date.get(java.util.Calendar.HOUR_OF_DAY);
            minute = date.get(java.util.Calendar.MINUTE);
        } catch (Exception e) {
            e.printStackTrace();
        } // end of catch
        method = matcher.group(4);  // e.g. GET
        url = matcher.group(5);
        try {
            code = Integer.parseInt(matcher.group(6));
        } catch (Exception e) {
            e.printStackTrace();
        } // end of catch
        try { // size can be "-" for redirects
            // A "-" size fails to parse and is stored as 0.
            size = Long.parseLong(matcher.group(7));
        } catch (Exception e) {
            size = 0;
        }
        referer = matcher.group(8);
        useragent = matcher.group(9);
    }

    static {
        // Auto-initialisation
        LogFormatManager.register(new ApacheCombined1());
    }
}
