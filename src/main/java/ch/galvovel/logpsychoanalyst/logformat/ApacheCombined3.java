package ch.galvovel.logpsychoanalyst.logformat;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Scans a reused char buffer by hand; the buffer, the previous date and the error flags are per
 * instance, so one instance parses one stream at a time.
 */
public class ApacheCombined3 extends LogFormat {
    char[] chars = new char[4096];
    int previous_day_of_week = -1;
    int previous_day = -1;
    int previous_month = -1;
    int previous_year = -1;
    boolean first_time_report_resolved_hostname_error = true;
    /**
     * Cleared after the first UnknownHostException so that later hostnames skip the lookup and are
     * marked corrupted.
     */
    boolean unresolve_resolved_hosts = true;

    public void parse(String log_entry) {
        try {
            corrupted = false;
            // Entries longer than the 4096-char buffer are marked corrupted, not parsed.
            if (log_entry.length() > chars.length) {
                corrupted = true;
                return;
            } // end of if
            log_entry.getChars(0, log_entry.length(), chars, 0);
            int last_index = 0;
            int i = 0;  // employed for index *in* a token
            int index = 0; // index *or* last_index is the index position *after* the end of the current token
            // Running past the buffer on a truncated line throws and ends in the outer catch,
            // which marks the entry corrupted.
            while (chars[index] != ' ') {
                index++;
            }
            host = new String(chars, 0, index);
            last_index = index;
            index++;
            host_ip = 0;
            long host_ip_resolved = -1;
            int octet = 0;
            for (i = 0; i < host.length(); i++) {
                char c = chars[i];
                if (c == '.') { // this handles 1 or 2 or 3 digit IP
                    host_ip = (host_ip << 8) + octet;
                    octet = 0;
                } else {
                    octet = (octet * 10 + c - 48);
                    // Any character above '9' means a hostname rather than a dotted IP.
                    if (c > '9') {
                        if (unresolve_resolved_hosts) {
                            try { // translate host (either numeric ip or alphanumeric hostname) into 32bit IP.
                                byte[] ip_parts = InetAddress.getByName(host).getAddress();
                                // conversion ip bytes to long(32 bits)
                                host_ip_resolved = 0;
                                for (int j = 0; j < ip_parts.length; j++) {
                                    // convert signed byte to unsigned integer
                                    host_ip_resolved = (host_ip_resolved << 8) + ((256 + ip_parts[j]) % 256);
                                }
                                // we have resolved the host, quit this parsing loop
                                break;
                            } catch (UnknownHostException e) {
                                corrupted = true;
                                // This catch will not be done again thanks to this flag
                                unresolve_resolved_hosts = false;
                            }
                        } else {
                            corrupted = true;
                        }
                        // Only the first failing hostname prints and returns; later ones continue
                        // with corrupted still set.
                        if (corrupted && first_time_report_resolved_hostname_error) {
                            System.out.println("corrupted (resolved host not supported): " + getClass().getName() + " does not support records with resolved " +
                                    "host names. Please use an more flexible LogFormat parser.");
                            System.out.println(log_entry);
                            first_time_report_resolved_hostname_error = false;
                            return;
                        } // end of if
                    } // end of if
                } // end of else
            }
            // -1 means no lookup happened; otherwise the last octet, which has no trailing dot, is
            // folded in here.
            if (host_ip_resolved >= 0) {
                host_ip = host_ip_resolved;
            } else {
                host_ip = (host_ip << 8) + octet;
            }
            // Skips the ident field.
            while (chars[index] != ' ') {
                index++;
            }
            last_index = index;
            index++;
            // The logname runs up to the space before the '[', so it may contain spaces.
            while (chars[index] != '[') {
                index++;
            }
            logname = new String(chars, last_index + 1, index - last_index - 2);
            // last_index becomes the space before '['; date offsets count from it: +2..3 day,
            // +5..7 month, +9..12 year, +14..15 hour, +17..18 minute, +20..21 second, e.g.
            // "[10/Oct/2000:13:55:36".
            index--;
            last_index = index;
            index++;
            while (chars[index] != ' ') {
                index++;
            }
            // Keeps the previous date so getDayOfWeek can skip recomputing when the date is
            // unchanged.
            previous_day = day;
            previous_month = month;
            previous_year = year;
            day = (chars[last_index + 2] - 48) * 10 + (chars[last_index + 3] - 48);
            char c1 = chars[last_index + 5];
            char c2 = chars[last_index + 6];
            char c3 = chars[last_index + 7];
            // Tells English month abbreviations apart by few letters, giving zero-based Calendar
            // months. The order matters: "May" ('y') before the 'M' test for Mar, "Apr"/"Sep"
            // ('p') before 'A'/'S', "Jul" ('l') before 'J', and Mar is caught by 'M' before the
            // 'a' test for Jan. Anything unmatched becomes 10.
            if (c3 == 'y') {
                month = 4;
            } else if (c2 == 'p') {
                month = 3;
            } else if (c3 == 'l') {
                month = 6;
            } else if (c1 == 'M') {
                month = 2;
            } else if (c2 == 'a') {
                month = 0;
            } else if (c1 == 'J') {
                month = 5;
            } else if (c1 == 'S') {
                month = 8;
            } else if (c1 == 'D') {
                month = 11;
            } else if (c1 == 'F') {
                month = 1;
            } else if (c1 == 'A') {
                month = 7;
            } else if (c1 == 'O') {
                month = 9;
            } else {
                month = 10;
            }
            year = (chars[last_index + 9] - 48) * 1000 +
                    (chars[last_index + 10] - 48) * 100 +
                    (chars[last_index + 11] - 48) * 10 +
                    (chars[last_index + 12] - 48);
            hour = (chars[last_index + 14] - 48) * 10 +
                    (chars[last_index + 15] - 48);
            minute = (chars[last_index + 17] - 48) * 10 +
                    (chars[last_index + 18] - 48);
            int sec = (chars[last_index + 20] - 48) * 10 +
                    (chars[last_index + 21] - 48);

            // The date is set in the default time zone; the logged zone offset is not read.
            date.set(year, month, day, hour, minute, sec);

            getDayOfWeek(); // Make sure that day of week is caculated
            last_index = index;
            index++;
            while (chars[index] != ' ') {
                index++;
            } // end of while
            // Extract method and url from the request
            last_index = index;
            // Skips the space and the opening quote of the request.
            index++;
            index++;
            while (chars[index] != ' ' && chars[index] != '\"') {
                index++;
            } // end of while
            // A quote before any space means the request lacks method, URL and version, e.g. "-".
            if (chars[index] == '\"') {
                // This logline is corrupted
                corrupted = true;
                if (debug) {
                    System.out.println("corrupted record (no method/URL/httpVersion): " + log_entry);
                }
                return;
            } // end of if
            method = new String(chars, last_index + 2, index - last_index - 2);
            last_index = index;
            index++;
            // scan to the unescaped closing quote of the request that is followed by a space
            while (chars[index] != '"' || chars[index - 1] == '\\' || chars[index + 1] != ' ') {
                index++;
            } // end of while
            // Scanning back from the closing quote finds the last space, so a URL containing
            // spaces still keeps all of them.
            index--;
            int saved_index = index;

            while (chars[index] != ' ' && chars[index] != '\"') {
                index--;
            } // end of while
            // The backward scan reached the space after the method, so the request has no version
            // part.
            if (last_index == index) {
                index = saved_index + 1;
            } // end of if
            url = new String(chars, last_index + 1, index - last_index - 1);
            last_index = index;
            index++;
            // ignore http version
            while (chars[index] != ' ') {
                index++;
            } // end of while
            // Finally extract reply code and reply bytes
            last_index = index;
            index++;
            while (chars[index] != ' ') {
                index++;
            } // end of while
            try {
                // A bad code marks the entry corrupted but parsing continues.
                code = Integer.parseInt(new String(chars, last_index + 1, index - last_index - 1));
            } catch (Exception e) {
                if (debug) {
                    System.out.println(log_entry);
                    e.printStackTrace();
                } // end of if
                corrupted = true;
            } // end of try-catch
            last_index = index;
            index++;
            while (chars[index] != ' ') {
                index++;
            } // end of while
            try {
                size = Long.parseLong(new String(chars, last_index + 1, index - last_index - 1));
            } catch (Exception e) {
                // A "-" size is stored as 0.
                size = 0;
            } // end of try-catch
            last_index = index;
            index++;
            // Skips the space and the opening quote of the referer; the referer ends at its first
            // quote.
            index++;
            while (chars[index] != '"') {
                index++;
            } // end of while

            referer = new String(chars, last_index + 2, index - last_index - 2);
            index++;
            last_index = index;
            index++;
            // Skips the space and opening quote, and drops the last character of the line, which
            // must be the closing quote.
            useragent = new String(chars, last_index + 2, log_entry.length() - last_index - 3);
            // reset properties that are lazy extracted
            ref_host_name = null;
            return;
        } catch (Exception e) {
            if (debug) {
                System.out.println(log_entry);
                e.printStackTrace();
            }
            corrupted = true;
        }
    }

