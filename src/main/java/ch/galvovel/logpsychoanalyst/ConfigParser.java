package ch.galvovel.logpsychoanalyst;

import ch.galvovel.tools.JDOMTools;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Reads the host configurations: one hosts/&lt;domain&gt;/config.xml per host, mapped to a Host
 * by JDOMTools. The hosts are kept in the static vector configs, in the order of their directory
 * names.
 */
public class ConfigParser {
  /** The hosts folder, relative to the application root. */
  public static File hosts_dir = new File("hosts");

  /** Folder of the program-wide settings (global_config.xml): the application root. */
  public static File app_data_dir = new File(".");

  /** Vector of Host, read by the hosts table before any ConfigParser is built. */
  public static Vector configs = new Vector();

  /**
   * Reloads configs from every hosts/&lt;domain&gt;/config.xml. The backups config.&lt;ms&gt;.xml
   * beside each file are not read. A host whose file can't be parsed is reported and skipped;
   * any other error is printed and ends the reading.
   */
  public ConfigParser() {
    configs.clear();
    File[] dirs = hosts_dir.listFiles();
    if (dirs == null) {
      System.out.println("WARNING: no hosts directory: " + hosts_dir.getAbsolutePath());
      return;
    }
    Arrays.sort(dirs);
    try {
      for (int i = 0; i < dirs.length; i++) {
        File config_file = new File(dirs[i], "config.xml");
        if (!config_file.isFile()) continue;
        Host host = (Host) JDOMTools.createObject("ch.galvovel.logpsychoanalyst", config_file);
        // createObject prints a parse error and returns null
        if (host == null) {
          System.out.println("ERROR: host skipped, unreadable configuration file " + config_file);
          continue;
        }
        host.setCurrentDirectory(dirs[i]);
        configs.add(host);
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public static void addHost(Host host) {
    configs.add(host);
  }

  /**
   * Removes the host and deletes its configuration file. Its logs and reports are kept.
   */
  public static void removeHost(int index) {
    Host host = (Host) configs.remove(index);
    File config_file = host.getConfigFile();
    if (config_file != null && !config_file.delete()) {
      System.out.println("WARNING: could not delete " + config_file);
    }
  }
}
