package ch.galvovel.logpsychoanalyst.logformat;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Character-array based parser for the Apache Common Log Format.
 */

public class ApacheCommon2 extends LogFormat {
    /**
     * Reused for every entry; entries longer than 4096 chars are marked corrupted.
     */
    char[] chars = new char[4096];

    int previous_day_of_week = -1;
    int previous_day = -1;
    int previous_month = -1;
    int previous_year = -1;
    boolean first_time_report_resolved_hostname_error = true;
    /**
     * Cleared after the first failed lookup so that later hostnames are marked corrupted without
     * another lookup.
     */
    boolean unresolve_resolved_hosts = true;

    public void parse(String log_entry) {
        try {
            corrupted = false;
            if (log_entry.length() > chars.length) {
                corrupted = true;
                return;
            } // end of if
            log_entry.getChars(0, log_entry.length(), chars, 0);
            // Clears what a longer previous entry left after this one, so that a truncated line
            // runs past the buffer instead of reading the previous entry's fields.
            java.util.Arrays.fill(chars, log_entry.length(), chars.length, (char) 0);
            int last_index = 0;
            int i = 0;  // employed for index *in* a token
            int index = 0; // index *or* last_index is the index position *after* the end of the current token
            // Index errors on truncated lines end in the outer catch and mark the entry corrupted.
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
                    // A character above '9' means a hostname; on success the resolved value is
                    // used and the loop ends.
                    if (c > '9') {
                        if (unresolve_resolved_hosts) {
                            try { // translate host (either numeric ip or alphanumeric hostname) into 32bit IP.
                                byte[] ip_parts = InetAddress.getByName(host).getAddress();
                                // conversion ip bytes to long(32 bits)
                                host_ip_resolved = 0;
                                for (int j = 0; j < ip_parts.length; j++) {
                                    host_ip_resolved = (host_ip_resolved << 8) + (ip_parts[j] & 0xFF);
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
                        // Only the first unresolved hostname is printed and returned early; later
                        // ones keep parsing with corrupted set.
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
            if (host_ip_resolved >= 0) {
                host_ip = host_ip_resolved;
            } else {
                host_ip = (host_ip << 8) + octet;
            }
            while (chars[index] != ' ') {
                index++;
            }
            last_index = index;
            index++;
            while (chars[index] != '[') {
                index++;
            }
            logname = new String(chars, last_index + 1, index - last_index - 2);
            // last_index becomes the space before '['; the fixed offsets below assume
            // "[dd/Mon/yyyy:HH:mm:ss".
            index--;
            last_index = index;
            index++;
            while (chars[index] != ' ') {
                index++;
            }
            // Saved so that getDayOfWeek recomputes only when the date changed.
            previous_day = day;
            previous_month = month;
            previous_year = year;
            day = (chars[last_index + 2] - 48) * 10 + (chars[last_index + 3] - 48);
            char c1 = chars[last_index + 5];
            char c2 = chars[last_index + 6];
            char c3 = chars[last_index + 7];
            // Month letters are tested in this order so that May, Apr, Sep, Jul and Mar win before
            // the broader tests; values are zero-based Calendar months, and anything unmatched
            // becomes 10.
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

            // Set in the default time zone; the logged offset is ignored.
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
            // A quote before any space means there is no method/URL/version split, e.g. "-".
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
            // Scanning back from the closing quote takes the last space as the URL end, so URLs
            // with spaces survive.
            index--;
            int saved_index = index;

            while (chars[index] != ' ' && chars[index] != '\"') {
                index--;
            } // end of while
            // Reached the space after the method, so there is no version part.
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
            try {
                // The size is the rest of the line, so trailing fields would make it fail and
                // become 0, as "-" does.
                size = Long.parseLong(new String(chars, last_index + 1, log_entry.length() - last_index - 1));
            } catch (Exception e) {
                size = 0;

            } // end of try-catch
        } catch (Exception e) {
            if (debug) {
                System.out.println(log_entry);
                e.printStackTrace();
            }
            corrupted = true;
        }
    }

    static {
        LogFormatManager.register(new ApacheCommon2());
    }

    /**
     * Empty strings rather than null, since this format never fills these fields.
     */
    public ApacheCommon2() {
        referer = "";
        useragent = "";
    }


    /**
     * Cached day of week, recomputed only when day, month or year differs from the previous parse.
     */
    public int getDayOfWeek() {
        // year and month same as day will happen in real logs.
        if (day_of_week == -1 ||
                day != previous_day ||
                month != previous_month ||
                year != previous_year) {
            day_of_week = super.getDayOfWeek();
        } // end of if
        return (day_of_week);
    }

    public boolean hasReferer() {
        return false;
    }

    public boolean hasUserAgent() {
        return false;
    }

    public boolean isRefererOnSameVirtualHostThanURL() {
        return false;
    }

    public String getRefererHost() {
        return null;
    }

    public String getRefererPage() {
        return null;
    }

    public String toString() {
        return "ApacheCommon (speed grade 2)";
    }

}
