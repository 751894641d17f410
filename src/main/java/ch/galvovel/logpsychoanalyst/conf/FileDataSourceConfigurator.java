/*
 * Edits a file-based log data source in a modal Swing dialog: log directory, recursion, filename
 * pattern, server timezone, country, log format, and lists of aliases, default pages and robot
 * traps. The constructor fills the choice lists and builds the dialog once. setDataSource hands a
 * FileDataSource to autofill_form, which copies it into the widgets, and ask shows the dialog and,
 * on Ok, runs validateForm to read the widgets back into a fresh internal_ds. getDataSource and
 * updateDataSource then copy internal_ds into a new or given data source. host is read by every
 * new FileDataSource, so setHost must come before setDataSource, validateForm or getDataSource.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.Alias;
import ch.galvovel.logpsychoanalyst.DataSource;
import ch.galvovel.logpsychoanalyst.DefaultPage;
import ch.galvovel.logpsychoanalyst.FileDataSource;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.RobotTrap;
import ch.galvovel.logpsychoanalyst.database.GeographicDatabaseParser;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.logformat.LogFormatManager;
import ch.galvovel.tools.DOSCommands;
import ch.galvovel.tools.GUITools;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class FileDataSourceConfigurator extends DataSourceConfigurationDialog {
	private String domain_name = null;
	private Host host = null;

	/**
	 * Holds the values last read from the widgets; validateForm replaces it with a new object on
	 * each call rather than editing the previous one.
	 */
	private FileDataSource internal_ds = null;
	/**
	 * The data source last shown in the form by setDataSource: either the one passed in or a new
	 * one made for host.
	 */
	private FileDataSource existing_ds = null;
	private boolean form_validated = false; // true if the user validated the entered values (OK), false otherwise
	/**
	 * Sorted by display country name and kept index-aligned with cb_country's items, so
	 * validateForm can turn a selected index straight into a country code.
	 */
	private Locale[] countries = null;
	
	// Form fields
	private JTextField tf_dir = new JTextField(30);
	private JTextField tf_file_pattern = new JTextField(30);
	private JCheckBox cb_recursive = new JCheckBox("Recursive directory processing", true);
	private JComboBox cb_tz;
	private JComboBox cb_country;
	private JComboBox cb_format = new JComboBox();
	/**
	 * Looks up the timezone for the default locale's country code in lower case; may be null, and
	 * then the timezone combo keeps its initial selection.
	 */
	private TimeZone local_timezone = GeographicDatabaseParser.getDefaultDatabase().getTimeZone(Locale.getDefault().getCountry().toLowerCase());
	private JDialog config_dialog;
	private JFrame frame;
	/**
	 * These lists and buttons are final and created in the constructor before createConfigDialog,
	 * because the layout and listeners built there refer to them.
	 */
	private final JList jl_aliases;
	private final JList jl_dpes;
	private final JList jl_rtes;
	private final JButton bt_del_dp;
	private JButton bt_add_dp;
	private final JButton bt_del_alias;
	private final JButton bt_del_rt;
	private JButton bt_add_rt;


	public FileDataSourceConfigurator(JFrame frame) {
		String[] tzs = TimeZone.getAvailableIDs();
		// Sorting the IDs alphabetically groups them by region prefix, such as all "Europe/..."
		// entries together.
		Arrays.sort(tzs);
		cb_tz = new JComboBox(tzs);
		if (local_timezone != null) cb_tz.setSelectedItem(local_timezone.getID());
		String[] country_codes = Locale.getISOCountries();
		String[] country_names = new String[country_codes.length];
		countries = new Locale[country_codes.length];
		Locale default_locale = Locale.getDefault();
		// Each ISO country code is paired with the default language, so getDisplayCountry yields
		// names in the user's own language.
		for (int i=0; i<country_codes.length; i++) countries[i] = new Locale(default_locale.getLanguage(), country_codes[i]);
		Arrays.sort(countries, new Comparator() {
			public int compare(Object o1, Object o2) {
				Locale first_locale = (Locale) o1;
				Locale second_locale = (Locale) o2;
				return first_locale.getDisplayCountry().compareTo(second_locale.getDisplayCountry());
			}

			public boolean equals(Object o) {
				return true;
			}
		}
		);
		// country_names is filled only after the sort, so entry i of cb_country always names
		// countries[i].
		for (int i=0; i<country_codes.length; i++) country_names[i] = countries[i].getDisplayCountry();
		cb_country = new JComboBox(country_names);
		// Selects the default country by display name; if that name is not among the items, this
		// non-editable combo keeps its current selection.
		cb_country.setSelectedItem(Locale.getDefault().getDisplayCountry());
		// Items are class names added in the order of availableLogFormats; validateForm maps the
		// selected index back through that same order with elementAt.
		for (Enumeration e = LogFormatManager.availableLogFormats().elements(); e.hasMoreElements();) {
			LogFormat lf = (LogFormat) e.nextElement();
			cb_format.addItem(lf.getClass().getName());
		}
		config_dialog = null;
		jl_aliases = new JList(new DefaultListModel());
		jl_dpes = new JList(new DefaultListModel());
		jl_rtes = new JList(new DefaultListModel());
		bt_del_dp = new JButton("Remove default page");
		bt_add_dp = new JButton("Add default page");
		bt_del_alias = new JButton("Remove alias");
		bt_del_rt = new JButton("Remove robot trap");
		bt_add_rt = new JButton("Add robot trap");
		// Must run after all list and button fields exist; the frame argument is passed directly
		// because this.frame is only assigned on the next line.
		config_dialog = this.createConfigDialog(domain_name, frame);
		this.frame = frame;
	}
	
	public Host getHost() {
		return this.host;
	}
	
	/**
	 * The host passed to every FileDataSource built in setDataSource, getDataSource and
	 * validateForm, and set on internal_ds after its directory.
	 */
	public void setHost(Host h) {
		this.host = h;
	}

	/**
	 * Resets only the directory, recursion and pattern fields; the combos and the three lists keep
	 * their current contents.
	 */
	public void clearFormFields() {
		tf_dir.setText("");
		cb_recursive.setSelected(true);
		tf_file_pattern.setText("");
	}
	
	/**
	 * Builds the whole panel tree and wires all listeners, showing a wait cursor on frame
	 * meanwhile, so frame must not be null; the returned dialog is modal and is only packed and
	 * centred here, never shown.
	 */
	public JDialog createConfigDialog(String domain_name, JFrame frame) {
		// Wait cursor
		final JFrame parent_frame = frame;
		Cursor old_cursor = frame.getCursor();
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// File data source
		JButton bt_explore_dir = new JButton(new ImageIcon("images/file_open.png"));
		bt_explore_dir.setToolTipText("Open the file or directory using the default tool.");
		bt_explore_dir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DOSCommands.start(tf_dir.getText(), "ouvre l'explorer");
			}
		}
		);
		JButton bt_dir_browse = new JButton("Browse...");
		bt_dir_browse.setToolTipText("Browse the local filesystem to select another log file or directory.");
		bt_dir_browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				int result = fc.showOpenDialog(parent_frame);
				if (result == JFileChooser.APPROVE_OPTION) {
					// The chooser's current directory is the fallback result; a chosen path that
					// does not exist, such as a typed "/logs/new.log", is replaced by its parent,
					// giving "/logs".
					String filename = fc.getCurrentDirectory().getAbsolutePath();
					if (fc.getSelectedFile() != null) {
						File cur_file = fc.getSelectedFile();
						if (!cur_file.exists()) cur_file = cur_file.getParentFile();
						filename = cur_file.getAbsolutePath();
					}
					tf_dir.setText(filename);
				}
			}
		}
		);
		JPanel p_dir = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p_dir.add(new JLabel("Log files directory"));
		p_dir.add(tf_dir);
		p_dir.add(bt_dir_browse);
		p_dir.add(bt_explore_dir);
		JPanel p_file_pattern = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p_file_pattern.add(new JLabel("Filename pattern (by default: all files)"));
		p_file_pattern.add(tf_file_pattern);
		JLabel lb_hint_dir = new JLabel("Hint: you can put all your log files in this directory (or change it to point your your log file or directory).");
		// Centre alignment lines the label and check box up with the other children of the
		// vertical BoxLayout below.
		lb_hint_dir.setAlignmentX(0.5f);
		cb_recursive.setAlignmentX(0.5f);
		JPanel p_file_ds = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p_file_ds.setBorder(BorderFactory.createTitledBorder("File data source"));
		// Replaces the FlowLayout given to the constructor, so the four rows stack vertically.
		p_file_ds.setLayout(new BoxLayout(p_file_ds, BoxLayout.Y_AXIS));
		p_file_ds.add(p_dir);
		p_file_ds.add(lb_hint_dir);
		p_file_ds.add(cb_recursive);
		p_file_ds.add(p_file_pattern);

		// Log format properties
		JPanel p_tz = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p_tz.add(new JLabel("Server timezone"));
		p_tz.add(cb_tz);
		JPanel p_country = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p_country.add(new JLabel("Server country"));
		p_country.add(cb_country);
		JPanel p_file_format = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p_file_format.add(new JLabel("Log file format"));
		p_file_format.add(cb_format);
		JPanel p_format = new JPanel();
		p_format.setBorder(BorderFactory.createTitledBorder("Log file format"));
		p_format.setLayout(new BoxLayout(p_format, BoxLayout.Y_AXIS));
		p_format.add(p_tz);
		p_format.add(p_country);
		p_format.add(p_file_format);

		// Aliases
		jl_aliases.setVisibleRowCount(3);
		JButton bt_add_alias = new JButton("Add alias");
		JPanel p_bt = new JPanel();
		p_bt.setLayout(new BoxLayout(p_bt, BoxLayout.Y_AXIS));
		p_bt.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		p_bt.add(bt_add_alias);
		p_bt.add(bt_del_alias);
		JLabel lb_aliases = new JLabel("Aliases");
		lb_aliases.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
		JPanel p_aliases = new JPanel(new BorderLayout());
		p_aliases.add(lb_aliases, BorderLayout.WEST);
		p_aliases.add(new JScrollPane(jl_aliases), BorderLayout.CENTER);
		p_aliases.add(p_bt, BorderLayout.EAST);
		bt_add_alias.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String alias = JOptionPane.showInputDialog(parent_frame, "Please enter a new alias (e.g. www.foo.com)");
				// A cancelled input dialog returns null and adds nothing; confirming an empty
				// field still adds an entry with empty text.
				if (alias != null) {
					((DefaultListModel) jl_aliases.getModel()).addElement(new Alias(alias));
					bt_del_alias.setEnabled(true);
				}
			}
		}
		);
		// Remove starts disabled; the add handler and autofill_form enable it, and removing the
		// last entry disables it again.
		bt_del_alias.setEnabled(false);
		bt_del_alias.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DefaultListModel model = (DefaultListModel) jl_aliases.getModel();
				int selected_index = jl_aliases.getSelectedIndex();
				// With no selection getSelectedIndex returns -1, so the click does nothing.
				if (selected_index >= 0) {
					model.remove(selected_index);
					if (model.size() == 0) bt_del_alias.setEnabled(false);
				}
			}
		}
		);

		// Default pages
		jl_dpes.setVisibleRowCount(3);
		// p_bt is reassigned to a new panel; the previous one stays inside p_aliases.
		p_bt = new JPanel();
		p_bt.setLayout(new BoxLayout(p_bt, BoxLayout.Y_AXIS));
		p_bt.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		p_bt.add(bt_add_dp);
		p_bt.add(bt_del_dp);
		JLabel lb_dpes = new JLabel("Default pages");
		lb_dpes.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
		JPanel p_dpes = new JPanel(new BorderLayout());
		p_dpes.add(lb_dpes, BorderLayout.WEST);
		p_dpes.add(new JScrollPane(jl_dpes), BorderLayout.CENTER);
		p_dpes.add(p_bt, BorderLayout.EAST);
		bt_add_dp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String dp = JOptionPane.showInputDialog(parent_frame, "Please enter a new default page (e.g. index.html)");
				if (dp != null) {
					((DefaultListModel) jl_dpes.getModel()).addElement(new DefaultPage(dp));
					// Same pattern as aliases: each accepted input is wrapped in a DefaultPage and
					// enables the matching remove button.
					bt_del_dp.setEnabled(true);
				}
			}
		}
		);
		bt_del_dp.setEnabled(false);
		bt_del_dp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DefaultListModel model = (DefaultListModel) jl_dpes.getModel();
				int selected_index = jl_dpes.getSelectedIndex();
				if (selected_index >= 0) {
					model.remove(selected_index);
					if (model.size() == 0) bt_del_dp.setEnabled(false);
				}
			}
		}
		);

		// Robot traps
		jl_rtes.setVisibleRowCount(3);
		p_bt = new JPanel();
		p_bt.setLayout(new BoxLayout(p_bt, BoxLayout.Y_AXIS));
		p_bt.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		p_bt.add(bt_add_rt);
		p_bt.add(bt_del_rt);
		JLabel lb_rtes = new JLabel("Robot traps");
		lb_rtes.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 4));
		JPanel p_rtes = new JPanel(new BorderLayout());
		p_rtes.add(lb_rtes, BorderLayout.WEST);
		p_rtes.add(new JScrollPane(jl_rtes), BorderLayout.CENTER);
		p_rtes.add(p_bt, BorderLayout.EAST);
		bt_add_rt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String rt = JOptionPane.showInputDialog(parent_frame, "Please enter a new robot trap URL (e.g. /robot_trap.html)");
				if (rt != null) {
					((DefaultListModel) jl_rtes.getModel()).addElement(new RobotTrap(rt));
					// Same pattern again, wrapping the input in a RobotTrap.
					bt_del_rt.setEnabled(true);
				}
			}
		}
		);
		bt_del_rt.setEnabled(false);
		bt_del_rt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DefaultListModel model = (DefaultListModel) jl_rtes.getModel();
				int selected_index = jl_rtes.getSelectedIndex();
				if (selected_index >= 0) {
					model.remove(selected_index);
					if (model.size() == 0) bt_del_rt.setEnabled(false);
				}
			}
		}
		);

		JPanel p_web_info = new JPanel();
		p_web_info.setBorder(BorderFactory.createTitledBorder("Web site"));
		p_web_info.setLayout(new BoxLayout(p_web_info, BoxLayout.Y_AXIS));
		p_web_info.add(p_aliases);
		p_web_info.add(p_dpes);
		p_web_info.add(p_rtes);

		// Buttons
		JButton bt_help = new JButton("Help");
		JButton bt_ok = new JButton("Ok", GUITools.yes_icon);
		JButton bt_cancel = new JButton("Cancel", GUITools.no_icon);
		JPanel p_buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p_buttons.add(bt_help);
		p_buttons.add(bt_ok);
		p_buttons.add(bt_cancel);
		
		JPanel p_welcome = new JPanel();
		p_welcome.setLayout(new BoxLayout(p_welcome, BoxLayout.Y_AXIS));
		p_welcome.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		p_welcome.add(p_file_ds);
		p_welcome.add(p_format);
		p_welcome.add(p_web_info);
		p_welcome.add(p_buttons);
		
		// Modal, so setVisible(true) in ask blocks until Ok or Cancel hides the dialog.
		JDialog dialog = new JDialog(frame, "File data source configuration", true);
		final JDialog win = dialog;
		dialog.getContentPane().add(p_welcome);
		
		bt_ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Set before hiding because ask reads this flag right after setVisible returns.
				form_validated = true;
				win.setVisible(false);
			}
		}
		);
		bt_cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				form_validated = false;
				win.setVisible(false);
			}
		}
		);
		bt_help.setEnabled(false);
		
		dialog.pack();
		
		// We center the dialog on the screen.
		dialog.setLocationRelativeTo(null);
		
		// Restores whatever cursor the frame had before the build started.
		frame.setCursor(old_cursor);
		
		return dialog;		
	}

	/**
	 * Updates the form
	 */
	public void autofill_form(FileDataSource datasource) {
		if (datasource == null) throw new RuntimeException("null datasource provided");
		tf_dir.setText(datasource.getDirectory().getAbsolutePath());
		cb_recursive.setSelected(datasource.isRecursive());
		tf_file_pattern.setText(datasource.getFilePattern());
		// LogFormat properties
		if (datasource.getTimeZone() != null) cb_tz.setSelectedItem(datasource.getTimeZone().getID());
		else if (local_timezone != null) cb_tz.setSelectedItem(local_timezone.getID());
		// Uses the same default language as the constructor, so the display name produced here
		// matches one of the combo entries.
		if (datasource.getCountry() != null) cb_country.setSelectedItem(new Locale(Locale.getDefault().getLanguage(), datasource.getCountry()).getDisplayCountry());
		if (datasource.getLogFormatAsLogFormat() != null) cb_format.setSelectedItem(datasource.getLogFormatAsLogFormat().getClass().getName());
		// Other configuration properties (website related)
		DefaultListModel model = (DefaultListModel) jl_aliases.getModel();
		model.clear();
		for (Enumeration e = datasource.aliases(); e.hasMoreElements();) {
			model.addElement(e.nextElement());
			bt_del_alias.setEnabled(true);
		}
		model = (DefaultListModel) jl_dpes.getModel();
		model.clear();
		// Entries are added as stored in the source; validateForm later casts them back to
		// DefaultPage.
		for (Enumeration e = datasource.getDefaultPage().elements(); e.hasMoreElements();) {
			model.addElement(e.nextElement());
			bt_del_dp.setEnabled(true);
		}
		model = (DefaultListModel) jl_rtes.getModel();
		model.clear();
		for (Enumeration e = datasource.getRobotTrap().elements(); e.hasMoreElements();) {
			model.addElement(e.nextElement());
			bt_del_rt.setEnabled(true);
		}
	}

	public void setDataSource(DataSource datasource) {
		if (datasource == null) {
			// With no source given, a new one for host is created and its directory, with any
			// missing parents, is created on disk before the form is filled.
			this.existing_ds = new FileDataSource(host);
			existing_ds.getDirectory().mkdirs();
		} else this.existing_ds = (FileDataSource) datasource;
		this.autofill_form(existing_ds);
	}

	/**
	 * Reads the widgets into internal_ds, then copies it into a fresh FileDataSource for host, so
	 * the result reflects the form as it is now even without ask.
	 */
	public DataSource getDataSource() {
		FileDataSource ds = new FileDataSource(host);
		validateForm(true);
		ds.setData(this.internal_ds);
		return ds;
	}
	
	/**
	 * Copies internal_ds as left by the last validateForm call; the widgets are not read again
	 * here.
	 */
	public void updateDataSource(DataSource model_to_update) {
		model_to_update.setData(this.internal_ds);
	}
	
	/**
	 * Rebuilds internal_ds entirely from the widgets and returns true on every path.
	 */
	public boolean validateForm(boolean silent) {
		internal_ds = new FileDataSource(host);
		internal_ds.setDirectory(tf_dir.getText());
		// setHost resolves the directory just set
		internal_ds.setHost(host);
		internal_ds.setRecursive(cb_recursive.isSelected());
		internal_ds.setFilePattern(tf_file_pattern.getText());
		// LogFormat properties
		if (cb_tz.getSelectedItem() != null) internal_ds.setTimeZone(java.util.TimeZone.getTimeZone(cb_tz.getSelectedItem().toString()));
		// Works because countries and cb_country share their order; for example, the fifth combo
		// entry maps to countries[4].
		if (cb_country.getSelectedIndex() >= 0) internal_ds.setCountry(countries[cb_country.getSelectedIndex()].getCountry());
		// Assumes availableLogFormats still lists formats in the order the constructor used to
		// fill cb_format.
		if (cb_format.getSelectedIndex() >= 0) internal_ds.setLogFormat((LogFormat) LogFormatManager.availableLogFormats().elementAt(cb_format.getSelectedIndex()));
		// Other configuration properties (website related)
		DefaultListModel model = (DefaultListModel) jl_aliases.getModel();
		// Each list is cleared before refilling so entries removed in the form do not survive in
		// internal_ds.
		internal_ds.getAlias().clear();
		for (Enumeration e = model.elements(); e.hasMoreElements();) internal_ds.addAlias((Alias) e.nextElement());
		model = (DefaultListModel) jl_dpes.getModel();
		internal_ds.getDefaultPage().clear();
		for (Enumeration e = model.elements(); e.hasMoreElements();) internal_ds.addDefaultPage((DefaultPage) e.nextElement());
		model = (DefaultListModel) jl_rtes.getModel();
		internal_ds.getRobotTrap().clear();
		for (Enumeration e = model.elements(); e.hasMoreElements();) internal_ds.addRobotTrap((RobotTrap) e.nextElement());
		return true;
	}

	/**
	 * Blocks until Ok or Cancel hides the dialog, because it is modal. On Ok the form is then read
	 * into internal_ds; closing the window counts as Cancel.
	 */
	public boolean ask() {
		form_validated = false;
		// Blocks here because the dialog is modal; Ok or Cancel sets form_validated before hiding
		// it.
		config_dialog.setVisible(true);
		if (form_validated) validateForm(true);
		return form_validated;
	}

}
