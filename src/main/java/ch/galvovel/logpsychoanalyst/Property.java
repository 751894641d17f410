package ch.galvovel.logpsychoanalyst;

/**
 * One name/value setting of a plugin, written in config.xml as
 * &lt;PluginProperties className="..."&gt;&lt;Property name="..." value="..."/&gt;.
 */
public class Property {
  private String name = null;
  private String value = null;

  public Property() {
  }

  public Property(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
