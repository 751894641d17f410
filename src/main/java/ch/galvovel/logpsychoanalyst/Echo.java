/*
 * Initializes the plugin packages, mirrors console output into lpa.log, refreshes the geolocation
 * database and the main library, then parses host configurations and processes and reports on the
 * first host found. loadPackageClassFiles only forces class initialization through Class.forName,
 * so it must run before any step that looks up classes from those packages. main runs its steps in
 * a fixed order: output redirection, user agent, class loading, geolocation, program update,
 * configuration parsing, log processing, then reporting. some_code_to_use_in_GUI walks services,
 * their locations, detectors, applications and virtual hosts, and adds the virtual hosts whose
 * name contains the host's domain.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.logpsychoanalyst.application.Application;
import ch.galvovel.logpsychoanalyst.application.ApplicationDetector;
import ch.galvovel.logpsychoanalyst.application.Service;
import ch.galvovel.logpsychoanalyst.application.ServiceLocation;
import ch.galvovel.logpsychoanalyst.geography.IPGeographyUtil;
import ch.galvovel.logpsychoanalyst.geography.MaxMindGeoIPFree;
import ch.galvovel.logpsychoanalyst.report.ReportBuilder;
import ch.galvovel.logpsychoanalyst.report.ReportBuilderFactory;
import ch.galvovel.tools.DiskTools;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** main class */
public class Echo {
    /**
     * Gates every diagnostic print in this class; when false, only progress messages and stack
     * traces are written.
     */
    static boolean debug = false;

