/*
 * Base contract every plugin meets: a display string and a configuration panel tied to a host.
 */
package ch.galvovel.logpsychoanalyst.plugins;

import ch.galvovel.logpsychoanalyst.Host;

/**
 * Interface for a plugin.
 * 
 */
public interface Plugin {
    public String toString();

    public PluginConfigurator getConfigPanel(Host host);
}
