package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.report.StatisticsBuilder;
import ch.galvovel.tools.XMLCommentedElement;

import java.io.File;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** DataSource is used by the host class to know which log files to process and how to report the data. */
public abstract class DataSource implements XMLCommentedElement {
    /** Human-readable name of the source. */
    public String source_name;

    /** Country of the targeted audience. */
    public String country = null;

    /** Time zone of the Host server. */
    public TimeZone timezone = null;

    /** If is_selected == true, this data source is selected. */
    public boolean is_selected = false;

    /** Host where the logs came from. */
    public Host host = null;

    /** Log entries format. */
    private LogFormat log_format;

    /** Statistics builder to be used for the data source. */
    private StatisticsBuilder stats_builder = null;

    /** Class of the statistics gathered from the log files. */
    private Class stat_class = null;

    /** Vector of ALIAS elements. */
    private Vector aliases = new Vector();

    /** Vector of default pages. */
    private Vector default_pages = new Vector();

    /** Vector of robot_traps. */
    private Vector robot_traps = new Vector();

    /** Whether the log files are downloaded automatically. */
    private boolean auto_download = true;

    /** Comment kept for this element in the XML file. */
    protected String xml_comment = null;


    /** Set data from the parameter to the current data source. */
    public void setData(DataSource ds) {
        source_name = ds.source_name;
        country = ds.country;
        timezone = ds.timezone;
        is_selected = ds.is_selected;
        host = ds.host;
        log_format = ds.log_format;
        stats_builder = ds.stats_builder;
        stat_class = ds.stat_class;
        aliases = ds.aliases;
        default_pages = ds.default_pages;
        robot_traps = ds.robot_traps;
        auto_download = ds.auto_download;
    }

    /** Set the host where the logs came from. */
    public abstract void setHost(Host host);

    /* Documentation comes from the interface. */
    public String getXMLComment() {
        return xml_comment;
    }

    /* Documentation comes from the interface. */
    public void setDefaultXMLComment(String comment) {
        xml_comment = comment;
    }

    /** Check if hostname is in the list of aliases. */
    public boolean isAlias(String host_name) {
        Alias alias;
        for(int i=0; i<aliases.size(); i++) {
            alias = (Alias)aliases.get(i);
            if(alias.getName().equals(host_name)) return true;
        }
        return false;
    }

    /** Add an alias to the alias list. */
    public void addAlias(Alias alias) {
        aliases.add(alias);
    }

    /** Get the list of aliases. */
    public Vector getAlias() {
        return aliases;
    }

    /** Return the vector aliases enumerated. */
    public Enumeration aliases() {
        return aliases.elements();
    }

    /** Deprecated; always throws. */
    public void addDefaultPage(String page) {
        throw new RuntimeException("deprecated, replaced by #addDefaultPage(DefaultPage)");
    }

    /** Add a page to the list of default pages. */
    public void addDefaultPage(DefaultPage page) {
        default_pages.add(page);
    }

    /** Return the default pages. */
    public Vector getDefaultPage() {
        return default_pages;
    }

    /** Return true if the given page is a default page. */
    public boolean isDefaultPage(String page) {
        DefaultPage default_page;
        for(Enumeration e = default_pages.elements(); e.hasMoreElements(); ) {
            default_page = (DefaultPage)e.nextElement();
            if(page.equals(default_page.getName())) return true;
        }
        return false;
    }

    /** Return the class where the statistics for this source are kept. */
    public Class getStatisticsClass() {
        return stat_class;
    }

    /** Set the class where the statistics for this source are kept. */
    public void setStatisticsClass(Class stat_class) {
        this.stat_class = stat_class;
    }

    /** Set the statistics builder to be use by this source. */
    public void setStatisticsBuilder(StatisticsBuilder builder) {
        stats_builder = builder;
    }

    /** Get the statistics builder used by this source. */
    public StatisticsBuilder getStatisticsBuilder() {
        return stats_builder;
    }

    /** @return a human-readable name of the source. */
    public String getSourceName() {
        return source_name;
    }

    public String getType() {
        return "?";
    }

    /** Get the country where most of the traffic is from. */
    public String getCountry() {
        return country;
    }

    /** Set the country of the audience. */
    public void setCountry(String country) {
        this.country = country.toLowerCase();
    }

    /** @return the time zone used on the server. */
    public TimeZone getTimeZone() {
        return timezone;
    }

    /** Set the time zone used by the server. */
    public void setTimeZone(String time_zone_id) {
        timezone = TimeZone.getTimeZone(time_zone_id);
    }

