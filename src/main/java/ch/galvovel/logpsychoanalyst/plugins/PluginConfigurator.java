package ch.galvovel.logpsychoanalyst.plugins;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Interface for a plugin which has a configuration panel.
 * 
 */
public interface PluginConfigurator
{
  public JPanel getPanel(JFrame parent);

  /**
   * The Vector is untyped, so each implementation chooses its element types.
   */
  public Vector getProperties();

  public void setProperties(Vector props);
}
