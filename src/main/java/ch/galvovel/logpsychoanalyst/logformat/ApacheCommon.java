package ch.galvovel.logpsychoanalyst.logformat;

import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Speed grade 1, based on regular expressions
 */
public class ApacheCommon extends LogFormat {
    /**
     * Same groups as the combined format up to the size; there are no referer or user agent
     * groups.
     */
    static final Pattern pattern = Pattern.compile("([^ ]+) [^ ]+ ([^\\[]+) \\[([^ ]+) [^ ]+\\] \\\"([^ ]+) ([^ ]+) [^\\\"]*\\\" ([\\d|-]+) ([\\d|-]+)");
    // 1=ip 2=rfc931                 3=date-time                          4=method                   5=url       6=code         7=bytes
    static final Matcher matcher = pattern.matcher("");

    public void parse(String log_entry) {
        // Reset for every entry so a flag from an earlier line does not stick.
        corrupted = false;
        matcher.reset(log_entry);
        final boolean ok = matcher.matches();
        if (!ok) {
            System.out.println(this.getClass() + "/parse(String): parse error in " + log_entry);
            corrupted = true;
            return;
        }
        // RegEx: 1=ip 2=logname 3=date-time 4=method 5=url 6=code 7=size
        host = matcher.group(1);
        host_ip = IPGeographyUtil.getIPAsLong(host);
        logname = matcher.group(2);

        try {
            date.setTime(df.parse(matcher.group(3))); // e.g. 08/Jun/2002:04:16:12
            // Filled here because getHour and getMinute read these fields, not the calendar.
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
            // A "-" size is stored as 0.
            size = Long.parseLong(matcher.group(7));
        } catch (Exception e) {
            size = 0;
        }
        // Empty on every entry because this format has neither field; hasReferer and
        // hasUserAgent report false.
        referer = "";
        useragent = "";
    }

    /**
     * Common Log Format has no referer field
     */
    public boolean hasReferer() {
        return false;
    }

    /**
     * Common Log Format has no useragent field
     */
    public boolean hasUserAgent() {
        return false;
    }

    static {
        // Auto-initialisation
        LogFormatManager.register(new ApacheCommon());
    }
}