    /** Set the time zone used by the server. */
    public void setTimeZone(TimeZone time_zone) {
        timezone = time_zone;
    }

    /** Download mecanism. */
    public abstract InputStreamVector getLogInputStreams();

    /** Get the format of the log entries. */
    public LogFormat getLogFormatAsLogFormat() {
        return log_format;
    }

    /** Set the format of the log entries. */
    public void setLogFormat(LogFormat log_format) {
        this.log_format = log_format;
    }

    /** Get the format of the log entries. */
    public String getLogFormat() {
        if(log_format == null) return null;
        return log_format.getClass().getName();
    }

    /** Set the format of the log entries. */
    public void setLogFormat(String log_format_class) {
        LogFormat lf  = new ApacheCombined3(); // by default
        if(log_format_class != null) {
            try {
                lf = (LogFormat)Class.forName(log_format_class).newInstance();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        this.log_format = lf;
    }

    /** Deprecated; always throws. */
    public void setAutoDownloadUsed(boolean auto_download) {
        throw new RuntimeException("deprecated, replaced by setAutoDownload(boolean)");
    }

    /** Use an automatic or manual download for the log files. */
    public void setAutoDownload(boolean auto_download) {
        this.auto_download = auto_download;
    }

    /** Use an automatic or manual download for the log files. */
    public void setAutoDownload(String auto_download) {
        this.auto_download = Boolean.parseBoolean(auto_download);
    }

    /** Get the value of auto_download. */
    public boolean isAutoDownloadUsed() {
        return auto_download;
    }

    /** Get the value of auto_download, as written in the XML file. */
    public boolean getAutoDownload() {
        return auto_download;
    }

    /** Add an URL to the list of robot traps. */
    public void addRobotTrap(RobotTrap trap) {
        robot_traps.add(trap);
    }

    /** Get the robot traps. */
    public Vector getRobotTrap() {
        return robot_traps;
    }

    /** Return true if the url is a robot trap. */
    public boolean isRobotTrap(String url) {
        RobotTrap trap;
        for(int i=0; i<robot_traps.size(); i++) {
            trap = (RobotTrap)robot_traps.get(i);
            if(trap.getUrl().equals(url)) return true;
        }
        return false;
    }

    /** Get input streams for all files in the directory. */
    public InputStreamVector getLogInputStreams(File[] files, boolean recursive) {
        InputStreamVector input_streams = new InputStreamVector();
        for(int i=0; i<files.length; i++) {
            if(files[i].isDirectory()) {
                if(recursive) {
                    InputStreamVector temp_is = getLogInputStreams(files[i].listFiles(), recursive);
                    input_streams.addAll(temp_is);
                    input_streams.total_size += temp_is.total_size;
                }
            } else {
                String filename = files[i].getName();
                if(filename.endsWith(".zip")) {
                    try {
                        ZipFile zf = new ZipFile(files[i]);
                        for(Enumeration entries=zf.entries(); entries.hasMoreElements(); ) {
                            LogEntryFile lef = new ZipEntryLogEntryFile((ZipEntry)entries.nextElement(), zf);
                            lef.setLogFormat(getLogFormatAsLogFormat());
                            lef.setDataSource(this);
                            input_streams.addElement(lef);
                            input_streams.total_size+= lef.getContentLength();
                        }
                    } catch(Exception ex) {
                        System.out.println(files[i]);
                        ex.printStackTrace();
                    }
                } else if(filename.endsWith(".gz")) {
                    try {
                        GZipFileLogEntryFile gzlef = new GZipFileLogEntryFile(files[i]);
                        gzlef.setLogFormat(getLogFormatAsLogFormat());
                        gzlef.setDataSource(this);
                        input_streams.addElement(gzlef);
                        input_streams.total_size+= gzlef.getContentLength();
                    } catch(Exception e) {
                        System.out.println("error while reading gzipped file: "+files[i]);
                        e.printStackTrace();
                    }
                } else {
                    try {
                        FileLogEntryFile flef = new FileLogEntryFile(files[i]);
                        flef.setLogFormat(getLogFormatAsLogFormat());
                        flef.setDataSource(this);
                        input_streams.addElement(flef);
                        input_streams.total_size+= flef.getContentLength();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return input_streams;
    }

    /** Return the host of this data source. */
    public Host getHost() {
        return host;
    }

    /** Get data source name. */
    public String toString() {
        return source_name;
    }
}
