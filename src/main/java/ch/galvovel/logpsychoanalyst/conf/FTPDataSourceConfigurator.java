/*
 * Runs a modal Swing dialog that sets up an FTP log data source for one web domain: its IP
 * address, the hosting ISP, where the log files are and in what format, the FTP login, an
 * auto-download flag, and lists of aliases, default pages and robot traps. The constructor builds
 * the dialog once. setDataSource and the autocomplete button then fill the fields through
 * autofill_form, using a DNS lookup and the default ISP database. ask shows the dialog and blocks
 * until OK or Cancel. Each validateForm call rebuilds internal_ds from the fields, and
 * getDataSource and updateDataSource hand that object on, so they only see what the last
 * validation read.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.Alias;
import ch.galvovel.logpsychoanalyst.DataSource;
import ch.galvovel.logpsychoanalyst.DefaultPage;
import ch.galvovel.logpsychoanalyst.FTPDataSource;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.ISP;
import ch.galvovel.logpsychoanalyst.RobotTrap;
import ch.galvovel.logpsychoanalyst.Tools;
import ch.galvovel.logpsychoanalyst.database.ISPDatabase;
import ch.galvovel.logpsychoanalyst.database.ISPDatabaseParser;
import ch.galvovel.logpsychoanalyst.logformat.LogFormat;
import ch.galvovel.logpsychoanalyst.logformat.LogFormatManager;
import ch.galvovel.tools.GUITools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FTPDataSourceConfigurator extends DataSourceConfigurationDialog
{
	private String                              domain_name               = null;
	private Host                                host                      = null;
	/**
	 * Replaced by every validateForm call; updateDataSource and getDataSource read it, so it is
	 * null until the first validation.
	 */
	private FTPDataSource                       internal_ds               = null;
	/**
	 * Written only by setDataSource, which passes it straight to autofill_form.
	 */
	private FTPDataSource                       existing_ds               = null;
	/**
	 * Outcome of the last OK or Cancel click, read by ask once the modal dialog returns.
	 */
	private boolean                             form_validated            = false;
	/**
	 * Its initial value also sets the checkbox's initial state; the change listener added in
	 * createConfigDialog keeps the two in step afterwards.
	 */
	private boolean                             auto_download_log_files   = true;
	private JTextField                          tf_domain_name            = new JTextField(20);
	private JTextField                          tf_isp                    = new JTextField(30);
	private JTextField                          tf_ip                     = new JTextField();
	private JTextField                          tf_ftp_server             = new JTextField();
	private JTextField                          tf_log_file_directory     = new JTextField();
	private JTextField                          tf_log_file_regexp        = new JTextField();
	/**
	 * Items are log format class names in the order of LogFormatManager.availableLogFormats(), so
	 * a selected index here is also an index into that collection.
	 */
	private JComboBox                           cb_log_file_format        = new JComboBox();
	private JTextField                          tf_username               = new JTextField(10);
	private JPasswordField                      tf_password               = new JPasswordField(10);
	private JCheckBox				    	    cb_auto_download_files    = new JCheckBox("Download log files at every launch",auto_download_log_files);
	/**
	 * The list models hold Alias, DefaultPage and RobotTrap objects, not strings, and validateForm
	 * casts them back to those types.
	 */
	private final JList	                        jl_aliases                = new JList(new DefaultListModel());	
	private final JList	                        jl_dpes                   = new JList(new DefaultListModel());
	private final JList	                        jl_rtes                   = new JList(new DefaultListModel());
	private final JButton                       bt_del_dp                 = new JButton("Remove default page");
	private JButton                             bt_add_dp                 = new JButton("Add default page");
	private final JButton                       bt_del_alias              = new JButton("Remove alias");
	private final JButton                       bt_del_rt                 = new JButton("Remove robot trap");
	private JButton                             bt_add_rt                 = new JButton("Add robot trap");
	   
	/**
	 * Built by the constructor and reused by every ask call, so field contents carry over between
	 * showings.
	 */
	private JDialog                             f                         = null;
	private JFrame                              frame ;

	/**
	 * The host is stored before the dialog is built because the autocomplete listener and
	 * validateForm read the host field. The frame field is set last; the listeners made in
	 * createConfigDialog use the frame parameter instead, while autofill_form and validateForm use
	 * this field.
	 */
	public FTPDataSourceConfigurator(JFrame frame, String domain_name, Host host)
	{
		setDomainName(domain_name);
		setHost(host);
		this.f = createConfigDialog(domain_name, frame);
		this.frame = frame ;
	}
	
	public void setDomainName(String domain_name)
	{
		this.domain_name = domain_name;
		this.tf_domain_name.setText(domain_name);
	}
	public Host getHost()             { return this.host; }
	public void setHost(Host h)       { this.host = h;}
	
	/**
	 * Locks or unlocks only the ISP-specific inputs. The domain name, username, password, the
	 * alias and robot trap buttons and the remove-default-page button keep their state.
	 */
	public void setEnabledFormFields(boolean enable_data_fields)
	{
		this.tf_ftp_server.setEditable (enable_data_fields);
		this.tf_isp.setEditable         (enable_data_fields);
		this.tf_ip.setEditable          (enable_data_fields);
		this.tf_log_file_directory.setEditable (enable_data_fields);
		this.tf_log_file_regexp.setEditable    (enable_data_fields);
		this.cb_log_file_format.setEnabled     (enable_data_fields);
		this.bt_add_dp.setEnabled              (enable_data_fields);
		this.jl_dpes.setEnabled                (enable_data_fields);
	}
	
	/**
	 * Index -1 leaves no log format selected, so validateForm then skips setLogFormat. The domain
	 * name, aliases and robot traps are left alone; autofill_form clears those itself.
	 */
	public void clearFormFields()
	{
		this.tf_ftp_server.setText         ("");
		this.tf_isp.setText                ("");
		this.tf_ip.setText                 ("");
		this.tf_log_file_directory.setText ("");
		this.tf_log_file_regexp.setText    ("");
		this.tf_username.setText           ("");
		this.tf_password.setText           ("");
		this.cb_log_file_format.setSelectedIndex(-1);
		DefaultListModel model = (DefaultListModel)this.jl_dpes.getModel();
		model.clear();
	}
	
	/**
	 * Lays the panels out top to bottom: domain, FTP server, login, web site lists, then buttons.
	 * It returns the dialog without showing it.
	 */
	public JDialog createConfigDialog(String domain_name, JFrame frame)	
	{
		JButton bt_autodetect_from_domain_name = new JButton("Autocomplete form");
		JPanel p_domain_name = new JPanel(new FlowLayout());
        p_domain_name.setBorder(BorderFactory.createTitledBorder("Domain name information"));
		p_domain_name.add(new JLabel("Domain name"));
		p_domain_name.add(tf_domain_name);
		p_domain_name.add(bt_autodetect_from_domain_name);
		p_domain_name.add(new JLabel(GUITools.internet_icon));
		p_domain_name.add(GUITools.createPrivacyButton(
			"A DNS query must be performed in order to get the web server IP address "+
		    "which is needed to determine the hosting compagny.<br><br>" +
		    "If the DNS query fail, the IP address will be asked.<br><br>" +
		    "Only one DNS query is made, using your machine default DNS server. " +
		    "No other query or information are made/transmitted to anyone."));
		
		// Shared by the autocomplete button and by pressing Enter in the domain field.
		ActionListener al_autodetect = 	new ActionListener() 
		{ 
			public void actionPerformed(ActionEvent e) 
			{
				// The one DNS query gives the web server IP; if it fails, the IP is asked.
				String ip = null;
				try
				{
					// A dotted IP typed into the domain field comes back unchanged, because
					// InetAddress.getByName only checks the format of a literal address and makes
					// no query.
					ip = InetAddress.getByName(tf_domain_name.getText()).getHostAddress();
				}
				catch(UnknownHostException e2)
				{
					ip = JOptionPane.showInputDialog(frame, "The IP address of '"+tf_domain_name.getText()+"' could not be found.\nPlease enter the web server IP address:");
					// Cancelling the prompt returns null and leaves the form untouched; an empty
					// entry is not rejected and carries on.
					if(ip==null) return;
				}
				// A known ISP fills the form; otherwise the fields are opened for manual entry.
				if(ISPDatabaseParser.getDefaultDatabase().getISP(ip)!=null)
				{
					// This data source only carries the resolved IP into autofill_form, which
					// clears the form and refills it from the database entry.
					FTPDataSource ds = new FTPDataSource(host);
					ds.setServerIP(ip);
					autofill_form(ds);
				}
				else
				{
					// For an unknown IP, only the IP field is set; the other fields keep their
					// text and become editable for manual entry.
					tf_ip.setText(ip);
					setEnabledFormFields(true);
				}
			}
		};
		
		bt_autodetect_from_domain_name.addActionListener(al_autodetect);
		tf_domain_name.addActionListener(al_autodetect);
		
		// Filled in the same order as availableLogFormats(), because validateForm maps the
		// selected index back with elementAt. Reordering either one breaks that mapping.
		cb_log_file_format.removeAllItems();
		for(Enumeration e = LogFormatManager.availableLogFormats().elements(); e.hasMoreElements();)
		{
			LogFormat lf = (LogFormat)e.nextElement();
			cb_log_file_format.addItem(lf.getClass().getName());
		}
		cb_log_file_format.setEditable(false);
		cb_log_file_format.setEnabled(false);
		
		// Labels on the left and inputs on the right are matched only by the order they are added,
		// so a row must be added to both grids in the same place.
		JPanel p_lb = new JPanel(new GridLayout(0,1,5,5));
		p_lb.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		p_lb.add(new JLabel("IP address"));
		p_lb.add(new JLabel("Hosted by"));
		p_lb.add(new JLabel("Log file directory"));
		p_lb.add(new JLabel("Log file name"));
		p_lb.add(new JLabel("Log file format"));
		
		JPanel p_tf = new JPanel(new GridLayout(0,1,5,5));
		p_tf.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		p_tf.add(tf_ip);
		p_tf.add(tf_isp);
		p_tf.add(tf_log_file_directory);
		p_tf.add(tf_log_file_regexp);
		p_tf.add(cb_log_file_format);
		
		JPanel p_lb_tf = new JPanel(new BorderLayout());
        p_lb_tf.setBorder(BorderFactory.createTitledBorder("FTP server"));
		p_lb_tf.add(p_lb, BorderLayout.WEST);
		p_lb_tf.add(p_tf, BorderLayout.CENTER);

		p_lb = new JPanel(new GridLayout(0,1,5,5));
		p_lb.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		p_lb.add(new JLabel("FTP server"));
		p_lb.add(new JLabel("Username"));
		
		JPanel p_password = new JPanel(new FlowLayout(FlowLayout.LEFT,0,0));
		p_password.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		p_password.add(new JLabel("Password"));
		p_password.add(GUITools.createPrivacyButton(
				"The password will be stored in your configuration file and " +
				"will only be used to retrieve the log files.<br><br>" +
				"If not provided here, it will be asked when required (as the " +
				"log file download is done on a daily basis, it is recommended " +
				"to provide it here).<br><br>" +
				"The username/password are not transmitted to anyone (of course, excepted to " +
				"the specified FTP server to get the log)."));
		p_lb.add(p_password);
		
		p_tf = new JPanel(new GridLayout(0,1,5,5));
		p_tf.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		p_tf.add(tf_ftp_server);
		p_tf.add(tf_username);
		p_tf.add(tf_password);
		
		JPanel p_login_info = new JPanel(new BorderLayout());
        p_login_info.setBorder(BorderFactory.createTitledBorder("FTP login"));
		p_login_info.add(p_lb, BorderLayout.WEST);
		p_login_info.add(p_tf, BorderLayout.CENTER);
		
		JPanel p_auto_download = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p_auto_download.add(this.cb_auto_download_files);
		p_auto_download.add(new JLabel(GUITools.internet_icon));
		p_auto_download.add(GUITools.createPrivacyButton(
				"A internet connexion to this FTP server is made to " +
				"retrieve the log files (and only to this end).<br><br>" +
				"No internet connexion are made to other servers and only " +
				"the log directory will be inspected on the FTP server."));
		
		p_login_info.add(p_auto_download, BorderLayout.SOUTH);
		
		// Also fires when autofill_form calls setSelected, so the field follows loaded data as
		// well as user clicks.
		this.cb_auto_download_files.addChangeListener(new ChangeListener() 
		{
			public void stateChanged(ChangeEvent e) 
			{
				auto_download_log_files = ((JCheckBox)e.getSource()).isSelected();
			}
		});

		// Display aliases
		jl_aliases.setVisibleRowCount(3);
		// Kept local and always enabled, unlike the remove button, which is a field so add and
		// autofill can enable it.
		JButton bt_add_alias         = new JButton("Add alias");
		JPanel p_bt                  = new JPanel();
		p_bt.setLayout(new BoxLayout(p_bt, BoxLayout.Y_AXIS));
		p_bt.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		p_bt.add(bt_add_alias);
		p_bt.add(bt_del_alias);
		
		JLabel   lb_aliases    = new JLabel("Aliases");
		lb_aliases.setBorder(BorderFactory.createEmptyBorder(0,2,0,4));
		JPanel p_aliases       = new JPanel(new BorderLayout());
		p_aliases.add(lb_aliases, BorderLayout.WEST);
		p_aliases.add(new JScrollPane(this.jl_aliases), BorderLayout.CENTER);
		p_aliases.add(p_bt, BorderLayout.EAST);

		final JFrame frame2  = frame ;
		bt_add_alias.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Cancel gives null and adds nothing. Empty text and duplicates are accepted here,
				// although autofill_form skips duplicates when it loads.
				String alias = JOptionPane.showInputDialog(frame2, "Please enter a new alias (e.g. www.foo.com)");
				if(alias!=null)
				{
					((DefaultListModel)jl_aliases.getModel()).addElement(new Alias(alias));
					bt_del_alias.setEnabled(true);
				}
			}
		});
		// Starts disabled because the list is empty; adding an alias or loading one through
		// autofill_form enables it.
		this.bt_del_alias.setEnabled(false);
		this.bt_del_alias.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DefaultListModel model = (DefaultListModel)jl_aliases.getModel();
				// With nothing selected the index is -1 and the click does nothing. Removing the
				// last entry disables the button again.
				int selected_index = jl_aliases.getSelectedIndex();
				if(selected_index>=0)
				{
					model.remove(selected_index);
					if(model.size()==0) bt_del_alias.setEnabled(false);
				}
			}
		});
		
		// Display default page enumeration
		jl_dpes.setVisibleRowCount(3);
		p_bt  = new JPanel();
		p_bt.setLayout(new BoxLayout(p_bt, BoxLayout.Y_AXIS));
		p_bt.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		p_bt.add(bt_add_dp);
		p_bt.add(bt_del_dp);
		
		JLabel   lb_dpes    = new JLabel("Default pages");
		lb_dpes.setBorder(BorderFactory.createEmptyBorder(0,2,0,4));
		JPanel p_dpes       = new JPanel(new BorderLayout());
		p_dpes.add(lb_dpes, BorderLayout.WEST);
		p_dpes.add(new JScrollPane(this.jl_dpes), BorderLayout.CENTER);
		p_dpes.add(p_bt, BorderLayout.EAST);
		
		bt_add_dp.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String dp = JOptionPane.showInputDialog(frame2, "Please enter a new default page (e.g. index.html)");
				if(dp!=null)
				{
					((DefaultListModel)jl_dpes.getModel()).addElement(new DefaultPage(dp));
					bt_del_dp.setEnabled(true);
				}
			}
		});
		// Same pattern as for aliases: disabled while the list is empty, enabled again by an add
		// or by autofill_form loading at least one page.
		bt_del_dp.setEnabled(false);
		bt_del_dp.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DefaultListModel model = (DefaultListModel)jl_dpes.getModel();
				int selected_index = jl_dpes.getSelectedIndex();
				if(selected_index>=0)
				{
					model.remove(selected_index);
					if(model.size()==0) bt_del_dp.setEnabled(false);
				}
			}
		});
		
		// Display Robot traps
		jl_rtes.setVisibleRowCount(3);
		p_bt  = new JPanel();
		p_bt.setLayout(new BoxLayout(p_bt, BoxLayout.Y_AXIS));
		p_bt.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
		p_bt.add(bt_add_rt);
		p_bt.add(bt_del_rt);
		
		JLabel   lb_rtes    = new JLabel("Robot traps");
		lb_rtes.setBorder(BorderFactory.createEmptyBorder(0,2,0,4));
		JPanel p_rtes       = new JPanel(new BorderLayout());
		p_rtes.add(lb_rtes, BorderLayout.WEST);
		p_rtes.add(new JScrollPane(this.jl_rtes), BorderLayout.CENTER);
		p_rtes.add(p_bt, BorderLayout.EAST);
		
		bt_add_rt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Entries are wrapped as RobotTrap objects, and validateForm casts them back when
				// adding them to the data source.
				String rt = JOptionPane.showInputDialog(frame2, "Please enter a new robot trap URL (e.g. /robot_trap.html)");
				if(rt!=null)
				{
					((DefaultListModel)jl_rtes.getModel()).addElement(new RobotTrap(rt));
					bt_del_rt.setEnabled(true);
				}
			}
		});
		bt_del_rt.setEnabled(false);
		bt_del_rt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				DefaultListModel model = (DefaultListModel)jl_rtes.getModel();
				int selected_index = jl_rtes.getSelectedIndex();
				if(selected_index>=0)
				{
					model.remove(selected_index);
					if(model.size()==0) bt_del_rt.setEnabled(false);
				}
			}
		});

		
		JPanel p_web_info = new JPanel();
        p_web_info.setBorder(BorderFactory.createTitledBorder("Web site"));
		p_web_info.setLayout(new BoxLayout(p_web_info, BoxLayout.Y_AXIS));
		p_web_info.add(p_aliases);
		p_web_info.add(p_dpes);
		p_web_info.add(p_rtes);

		JButton bt_help   = new JButton("Help");
		JButton bt_ok     = new JButton("Ok",     GUITools.yes_icon);
		JButton bt_cancel = new JButton("Cancel", GUITools.no_icon);
		
		JPanel p_buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p_buttons.add(bt_help);
		p_buttons.add(bt_ok);
		p_buttons.add(bt_cancel);
		
		JPanel p_welcome = new JPanel();
		p_welcome.setLayout(new BoxLayout(p_welcome, BoxLayout.Y_AXIS));
		p_welcome.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		p_welcome.add(p_domain_name);
		p_welcome.add(p_lb_tf);
		p_welcome.add(p_login_info);
		p_welcome.add(p_web_info);
		p_welcome.add(p_buttons);
		
		// Modal with the frame as owner, so f.setVisible(true) in ask blocks until a button hides
		// the dialog.
		final JDialog dialog = new JDialog(frame, "FTP data source configuration", true);
		dialog.getContentPane().add( p_welcome );
		
		// With no domain name, the ISP fields are unlocked at once for manual entry. Otherwise
		// they stay locked until autocomplete or autofill_form decides.
		if(domain_name!=null) tf_domain_name.setText(domain_name);
		else this.setEnabledFormFields(true);
		
		dialog.pack();
		// A null argument centers the dialog on the screen rather than on the frame.
		dialog.setLocationRelativeTo(null);
		
		// validateForm(false) may first show the contribution prompt. As shown, it returns true on
		// every path, so OK always hides the dialog.
		bt_ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				form_validated=validateForm();
				if(form_validated) dialog.setVisible(false);
			}
		});
		// Leaves internal_ds as the last validation built it, so updateDataSource would still pass
		// on the earlier result.
		bt_cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				form_validated=false;
				dialog.setVisible(false);
			}
		});
		
		// Disabled, and no listener is ever attached to it.
		bt_help.setEnabled(false);
		return dialog;
	}
	
	/**
	 * A null argument is replaced with an empty FTPDataSource for the current host. Any other
	 * DataSource subtype fails the cast with a ClassCastException.
	 */
	public void setDataSource(DataSource datasource)
	{
		if(datasource==null) datasource = new FTPDataSource(host);
		this.existing_ds = (FTPDataSource)datasource;
		autofill_form(existing_ds);
	}
	
	/**
	 * Passes internal_ds, so the result reflects the last validateForm call (an OK click or
	 * getDataSource) and not necessarily the current fields.
	 */
	public void updateDataSource(DataSource model_to_update)
	{
		model_to_update.setData(this.internal_ds);
	}
	
	/**
	 * Validates silently, so no contribution prompt appears. Then setData loads internal_ds into a
	 * new FTPDataSource instead of returning internal_ds itself.
	 */
	public DataSource getDataSource()
	{
		FTPDataSource ds = new FTPDataSource(host);
		validateForm(true);
		ds.setData(this.internal_ds);
		return ds;
	}
		
	public boolean validateForm()
	{
		return validateForm(false);
	}
	/**
	 * Builds a fresh data source from the current fields on every call. An ISP is attached only
	 * when the default database has no entry for the IP; a known IP relies on the database. With
	 * silent true, no dialog is ever shown.
	 */
	public boolean validateForm(boolean silent)
	{
		internal_ds = new FTPDataSource(host);
		internal_ds.setServerIP(tf_ip.getText());
		internal_ds.setUsername(tf_username.getText());
		internal_ds.setPassword(new String(tf_password.getPassword()));
		internal_ds.setAutoDownload(this.auto_download_log_files);
		
		ISPDatabase  isp_database = ISPDatabaseParser.getDefaultDatabase();
		ISP isp = isp_database.getISP(internal_ds.getServerIP());
		
		// Unknown IP: builds an ISP from the manually entered fields. Its default pages are taken
		// from the same list that is also added to the data source further down.
		if(isp==null)
		{
			isp = new ISP();
			isp.setName(tf_isp.getText());
			isp.setLogDirectory(tf_log_file_directory.getText());
			isp.setLogFilenameRegExp(tf_log_file_regexp.getText());
			isp.setLogServerURL(tf_ftp_server.getText());
			// -1 means no format is selected, so the ISP gets no log format. Otherwise the combo
			// index selects the matching LogFormat instance.
			if(this.cb_log_file_format.getSelectedIndex()>=0)
			{
				isp.setLogFormat((LogFormat)LogFormatManager.availableLogFormats()
					                     .elementAt(this.cb_log_file_format.getSelectedIndex()));
			}
			DefaultListModel lm = (DefaultListModel)jl_dpes.getModel();
			for(Enumeration e = lm.elements(); e.hasMoreElements();)
			{
				isp.addDefaultPage((DefaultPage)e.nextElement());
			}
			
			internal_ds.addISP(isp);
		}
	
		// Set whether or not the ISP came from the database, so a typed FTP server always ends up
		// on the data source.
		internal_ds.setServerName(tf_ftp_server.getText());
		
		DefaultListModel model = (DefaultListModel)jl_aliases.getModel();
		for(Enumeration e = model.elements(); e.hasMoreElements();)
		{
			internal_ds.addAlias((Alias)e.nextElement());
		}
			
		model = (DefaultListModel)jl_dpes.getModel();
		for(Enumeration default_pages_enum = model.elements(); default_pages_enum.hasMoreElements();)
		{
			DefaultPage default_page = (DefaultPage)default_pages_enum.nextElement();
			internal_ds.addDefaultPage(default_page);
		}
		
		model = (DefaultListModel)jl_rtes.getModel();
		for(Enumeration robot_traps_enum = model.elements(); robot_traps_enum.hasMoreElements();)
		{
			RobotTrap robot_trap = (RobotTrap)robot_traps_enum.nextElement();
			internal_ds.addRobotTrap(robot_trap);
		}
		
		// The contribution prompt appears only when the ISP fields are editable, which happens
		// after manual entry or when the loaded data source had its own ISP, and never in silent
		// mode.
		if(tf_isp.isEditable()&&(!silent))
		{
			DefaultListModel lm = (DefaultListModel)jl_dpes.getModel();
			String default_page_list = "";
			for(Enumeration default_page_enum = lm.elements(); default_page_enum.hasMoreElements();)
			{
				default_page_list += ((DefaultPage)default_page_enum.nextElement()).getName()+", " ;
			}
			// Drops the trailing separator. For example, "index.html, home.htm, " becomes
			// "index.html, home.htm", and an empty list stays empty.
			if(default_page_list.length()>0) default_page_list = default_page_list.substring(0,default_page_list.length()-2);
			String message = 
				"<html><p>You have manually entered some information that were not <br>"+
				"available in Log(psycho)Analyst.</p>"+
				"<p>You can give these information to the Log(psycho)Analyst project <br>" +
				"so that they will be available to other users hosted by the same ISP.</p>"+
				"<p><br>" +
				"Do you agree to send the following information?</p>" +
				"<ul>"+
				"<li>ISP name (<font color=red>"+tf_isp.getText()+"</font>)"+
				"<li>log file directory (<font color=red>"+tf_log_file_directory.getText()+"</font>)"+
				"<li>log file name (<font color=red>"+tf_log_file_regexp.getText()+"</font>)"+
				"<li>log file format (<font color=red>"+this.cb_log_file_format.getSelectedItem()+"</font>)"+
				"<li>default pages (<font color=red>"+default_page_list+")"+
				"<li>IP* (<font color=red>"+tf_ip.getText()+"</font>)"+
				"<li>FTP server* (<font color=red>"+tf_ftp_server.getText()+"</font>)"+
				"</ul>"+
				"<p>* These information will not be shared with other users but are "+
				"<br>needed by Log(psycho)Analyst team to improve the ISP database.</p>";
				
			int send_info = JOptionPane.showConfirmDialog(frame, message,
					                                 "Help us to improve the ISP database",
					                                 JOptionPane.YES_NO_OPTION,
					                                 JOptionPane.QUESTION_MESSAGE);
			// The same HTML text the user just approved is passed to Tools.sendByFormmail, and
			// only on a Yes answer. Either answer returns true.
			if(send_info==JOptionPane.YES_OPTION) Tools.sendByFormmail(message, "New ISP submission");
			return true;
		}
		return true;
	}
	
	/**
	 * Clears the form before the null check, so even a failing call empties the fields.
	 */
	public void autofill_form(FTPDataSource datasource)
	{
		this.clearFormFields();
		
		if(datasource==null) throw new RuntimeException("no datasource provided.");
		
		String ip = datasource.getServerIP();
		// The domain comes from the data source's host, not from the text field. A successful
		// lookup overrides the stored IP; a failed one keeps the stored IP and shows an error.
		String domain_name = datasource.getHost().getDomainName();
		if(domain_name!=null)
		{
			this.tf_domain_name.setText(domain_name);
			String ip2 = null;
			try
			{
				ip2 = InetAddress.getByName(domain_name).getHostAddress();
			}
			catch(UnknownHostException e)
			{
			}
			
			// IP address can not be resolved
			if(ip2==null)
			{
				JOptionPane.showMessageDialog(frame, 
                    "<html>"+
                    "<p width=250>could not connect to the net to get the IP address of '"+domain_name+"'."+
                    "<br><br>Reason: no internet connection or bad address.",
                    "DNS query error",
                    JOptionPane.ERROR_MESSAGE);
			}
			else 
			{
				ip = ip2;
			}
		}
		
		this.tf_ip.setText(ip);
		this.tf_username.setText(datasource.getUsername());
		this.tf_password.setText(datasource.getPassword());
		this.cb_auto_download_files.setSelected(datasource.isAutoDownloadUsed());
		
		ISP isp = null;
		// An ISP stored on the data source unlocks the fields for editing. A database ISP, or no
		// ISP at all, leaves them locked.
		boolean is_isp_local = false;
		if(datasource.getIspAsIsp()!=null) 
		{
			isp = datasource.getIspAsIsp();
			is_isp_local = true;
		}
		else
		{
			isp = ISPDatabaseParser.getDefaultDatabase().getISP(ip);
		}
		
		this.setEnabledFormFields(is_isp_local);
		
		if(isp != null)
		{
			this.tf_isp.setText(isp.name);
			this.tf_ip.setText(ip);
			// The server URL may hold a {domain_name} placeholder. For example,
			// "ftp.{domain_name}" with example.org becomes "ftp.example.org".
			if(isp.log_url!=null)
			{
				this.tf_ftp_server.setText(isp.getLogServerURL()
                                           .replaceAll("\\{domain_name\\}",domain_name));
			}
			this.tf_log_file_directory.setText(isp.getLogDirectory());
			this.tf_log_file_regexp.setText(isp.getLogFilenameRegExp());
			// The format is selected by class name. Because the combo is not editable, a name
			// missing from its items leaves the selection at -1.
			if(isp.getLogFormatAsLogFormat()!=null)
			{
				this.cb_log_file_format.setSelectedItem(isp.getLogFormatAsLogFormat().getClass().getName());
			}
			
			DefaultListModel model = (DefaultListModel)jl_dpes.getModel();
			// contains skips any page equal to one already listed. The remove button is enabled
			// only when at least one page was loaded.
			model.clear();
			for(Enumeration e = isp.default_pages(); e.hasMoreElements();)
			{
				Object obj = e.nextElement();
				if(!model.contains(obj)) model.addElement(obj);
				bt_del_dp.setEnabled(true);
			}
		}
		
		DefaultListModel model = (DefaultListModel)jl_aliases.getModel();
		model.clear();
		
		for(Enumeration e = datasource.aliases(); e.hasMoreElements();)
		{
			Object obj = e.nextElement();
			if(!model.contains(obj)) model.addElement(obj);
			bt_del_alias.setEnabled(true);
		}
		
		if(isp!=null)
		{
			for(Enumeration e = isp.aliases(); e.hasMoreElements();)
			{
				Object obj = new Alias(((Alias)e.nextElement()).getName()
						               .replaceAll("\\{domain_name\\}",domain_name));
				if(!model.contains(obj)) model.addElement(obj);
				bt_del_alias.setEnabled(true);
			}
		}
			
		// Robot traps come only from the data source and are added without a duplicate check.
		model = (DefaultListModel)jl_rtes.getModel();
		model.clear();
		
		for(Enumeration e = datasource.getRobotTrap().elements(); e.hasMoreElements();)
		{
			model.addElement(e.nextElement());
			bt_del_rt.setEnabled(true);
		}
	}

	
	/**
	 * The dialog is modal, so setVisible(true) blocks until OK or Cancel hides it. form_validated
	 * then holds the outcome; closing the window leaves it false.
	 */
	public boolean ask()
	{
		// Resets the domain field to the host's name before each showing, which overrides any
		// earlier edit in that field.
		if(host!=null)
		{
			this.tf_domain_name.setText(host.getDomainName());
		}
		this.form_validated = false;
		f.setVisible(true);
		return this.form_validated;
	}
}