    static {
        LogFormatManager.register(new ApacheCombined3());
    }

    /**
     * Consecutive records mostly share a date, so the day of week is recomputed only when day,
     * month or year changed since the previous parse.
     */
    public int getDayOfWeek() {
        // year and month same as day will happen in real logs.
        if (day_of_week == -1 ||
                day != previous_day ||
                month != previous_month ||
                year != previous_year) {
            day_of_week = super.getDayOfWeek();
        }
        return (day_of_week);
    }

    public void simplifyReferer() {
        if (referer == null) {
            return;
        }
        String ref_url = referer;
        // we init with same values
        ref_page = ref_url;
        ref_host_name = "";
        if (ref_url.startsWith("http://")) {
            int index_slash = ref_url.indexOf('/', "http://".length() + 1);
            if (index_slash == -1) {
                index_slash = ref_url.length();
            } // end of if
            ref_host_name = ref_url.substring("http://".length(), index_slash);
            ref_page = ref_url.substring(index_slash);
            if (ref_page.length() == 0) {
                ref_page = "/";
            }
        } // end of if
        // reformat ref_page
        int index_last_slash = ref_page.lastIndexOf("/");
        if (index_last_slash != -1) {
            // Needs a data source set through setDataSource; a trailing default page is cut, e.g.
            // "/c/index.html" becomes "/c/" if index.html is a default page.
            if (vhost.isDefaultPage(ref_page.substring(index_last_slash + 1))) {
                ref_page = ref_page.substring(0, index_last_slash + 1);
            } // end of if
        } // end of if
        is_referer_on_same_vhost = vhost.isAlias(ref_host_name);
    }

    // end of simplifyReferer()

    public boolean isRefererOnSameVirtualHostThanURL() {
        if (ref_host_name == null) {
            simplifyReferer();
        }
        return is_referer_on_same_vhost;
    } // end of isRefererOnSameVirtualHostThanURL()

    public String getRefererHost() {
        if (ref_host_name == null) {
            simplifyReferer();
        }
        return ref_host_name;
    } // end of getRefererHost()

    public String getRefererPage() {
        if (ref_host_name == null) {
            simplifyReferer();
        }
        return ref_page;
    } // end of getRefererPage()

    public String toString() {
        return "ApacheCombined (speed grade 3)";
    } // end of toString()
} // end of class ApacheCombined3
