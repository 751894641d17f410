package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.DataSource;

/**
 * Edits one DataSource. setDataSource loads it, and updateDataSource writes the dialog's result
 * into the given one.
 */
public abstract class DataSourceConfigurationDialog{
	
	public abstract boolean ask();
	
	public abstract void setDataSource(DataSource ds);
	
	public abstract DataSource getDataSource();
	
	/**
	 * Sets the output of this configuration dialog to be used by a DataSource
	 * @param to_be_updated	the DataSource to update
	 */
	public abstract void updateDataSource(DataSource to_be_updated);
}
