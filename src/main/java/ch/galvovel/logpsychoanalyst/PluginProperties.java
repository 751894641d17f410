/*
 * Holds a class name and an ordered list of Property objects, which can be appended to, replaced
 * as a whole, or searched by name.
 */
package ch.galvovel.logpsychoanalyst;

import java.util.Enumeration;
import java.util.Vector;

public class PluginProperties {
  private String className = "";
  private Vector properties = new Vector();

  public Vector getProperty() {
    return properties;
  }

  /**
   * Scans in insertion order and returns the value of the first Property whose name equals
   * property_name, so with duplicate names the earliest one wins; returns null when nothing
   * matches or the list is empty.
   */
  public String getPropertyValue(String property_name) {
    for (Enumeration e = properties.elements(); e.hasMoreElements();) {
      Property p = (Property) e.nextElement();
      if (p.getName().equals(property_name)) {
        return p.getValue();
      }
    }
    return null;
  }

  public void addProperty(Property property) {
    properties.add(property);
  }

  public void setProperties(Vector properties) {
    this.properties = properties;
  }

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }
}
