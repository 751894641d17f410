package ch.galvovel.logpsychoanalyst.logformat;

import ch.galvovel.logpsychoanalyst.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Base class for all log formats; subclasses override parse().
 */
public class LogFormat {
    /**
     * Shared by all parsers; SimpleDateFormat is not thread-safe, so parsing stays on one thread.
     * The English locale lets month abbreviations parse under any default locale. There is no zone
     * in the pattern, so input must stop before the offset.
     */
    public static SimpleDateFormat df = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss", Locale.ENGLISH);
    // Fields associated with Normal Log Form
    protected String host = null;           // Host as a string
    /**
     * The IPv4 value sits in the low 32 bits, so it stays non-negative in a long.
     */
    protected long host_ip = 0;             // Host as an IP (32bit)
    protected InetAddress host_inet_address = null; // Host as an InetAddress class
    protected String logname = null;          // Remote user name
    /**
     * One Calendar per instance, overwritten by each parse; getDate returns this same object.
     */
    protected Calendar date = Calendar.getInstance();
    protected String method = null;   // The HTTP method
    protected String url = null;      // The requested URL
    protected int code = 0;         // The HTTP code
    protected long size = 0;             // Each hit’s size in bytes
    protected String referer = null;
    protected String useragent = null;
    protected boolean corrupted = false;
    protected boolean debug = false;

    //   - Referer related
    protected String ref_host_name = null;
    /**
     * Meaningful only after simplifyReferer has run for the current entry.
     */
    protected boolean is_referer_on_same_vhost = false;
    protected String ref_page = null;
    //   - Virtual host
    protected DataSource vhost = null; // Associated virtual host

    // Internal fields associated with current records
    //   - Time related
    protected int hour = -1;
    protected int minute = -1;
    protected int day = -1;
    protected int month = -1;
    protected int year = -1;
    /**
     * -1 means not yet computed.
     */
    protected int day_of_week = -1;

    String last_entry = null;
    protected BufferedReader in = null;

    public void setDataSource(DataSource vhost) {
        this.vhost = vhost;
    } // end of setDataSource()

    public DataSource getDataSource() {
        return (vhost);
    } // end of getDataSource()

    public void setBufferedReader(BufferedReader in) {
        this.in = in;
    } // end of setBufferedReader()

    /**
     * Returns null at end of stream; setBufferedReader must be called first.
     */
    public String getNextEntry() throws IOException {
        last_entry = in.readLine();
        return last_entry;
    } // end of getNextEntry()

    public String getLastEntry() {
        return (last_entry);
    } // end of getLastEntry.
    // Main  methods
    public void parse(String log_entry) {
        // Override this method to parse one log entry
        return;

    } // end of parse()
    /**
     * Only some parsers set this; others leave it false.
     */
    public boolean isCorrupted() {
        return (corrupted);
    } // end of isCorrupted()
    // Getters
    public String getHostAsString() {
        return host;
    }

    public long getHost() {
        return host_ip;
    } // end of getHost()

    public InetAddress getHostAsInetAddress() {
        return (host_inet_address);
    } // end of geHostAsInetAddress()

    public String getLogName() {
        return logname;
    } // end of getLogName()

    public int getHour() {
        return (hour);
    } // end of getHour()

    public int getMinute() {
        return (minute);
    } // end of getMinute()

    /**
     * Read from the calendar on every call; subclasses cache it.
     */
    public int getDayOfWeek() {
        return (getDate().get(Calendar.DAY_OF_WEEK));
    } // end of getDayOfWeek()

    public int getMonth() {
        return (getDate().get(Calendar.MONTH));
    } // end of getMonth()

    public int getDayOfYear() {
        return (getDate().get(Calendar.DAY_OF_YEAR));
    } // end of getDayOfYear()

    public Calendar getDate() {
        return (date);
    } // end of getDate()

    public String getMethod() {
        return (method);
    } // end of getMethod()

    public String getURL() {
        return (url);
    } // end of getURL()

    public int getCode() {
        return (code);
    }

    public void setCode(int code) {
        this.code = code;
    } // end of setCode()

    public long getSize() {
        return (size);
    } // end of getSize()

    public String getReferer() {
        return (referer);
    } // end of getReferer()

    public String getUserAgent() {
        return (useragent);
    } // end of getUserAgent()

    public void setUserAgent(String ua) {
        useragent = ua;
    } // end of setUserAgent()

    /**
     * For speed reasons, we need to *keep* the data related to the
     * referer but present a lazy parsing of its content.
     */
    public boolean isRefererOnSameVirtualHostThanURL() {
        return (is_referer_on_same_vhost);
    } // end of isRefererOnSameVirtualHostThanURL()

    public String getRefererHost() {
        return (ref_host_name);
    } // end of getRefererHost()

    public String getRefererPage() {
        return (ref_page);
    } // end of getRefererPage()

    public boolean hasReferer() {
        return (true);
    } // end of hasReferer()

    public boolean hasUserAgent() {
        return (true);
    } // end of hasUserAgent()

    public String toString() {
        return ("Host: *" + getHost() + "*\n" +
                "Date: *" + df.format(getDate().getTime()) + "*\n" +
                "URL:  *" + getURL() + "*\n" +
                "Method: *" + getMethod() + "*\n" +
                "Code: " + getCode() + "\n" +
                "Size: " + getSize() + "\n" +
                "Referer: " + getReferer() + "\n" +
                "UserAgent: " + getUserAgent() + "\n");
    } // end of toString()   // For debug

} // end of LogFormat.java
