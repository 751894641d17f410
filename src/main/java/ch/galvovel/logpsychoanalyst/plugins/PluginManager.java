/*
 * Keeps four process-wide plugin registries in static vectors: one general, and one each for
 * report, visit and advisor plugins. Plugins with a static block register themselves when their
 * class loads, so a plugin appears only after its class has been loaded. The getters return the
 * live vectors rather than copies, so callers see later registrations and share any changes they
 * make.
 */
package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.plugins.advisor.AdvisorPlugin;
import ch.galvovel.logpsychoanalyst.plugins.report.ReportPlugin;
import ch.galvovel.logpsychoanalyst.plugins.visit.VisitPlugin;

import java.util.Vector;

/**
 * Contains a liste of registered plugins.
 * 
 */
public class PluginManager
{

  private static Vector plugins = new Vector();

  private static Vector report_plugins = new Vector();

  private static Vector visit_plugins = new Vector();

  private static Vector advisor_plugins = new Vector();

  public static void registerPlugin(Plugin p)
  {
    // Duplicates are not checked, so registering the same instance twice lists it twice.
    plugins.add(p);
    System.out.println("Registering plugin: " + p.getClass());
  }

  public static void registerReportPlugin(ReportPlugin p)
  {
    report_plugins.add(p);
    System.out.println("Registering report plugin: " + p.getClass());
  }

  public static void registerVisitPlugin(VisitPlugin p)
  {
    visit_plugins.add(p);
    System.out.println("Registering visit plugin: " + p.getClass());
  }

  public static void registerAdvisorPlugin(AdvisorPlugin p)
  {
    advisor_plugins.add(p);
    System.out.println("Registering advisor plugin: " + p.getClass());
  }

  public static Vector getPlugins()
  {
    return plugins;
  }

  public static Vector getReportPlugins()
  {
    return report_plugins;
  }

  public static Vector getVisitPlugins()
  {
    return visit_plugins;
  }

  public static Vector getAdvisorPlugins()
  {
    return advisor_plugins;
  }

}
