package ch.galvovel.logpsychoanalyst;

/**
 * Element &lt;URLAlias/&gt; of config.xml, kept by Host.addURLAlias.
 */
public class URLAlias {
  public URLAlias() {
  }
}
