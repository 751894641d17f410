/*
 * Keeps a static registry that maps each statistics class to a Vector of the report builder
 * classes registered for it, in the order they were registered.
 */
package ch.galvovel.logpsychoanalyst.report;

import java.util.Hashtable;
import java.util.Vector;

public abstract class ReportBuilderFactory
  {
  private static Hashtable stats_type = new Hashtable();

  /**
   * The type checks only print an error and do not return, so a class that fails them is still
   * registered. Registering the same pair twice appends it twice.
   */
  static public void registerReportBuilder(Class builder, Class stats)
    {
    if (!ReportBuilder.class.isAssignableFrom(builder))
      {
      System.out.println("Error: 'builder' is not an subclass of 'ReportBuilder'");
      }

    if (!Statistics.class.isAssignableFrom(stats))
      {
      System.out.println("Error: 'stats' is not an subclass of 'Statistics'");
      }

    System.out.println("registering: " + stats.getName() + " -> " + builder.getName());
    Vector builders = (Vector)stats_type.get(stats);
    if (builders == null)
      {
      builders = new Vector();
      stats_type.put(stats, builders);
      }
    builders.add(builder);
    }

  public static Vector getAvailableReportBuilders(Class stats)
    {
    // Returns null for a statistics class with no registrations; otherwise returns the registry's
    // own Vector, not a copy.
    return (Vector)stats_type.get(stats);
    }

  }
