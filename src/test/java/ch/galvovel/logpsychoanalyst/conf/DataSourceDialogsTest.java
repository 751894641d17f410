/*
 * Drives HostConfigurator's data source list through its modal dialogs with DialogDriver, then
 * checks what the Host keeps after Ok. Each test's first step clicks in the host dialog, and every
 * click that opens a modal dialog blocks that step until the later steps answer it; the steps are
 * listed in the order the dialogs appear. The host domain uses the reserved .invalid top-level
 * domain, so it never resolves and each FTP form first shows a "DNS query error". Fields are set
 * on the forms' private text fields read by reflection, and the results are read back from the
 * Host.
 */
package ch.galvovel.logpsychoanalyst.conf;

import static ch.galvovel.logpsychoanalyst.conf.DialogDriver.*;
import static org.junit.Assert.*;

import java.awt.Container;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.galvovel.logpsychoanalyst.FTPDataSource;
import ch.galvovel.logpsychoanalyst.FileDataSource;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.logformat.ApacheCombined3;

/**
 * The data sources of the host dialog: the type dialog, then the file or FTP data source dialog.
 * The host's domain does not resolve, as for a site whose ISP is not known yet.
 */
public class DataSourceDialogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Host host;
	private HostConfigurator hc;

	@Before
	public void setUp() throws Exception {
		// Created before any dialog runs, since the forms pick the format by its class name.
		new ApacheCombined3(); // registers the log format
		host = new Host("nohost.invalid", tmp.newFolder("nohost.invalid"));
		// Swing components are built on the event thread; onEdt waits for the constructor and
		// hands back the result.
		hc = (HostConfigurator) onEdt(new Callable() {
			public Object call() { return new HostConfigurator(new JFrame(), host); }
		});
	}

	/**
	 * hc.ask() blocks on the event thread in the modal host dialog and returns true for Ok and
	 * false for Cancel, boxed for the Callable that drive runs.
	 */
	private Callable ask() {
		return new Callable() {
			public Object call() { return Boolean.valueOf(hc.ask()); }
		};
	}

	/**
	 * The field is looked up with getDeclaredField on the dialog's own class, so a name declared
	 * only in a superclass throws NoSuchFieldException.
	 */
	private static void set(Object dialog, String field, String text) throws Exception {
		((JTextField) field(dialog, field)).setText(text);
	}

	/** Fills the file form (directory, pattern, format) and presses the button. */
	private static Step fileForm(final String dir, final String pattern, final String button) {
		return new Step() {
			public void run(Container w) throws Exception {
				// The fields come from the shared configurator NewDataSourceDialog.ds_file_dialog,
				// while the button is found in the window w that the driver matched by title.
				FileDataSourceConfigurator c = NewDataSourceDialog.ds_file_dialog;
				// A null directory leaves what the form already shows, which lets the edit step
				// keep the source's directory.
				if (dir != null) set(c, "tf_dir", dir);
				set(c, "tf_file_pattern", pattern);
				((JComboBox) field(c, "cb_format")).setSelectedItem(ApacheCombined3.class.getName());
				click(w, button);
			}
		};
	}

	@Test(timeout = 60000)
	public void fileDataSourceAddCancelEditRemove() throws Throwable {
		final File logs = tmp.newFolder("logs");
		// The three adds each pass through "New data source" and a file form, closed with Ok,
		// Cancel and Ok in turn; the edit of row 0 then opens the fourth form.
		Object ok = new DialogDriver()
			.on("Host configuration", new Step() {
				public void run(Container w) {
					click(w, "Add source");
					click(w, "Add source");
					click(w, "Add source");
					// Row 0 is the logs source and row 1 is "second", so "second" was accepted
					// with an empty pattern. The cancelled form added no row, so removing row 1
					// leaves only the edited source.
					hc.jt_ds.setRowSelectionInterval(0, 0);
					click(w, "Edit source");
					hc.jt_ds.setRowSelectionInterval(1, 1);
					click(w, "Remove source");
					click(w, "Ok");
				}
			})
			.on("New data source", press("File"))
			.on("File data source configuration", fileForm(logs.getPath(), "access", "Ok"))
			.on("New data source", press("File"))
			.on("File data source configuration", fileForm("cancelled", "x", "Cancel"))
			.on("New data source", press("File"))
			.on("File data source configuration", fileForm("second", "", "Ok"))
			// the edit form shows the directory of the source
			.on("File data source configuration", fileForm(null, "access\\.log", "Ok"))
			.drive(ask());
		assertEquals(Boolean.TRUE, ok);
		assertEquals(1, host.getDataSource().size());
		FileDataSource ds = (FileDataSource) host.getDataSource().get(0);
		// The directory comes from the first form; the edit passed a null directory and so left it
		// unchanged.
		assertEquals(logs, ds.getDirectory());
		assertEquals("access\\.log", ds.getFilePattern());
		assertTrue(ds.getLogFormatAsLogFormat() instanceof ApacheCombined3);
	}

	@Test(timeout = 60000)
	public void ftpDataSourceWithIspEnteredByHand() throws Throwable {
		Object ok = new DialogDriver()
			.on("Host configuration", new Step() {
				public void run(Container w) {
					click(w, "Add source");
					hc.jt_ds.setRowSelectionInterval(0, 0);
					click(w, "Edit source");
					click(w, "Ok");
				}
			})
			.on("New data source", press("FTP"))
			.on("DNS query error", press("OK"))
			.on("FTP data source configuration", new Step() {
				public void run(Container w) throws Exception {
					// no DNS answer: the IP is asked, the ISP is unknown, the fields open
					click(w, "Autocomplete form");
					// The Autocomplete click returns only after the driver's "Input" step has
					// given the IP. The fields set next then reach Ok, which brings up the ISP
					// database question.
					FTPDataSourceConfigurator c = NewDataSourceDialog.ds_ftp_dialog;
					set(c, "tf_isp", "Tiny Host");
					set(c, "tf_log_file_directory", "/logs");
					set(c, "tf_log_file_regexp", "access\\.log.*");
					set(c, "tf_ftp_server", "ftp.nohost.invalid");
					set(c, "tf_username", "webuser");
					set(c, "tf_password", "secret");
					((JComboBox) field(c, "cb_log_file_format")).setSelectedItem(ApacheCombined3.class.getName());
					click(w, "Ok");
				}
			})
			.on("Input", answer("10.0.0.5"))
			.on("Help us to improve the ISP database", press("No"))
			.on("DNS query error", press("OK"))
			.on("FTP data source configuration", new Step() {
				public void run(Container w) throws Exception {
					set(NewDataSourceDialog.ds_ftp_dialog, "tf_username", "webuser2");
					// Only the user name changes in this edit; the password and ISP fields keep
					// what the first form saved, as the asserts below check.
					click(w, "Ok");
				}
			})
			.on("Help us to improve the ISP database", press("No"))
			.drive(ask());
		assertEquals(Boolean.TRUE, ok);
		assertEquals(1, host.getDataSource().size());
		FTPDataSource ds = (FTPDataSource) host.getDataSource().get(0);
		// The server IP is the one typed into the "Input" dialog, since the domain gives no DNS
		// answer.
		assertEquals("10.0.0.5", ds.getServerIP());
		assertEquals("ftp.nohost.invalid", ds.getServerName());
		assertEquals("webuser2", ds.getUsername());
		assertEquals("secret", ds.getPassword());
		assertEquals("Tiny Host", ds.getIspAsIsp().getName());
		assertEquals("/logs", ds.getIspAsIsp().getLogDirectory());
		assertTrue(ds.getIspAsIsp().getLogFormatAsLogFormat() instanceof ApacheCombined3);
	}

	@Test(timeout = 60000)
	public void ftpDataSourceOfAKnownIspThenOneClosedByItsWindow() throws Throwable {
		Object ok = new DialogDriver()
			.on("Host configuration", new Step() {
				public void run(Container w) {
					click(w, "Add source");
					click(w, "Add source");
					click(w, "Ok");
				}
			})
			.on("New data source", press("FTP"))
			.on("DNS query error", press("OK"))
			.on("FTP data source configuration", new Step() {
				public void run(Container w) throws Exception {
					// an IP of the ISP database: the form is filled read-only, and Ok asks nothing
					click(w, "Autocomplete form");
					set(NewDataSourceDialog.ds_ftp_dialog, "tf_username", "lpa");
					click(w, "Ok");
				}
			})
			.on("Input", answer("127.0.0.5"))
			.on("DNS query error", press("OK"))
			.on("New data source", press("FTP"))
			.on("DNS query error", press("OK"))
			.on("FTP data source configuration", closeWindow())
			.drive(ask());
		assertEquals(Boolean.TRUE, ok);
		// The second form, closed by its window, adds nothing, so the one source left is the
		// autocompleted one.
		assertEquals(1, host.getDataSource().size());
		FTPDataSource ds = (FTPDataSource) host.getDataSource().get(0);
		assertEquals("lpa", ds.getUsername());
		assertEquals("127.0.0.1", ds.getServerName()); // the ISP's log server
	}
}
