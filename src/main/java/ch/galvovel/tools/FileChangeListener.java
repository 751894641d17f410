/*
 * Callback that FileChangeMonitor invokes on its polling thread for each detected change.
 */
package ch.galvovel.tools;

import java.util.EventListener;

interface FileChangeListener extends EventListener {
	
	void stateChanged(FileChangeEvent e);

}
