package ch.galvovel.logpsychoanalyst;

/**
 * Element &lt;URLGroupParameters/&gt; of config.xml, accepted and ignored by
 * Host.addURLGroupParameters.
 */
public class URLGroupParameters {
  public URLGroupParameters() {
  }
}