    /** This method finds and loads all the classes of the given package,
        from the class directory if present, otherwise from logpsychoanalyst.jar.
        <br><br>
        @param dir Directory where to find the package */
    public static void loadPackageClassFiles(final File dir, final String package_name) {
        // When true, the class directory lookup is skipped and the jar is always read.
        boolean force_jar = false; // allow to bypass direct dir and use the jar
        if(debug) System.out.println("loading package: "+package_name);
        final String package_prefix = package_name + ".";
        // Example: dir "lib" and package "a.b" give prefix "a.b." and the path lib/a/b/ built with
        // the platform separator.
        File local_dir = new File(dir, package_prefix.replace('.', File.separatorChar));
        if(!force_jar && !local_dir.exists()) {
            if(debug) System.out.println(local_dir.getAbsolutePath()+" not found; looking in the parent dir");
            // Falls back to the same package path under the parent of dir, e.g. ./a/b/ when dir is
            // ./lib.
            local_dir = new File(dir.getParentFile(), package_prefix.replace('.', File.separatorChar));
        }
        if(force_jar || !local_dir.exists()) { // uses jar version
            try {
                // The jar is looked up only in dir itself, never in its parent.
                JarFile jar_file = new JarFile(new File(dir, "logpsychoanalyst.jar"));
                String directory_name = package_prefix.replace('.', '/');
                for (Enumeration entries=jar_file.entries(); entries.hasMoreElements();) {
                    JarEntry je = (JarEntry)entries.nextElement();
                    String entry_name = je.getName();
                    // Names containing '$' are nested or anonymous classes and are skipped.
                    if(entry_name.startsWith(directory_name) && entry_name.endsWith(".class") && entry_name.indexOf('$')==-1) {
                        // Example: entry "a/b/Foo.class" with directory_name "a/b/" yields "Foo".
                        String name = entry_name.substring(directory_name.length(), entry_name.length()-".class".length());
                        // A remaining slash means the class belongs to a subpackage such as
                        // "a/b/c/Foo"; subpackages need their own call, as main does for plugins
                        // and plugins.report.
                        if(name.indexOf("/")< 0) {
                            if(debug) System.out.println(entry_name+" "+name);
                            try {
                                // Class.forName initializes the class and runs its static
                                // initializers; a failure is printed and the loop goes on with the
                                // next entry.
                                Class.forName(package_prefix+name);
                            } catch (Exception class_ex) {
                                class_ex.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception jar_ex) {
                jar_ex.printStackTrace();
            }
        } else { // uses class version
            // The filter is used only for its side effect of loading each class; it does not
            // descend into subdirectories.
            local_dir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    String name = file.getName();
                    if(name.endsWith(".class") && name.indexOf('$')==-1) {
                        if(debug) System.out.println("filename="+name);
                        try {
                            Class.forName(package_prefix+name.substring(0, name.length()-".class".length()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Returning false keeps the array built by listFiles empty, since only the
                    // loading matters.
                    return false;
                }
            });
        }
        if(debug) System.out.println("termine");
    }


    public void some_code_to_use_in_GUI(Host h) {
        loadPackageClassFiles(new File("lib"), "ch.galvovel.logpsychoanalyst.application");

        // list of all the virtual hosts
        Vector virtual_hosts = new Vector();
        // Traversal order is service, location, detector, application, virtual host; each level is
        // read from the objects of the level above.
        Iterator services = Service.getRegisteredServices().iterator();
        // 1) detects services
        while(services.hasNext()) {
            Service service = (Service)services.next();
            if(debug) System.out.println(service.toString());
            Iterator service_locations = service.getLocations().iterator();
            // 2) looks for service locations
            while(service_locations.hasNext()) {
                ServiceLocation loc = (ServiceLocation)service_locations.next();
                if(debug) System.out.println("  "+loc.toString());
                Enumeration detector_enum = loc.getApplicationDetectors().elements();
                // 3) looks for applications at that location
                while(detector_enum.hasMoreElements()) {
                    ApplicationDetector detector = (ApplicationDetector)detector_enum.nextElement();
                    if(debug) System.out.println("    "+detector.toString());
                    // 4) detects all the possible applications
                    detector.detect();
                    Enumeration application_enum = detector.getApplications().elements();
                    // 5) detects all the virtual hosts for those applications
                    while(application_enum.hasMoreElements()) {
                        Application app = (Application)application_enum.nextElement();
                        if(debug) System.out.println("      "+app.toString());
                        Enumeration vhost_enum = app.getVirtualHosts().elements();
                        while(vhost_enum.hasMoreElements()) {
                            VirtualHost vhost = (VirtualHost)vhost_enum.nextElement();
                            if(debug) System.out.println("        "+vhost.toString());
                            virtual_hosts.add(vhost);
                        }
                    }
                }
            }
        }
        if(debug) System.out.println();
        // 6) merges the data sources with the host's
        for(Enumeration vhosts=virtual_hosts.elements(); vhosts.hasMoreElements(); ) {
            VirtualHost vhost = (VirtualHost)vhosts.nextElement();
            if(vhost.getSourceName().indexOf(h.getDomainName()) != -1) {
                h.addDataSource(vhost);
            }
        }
    }

    /** Update the program to the latest version found on the web site.*/
    public static void updateProgram(String app) {
        System.out.print("Looking for upgrades on LPA web site...");
        // check if main library is up to date
        File local_main_lib = new File("lib/logpsychoanalyst.jar");
        long local_main_lib_date = local_main_lib.lastModified();
        // Stays 0 if the server sends no Last-Modified header, since URLConnection reports an
        // unknown date as 0.
        long distant_main_lib_date = 0; // default
        try {
            URL distant_main_lib = new URL("http://www.updates.example/download/logpsychoanalyst.jar");
            URLConnection urlConn = distant_main_lib.openConnection();
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestProperty("Referer", "LPA-Application-"+app);
            distant_main_lib_date = urlConn.getLastModified();
            if(distant_main_lib_date != 0) {
                // compare dates at minute precision
                if(distant_main_lib_date/60000 <= local_main_lib_date/60000) {
                    System.out.println("  : up-to-date.");
                } else {
                    System.out.println("  : outdated! I download the new one...");
                    File new_main_lib = new File("lib/logpsychoanalyst.jar.new");
                    // Downloads to a separate .new file so the current jar stays in place until
                    // the copy is checked.
                    DiskTools.copy(urlConn.getInputStream(), new_main_lib);
                    // the current library is replaced only by a complete download
                    if(new_main_lib.length() == urlConn.getContentLengthLong()) {
                        local_main_lib.delete();
                        new_main_lib.renameTo(local_main_lib);
                    } else {
                        System.out.println("  : incomplete download, the current version is kept!");
                    }
                }
            } else {
                System.out.println("  : unable to get the date (no connection?)!");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** Main method.
        <br><br>
        @param argv command line arguments (ignored). */
    public static void main(String[] argv) {
        try {
            // Each PrintStreamLogger receives both the console stream and lpa.log; if the file
            // cannot be created, the original streams stay in place.
            PrintStream log_file = new PrintStream("lpa.log");
            PrintStreamLogger sout = new PrintStreamLogger(System.out, log_file);
            PrintStreamLogger serr = new PrintStreamLogger(System.err, log_file);
            System.setOut(sout);
            System.setErr(serr);
        } catch(FileNotFoundException ex) {
            ex.printStackTrace();
        }

        if(debug) System.out.println("current dir="+new File("./").getAbsolutePath());

        // identify as a robot
        String ua_string = "LogPsychoAnalyst/0.1 ("+System.getProperty("os.name")+" "
                           +System.getProperty("os.version")+";"+" +http://www.updates.example/bot.html)";
        // The http.agent property sets the User-Agent for later requests made through java.net URL
        // connections, such as the update check below.
        System.setProperty("http.agent", ua_string);

        // Loaded before configuration parsing and log processing, so those classes are initialized
        // before they are looked up.
        loadPackageClassFiles(new File("lib"), "ch.galvovel.logpsychoanalyst.logformat");
        loadPackageClassFiles(new File("lib"), "ch.galvovel.logpsychoanalyst.report");
        loadPackageClassFiles(new File("lib"), "ch.galvovel.logpsychoanalyst.plugins");
        loadPackageClassFiles(new File("lib"), "ch.galvovel.logpsychoanalyst.plugins.report");
        loadPackageClassFiles(new File("lib"), "ch.galvovel.logpsychoanalyst.plugins.visit");
        loadPackageClassFiles(new File("lib"), "ch.galvovel.logpsychoanalyst.plugins.advisor");

        System.out.println("Geolocation database loading and updating...");
        MaxMindGeoIPFree geoip = new MaxMindGeoIPFree(new File("data/maxmind_geoip_free"));
        // check if the geoip db needs an update (older than 28 days)
        if(geoip.getLastDatabaseDate() + (24L*3600*28*1000) < System.currentTimeMillis()) {
            geoip.downloadUpdate();
        }
        IPGeographyUtil.registerProvider(geoip);

        updateProgram("ProcessHost");

        System.out.println("Parse host configuration files...");
        // tries to find  all the configuration files in the hosts subdirectory (xml format)
        new ConfigParser();
        Host h = null;
        if(ConfigParser.configs.size() > 0) {
            // Only the first parsed host is processed; any further configurations are ignored.
            h = (Host)ConfigParser.configs.elementAt(0);
            System.out.println("Processing host...");
            // Log processing must finish here, because the report below reads the statistics it
            // gathered.
            h.getStatisticsBuilder().processLogFiles(h);
        } else {
            System.out.println("WARNING: no configuration file found in the hosts directory");
            return;
        }


        // looks for report builer
        Vector report_builders = ReportBuilderFactory.getAvailableReportBuilders(h.getStatisticsClass());
        try {
            // The first available class is instantiated through its no-argument constructor.
            ReportBuilder report_builder = (ReportBuilder)((Class)report_builders.firstElement()).newInstance();
            report_builder.setStatisticsBuilder(h.getStatisticsBuilder());
            report_builder.buildReport(h.getStatisticsBuilder().getStatistics());
        } catch(Exception e) {
            e.printStackTrace();
        }
        System.out.println("Done!");

    }
}
