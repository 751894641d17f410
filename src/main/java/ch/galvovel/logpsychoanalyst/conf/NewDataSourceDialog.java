package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.DataSource;
import ch.galvovel.logpsychoanalyst.Host;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*******************************************************************************
 * A dialog used to select a datasource type from a list of datasources.
 * 
 */
public class NewDataSourceDialog extends JDialog {
	/**
	 * Modal dialog that lets the user pick a data source type and then hands back the matching
	 * configurator. The configurator for the chosen type is returned, not shown.
	 */
	private static final long serialVersionUID = 4540329976257782321L;

	/**
	 * Null until File or FTP is chosen, and kept after that.
	 */
	DataSourceConfigurationDialog selected_ds_dialog = null;

	// current request parameters
	JFrame frame;

	Host host;

	/**
	 * Shared by all instances of this dialog and created lazily, so form state from earlier use
	 * persists. Only the FTP configurator has its fields cleared on reuse.
	 */
	static FileDataSourceConfigurator ds_file_dialog = null;

	static FTPDataSourceConfigurator ds_ftp_dialog = null;

	/***************************************************************************
	 * Creates a new dialog.
	 * 
	 * @param frame
	 * @param host
	 */
	public NewDataSourceDialog(JFrame frame, Host host) {
		super(frame, "New data source", true);
		this.frame = frame;
		this.host = host;

		JButton bt_ds_file = new JButton("File");
		JButton bt_ds_ftp = new JButton("FTP");
		JButton bt_ds_local_server = new JButton("Local server");
		// The selection is recorded before hiding, because hiding is what lets
		// askDataSourceDialog() return and read it.
		bt_ds_file.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createFileDatasource();
				setVisible(false);
			}
		});
		bt_ds_ftp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				createFTPDatasource();
				setVisible(false);
			}
		});
		bt_ds_local_server.setEnabled(false);

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.add(new JLabel("Please select the type of datasource to create:"));
		p.add(bt_ds_file);
		p.add(bt_ds_ftp);
		p.add(bt_ds_local_server);
		getContentPane().add(p);
		pack();
		setLocationRelativeTo(null);
	}

	/***************************************************************************
	 * Creates a new FTP data source
	 * 
	 */
	public void createFTPDatasource() {
		if (ds_ftp_dialog == null) {
			// The domain name is taken only when the configurator is first created; later calls
			// just update the host. host must be non-null here.
			ds_ftp_dialog = new FTPDataSourceConfigurator(frame, host.getDomainName(), host);
		}
		ds_ftp_dialog.setHost(host);
		ds_ftp_dialog.clearFormFields();
		selected_ds_dialog = ds_ftp_dialog;
	}

	/***************************************************************************
	 * Creates a new file data source
	 * 
	 */
	public void createFileDatasource() {
		if (ds_file_dialog == null) {
			ds_file_dialog = new FileDataSourceConfigurator(frame);
		}
		ds_file_dialog.setHost(host);
		selected_ds_dialog = ds_file_dialog;
	}

	/***************************************************************************
	 * Returns the configuration dialog matching the type of the given data source.
	 * 
	 * @param ds
	 * @return The matching configuration dialog
	 */
	public DataSourceConfigurationDialog askDataSourceDialog(DataSource ds) {
		// Type names are compared exactly. For any other type nothing is created and the
		// previously selected configurator, or null, is returned. ds.getType() must not be null.
		if (ds.getType().equals("File")) {
			createFileDatasource();
		} else if (ds.getType().equals("FTP")) {
			createFTPDatasource();
		}
		return selected_ds_dialog;
	}

	/***************************************************************************
	 * Asks for a data source.
	 * 
	 * @return The selected configuration dialog, or null if none was selected.
	 */
	public DataSourceConfigurationDialog askDataSourceDialog() {
		// Blocks until a button hides this modal dialog; closing the window selects none.
		selected_ds_dialog = null;
		this.setVisible(true);
		return selected_ds_dialog;
	}
}
