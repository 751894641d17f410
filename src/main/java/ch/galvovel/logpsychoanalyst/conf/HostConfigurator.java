/*
 * Builds a modal Swing dialog for editing one Host: its data sources, history graph events,
 * product referers, hidden visit filters, URL alias parameters and plugin settings, plus a button
 * for report options. The constructor creates the table models, tables and buttons, fills a plugin
 * tree from PluginManager, then calls setHost and createConfigDialog, which builds each section
 * panel once and attaches its listeners. ask() gives the host to the models, shows the dialog and
 * blocks until Ok or Cancel hides it. Only after Ok does it copy the four tables' rows back into
 * the host's lists. URL alias edits, plugin properties and report options are written into the
 * host as they are made, not on Ok.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.DataSource;
import ch.galvovel.logpsychoanalyst.HiddenVisitFilter;
import ch.galvovel.logpsychoanalyst.HistoryGraphEvent;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.PluginProperties;
import ch.galvovel.logpsychoanalyst.ProductReferer;
import ch.galvovel.logpsychoanalyst.URLAliasParam;
import ch.galvovel.logpsychoanalyst.URLAliasParamValue;
import ch.galvovel.logpsychoanalyst.plugins.Plugin;
import ch.galvovel.logpsychoanalyst.plugins.PluginConfigurator;
import ch.galvovel.logpsychoanalyst.plugins.PluginManager;
import ch.galvovel.tools.DOSCommands;
import ch.galvovel.tools.GUITools;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Configuration panel for Host
 */
public class HostConfigurator implements Configurator
{
	/**
	 * Host being edited. ask() and most listeners read this field. The plugin tree listener uses
	 * the constructor's parameter instead, and the Configure action uses the value captured when
	 * createPluginsPanel ran.
	 */
	private Host current_host = null;
	
	/**
	 * Set to true by Ok and to false by Cancel in the dialog from createConfigDialog. ask() resets
	 * it before showing the dialog and returns it afterwards.
	 */
	private boolean form_validated = false;
	
	/**
	 * Display only: ask() fills it from the host, and nothing copies its text back.
	 */
	JTextField tf_domain_name = new JTextField(30);
	
	/**
	 * Data source rows. ask() copies them into the host, in table order, after Ok.
	 */
	final DataSourceTableModel	dataModel;
	final JTable				jt_ds;
	JButton						bt_ds_add;
	JButton						bt_ds_edit;
	JButton						bt_ds_del;
	
	/**
	 * Event rows, edited directly in the table cells through the color and calendar renderers and
	 * editors installed in the constructor.
	 */
	final HistoryGraphEventTableModel	dataModel_hge;
	final JTable						jt_hge;
	JButton								bt_hge_add;
	JButton								bt_hge_edit;
	JButton								bt_hge_del;
	
	final ProductRefererTableModel pr_dataModel;
	final JTable jt_pr;
	JButton bt_pr_add;
	JButton bt_pr_edit;
	JButton bt_pr_del;
	
	/**
	 * Hidden visit filter rows. They are added and replaced through HiddenVisitFilterEditor and
	 * copied into the host by ask() after Ok.
	 */
	final HiddenVisitFilterTableModel	hv_dataModel;
	final JTable						jt_hv;
	JButton								bt_hv_add;
	JButton								bt_hv_edit;
	JButton								bt_hv_del;
	
	JFrame frame;
	/**
	 * Created once in the constructor and reused on every click of "Configure reports...".
	 */
	HttpReportConfigurator report_config;
	
	/**
	 * In a selection path, index 1 is a URLAliasParam and index 2 is one of its values. The add
	 * and delete actions rely on these depths.
	 */
	JTree jt_urlalias_parameters;
	URLAliasParamTreeModel tm_url_aliases;
	
	/**
	 * Enabled only while the selected plugin row has a non-null config panel.
	 */
	final JButton bt_configure;
	
	/**
	 * The root is hidden and holds four category nodes. Each plugin sits at depth 2, with the
	 * plugin object as the node's user object.
	 */
	DefaultTreeModel tm_plugins;
	DefaultMutableTreeNode tm_plugins_root;
	JTree jt_plugins;
	
	/**
	 * Order matters: widgets and models are built first, then setHost, then report_config, and
	 * last createConfigDialog, which reads frame, current_host and every widget built above.
	 */
	public HostConfigurator(JFrame frame, Host current_host)
	{
		tf_domain_name.setEnabled(false);
		
		dataModel = new DataSourceTableModel();
		jt_ds = new JTable(dataModel);
		bt_ds_add = new JButton("Add source");
		bt_ds_edit = new JButton("Edit source");
		bt_ds_del = new JButton("Remove source");
		
		bt_ds_add.setToolTipText("Add a datasource.");
		bt_ds_edit.setToolTipText("Modify the selected datasource.");
		bt_ds_del.setToolTipText("Delete the selected datasources. No confirmation will be asked. The associated log files will not be deleted.");
		
		
		// Keeps the second data source column narrow. createDatasourcesPanel sets the same width
		// again.
		TableColumn column = jt_ds.getColumnModel().getColumn(1);
		column.setPreferredWidth(20);
		
		
		
		
		dataModel_hge = new HistoryGraphEventTableModel();
		jt_hge = new JTable(dataModel_hge);
		bt_hge_add = new JButton("Add event");
		bt_hge_edit = new JButton("Edit event");
		bt_hge_del = new JButton("Remove event");
		
		bt_hge_add.setToolTipText("Add an event.");
		bt_hge_edit.setToolTipText("Edit the events directly within the list.");
		bt_hge_del.setToolTipText("Delete the selected event(s). No confirmation will be asked.");
		
		// Stays disabled for good, because events are edited in the table cells.
		bt_hge_edit.setEnabled(false);
		
		// Only the delete button depends on the row count. setHost recomputes it once a host is
		// known.
		enable_events_buttons();

		// create history graph custom renderer and editors
		ColorRenderer.setUpColorRenderer(jt_hge);
		ColorEditor.setUpColorEditor(jt_hge);
		CalendarRenderer.setUpCalendarRenderer(jt_hge);
		CalendarEditor.setUpCalendarEditor(jt_hge);		
	
		pr_dataModel = new ProductRefererTableModel();
		jt_pr = new JTable(pr_dataModel);
		bt_pr_add = new JButton("Add product referer");
		bt_pr_edit = new JButton("Edit product referer");
		bt_pr_del = new JButton("Remove product referer");
		
		bt_pr_add.setToolTipText("Add a new product referer.");
		bt_pr_edit.setToolTipText("Edit the selected product referer.");
		bt_pr_del.setToolTipText("Delete the selected product referer(s). No confirmation will be asked.");		
		
		enable_pr_buttons();
		
		hv_dataModel = new HiddenVisitFilterTableModel();
		jt_hv = new JTable(hv_dataModel);
		bt_hv_add = new JButton("Add filter");
		bt_hv_edit = new JButton("Edit filter");
		bt_hv_del = new JButton("Remove filter");
		
		enable_hvf_buttons();
		
		bt_hv_add.setToolTipText("Add an hidden visit filter.");
		bt_hv_edit.setToolTipText("Modify the selected hidden visit filter.");
		bt_hv_del.setToolTipText("Delete the selected hidden visit filter. No confirmation will be asked.");		
		
		// f is declared at the end of the class. f, frame and report_config are all assigned real
		// values further down in this constructor.
		f = null;
		this.frame = null;
		report_config = null;
		
		// Starts without a host. ask() gives it current_host through setHost before each display.
		tm_url_aliases = new URLAliasParamTreeModel();
		
		jt_urlalias_parameters = new JTree(tm_url_aliases);
		jt_urlalias_parameters.setVisibleRowCount(4);
		
				
		
		
		bt_configure = new JButton("Configure...");
		
		tm_plugins_root = new DefaultMutableTreeNode();
		tm_plugins = new DefaultTreeModel(tm_plugins_root);
		jt_plugins = new JTree(tm_plugins);
		jt_plugins.setVisibleRowCount(4);		
		
				
		// Each category node gets one leaf per element of PluginManager's collection. The leaf's
		// user object is the plugin itself, which the selection listener and the Configure action
		// read back.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode("Visit plugins");
		Enumeration e = PluginManager.getVisitPlugins().elements();
		while (e.hasMoreElements()) {
			node.add( new DefaultMutableTreeNode(e.nextElement()) );
		}
		
		tm_plugins_root.add(node);
		
		node = new DefaultMutableTreeNode("Advisor plugins");
		e = PluginManager.getAdvisorPlugins().elements();
		while (e.hasMoreElements()) {
			node.add( new DefaultMutableTreeNode(e.nextElement()) );
		}
		
		tm_plugins_root.add(node);
		
		node = new DefaultMutableTreeNode("Report plugins");
		e = PluginManager.getReportPlugins().elements();
		while (e.hasMoreElements()) {
			node.add( new DefaultMutableTreeNode(e.nextElement()) );
		}
		
		tm_plugins_root.add(node);		
		
		node = new DefaultMutableTreeNode("Other plugins");
		e = PluginManager.getPlugins().elements();
		while (e.hasMoreElements()) {
			node.add( new DefaultMutableTreeNode(e.nextElement()) );
		}
		
		tm_plugins_root.add(node);		
		
		// expand the root node
		jt_plugins.expandRow(0);
		
		// The root is hidden only after the expansion. That way row 0 is still the root when
		// expandRow runs, and the four categories then show as the top rows.
		jt_plugins.setRootVisible(false);
		
		jt_plugins.addTreeSelectionListener( new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent arg0)
			{

				TreePath selected_path = jt_plugins.getSelectionPath();
				
				// A count above 2 means root, category, plugin. Selecting a category gives a count
				// of 2 and disables the button. A depth-2 object that is not a Plugin leaves the
				// button state unchanged.
				if (selected_path != null && selected_path.getPathCount() > 2)
				{
					Object plugin = ((DefaultMutableTreeNode)selected_path.getPath()[2]).getUserObject();
					if (plugin instanceof Plugin)
					{
						// Configure is enabled only for a plugin that returns a config panel for the
						// host being edited.
						bt_configure.setEnabled(((Plugin)plugin).getConfigPanel(current_host) != null);						
					}
				}
				else
				{
					bt_configure.setEnabled(false);
				}
				
			}
			
		});
		
		// Disabled until a plugin row is selected.
		bt_configure.setEnabled(false);
		
		this.frame = frame;
		
		// setHost runs before createConfigDialog so the panels size their tables from the host's
		// row counts. createPluginsPanel also captures current_host at this point.
		setHost(current_host);
		
		report_config = new HttpReportConfigurator(frame);
		
		// Builds the whole dialog and attaches every listener. It must run only once, because the
		// panel builders add listeners to shared buttons, and a second call would make each click
		// act twice.
		f = createConfigDialog(frame);
		
	}

	/**
	 * This reloads the data source, event and hidden filter models and refreshes their buttons.
	 * ask() reloads them again, with the product referer model and URL alias tree.
	 */
	public void setHost(Host h)
	{
		current_host = h;
		dataModel.setHost(current_host);
		dataModel_hge.setHost(current_host);
		hv_dataModel.setHost(current_host);
		
		enable_datasource_buttons();
		enable_events_buttons();
		enable_hvf_buttons();
	}
	

	/**
	 * Edit and delete are enabled only when rows exist. Whether a row is selected is checked later
	 * by each handler.
	 */
	private void enable_datasource_buttons() {
		boolean state = dataModel.getRowCount() > 0;
		bt_ds_edit.setEnabled(state);
		bt_ds_del.setEnabled(state);
	}
	
	/**
	 * Only delete is toggled; the edit button stays disabled.
	 */
	private void enable_events_buttons() {
		boolean state = dataModel_hge.getRowCount() > 0;
		bt_hge_del.setEnabled(state);
	}
	
	private void enable_hvf_buttons() {
		boolean state = hv_dataModel.getRowCount() > 0;
		bt_hv_edit.setEnabled(state);
		bt_hv_del.setEnabled(state);
	}
	
	private void enable_pr_buttons() {
		boolean state = pr_dataModel.getRowCount() > 0;
		bt_pr_edit.setEnabled(state);
		bt_pr_del.setEnabled(state);
	}


	public JPanel createHistoryGraphEventPanel(final JFrame frame)
	{		
		final JScrollPane sp_jt_hge = new JScrollPane(jt_hge);
		// The height is the row count times the row height. For example, 3 events with 16-pixel
		// rows give 48 pixels, and an empty table gives a height of 0.
		sp_jt_hge.setPreferredSize(new Dimension(300, dataModel_hge.getRowCount()*jt_hge.getRowHeight()));
		
		TableColumn column = jt_hge.getColumnModel().getColumn(0);
		column.setPreferredWidth(130);
		
		column = jt_hge.getColumnModel().getColumn(1);
		column.setPreferredWidth(50);
		
		
		column = jt_hge.getColumnModel().getColumn(2);
		column.setPreferredWidth(10);

		
		bt_hge_add.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{				
				// A new event is dated now and given a placeholder name, and the user edits both
				// in the table.
				HistoryGraphEvent hge = new HistoryGraphEvent();
				hge.setDateAsCalendar(Calendar.getInstance());
				hge.setName("Enter your event name here...");
				
				dataModel_hge.addHistoryGraphEvent(hge);
				enable_events_buttons();
			}
			
		});
		
		bt_hge_del.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				// getSelectedRows is in ascending order, and the index shift below relies on that.
				// For the selection {1,3,4} it removes row 1, then 3-1=2, then 4-2=2, which were
				// originally rows 3 and 4.
				int selection[] = jt_hge.getSelectedRows();
				if (selection.length > 0)
				{
					// response is fixed at 0, the value of JOptionPane.OK_OPTION, so the check
					// never returns and the rows are removed without a prompt, as the tooltip
					// says.
					int response = 0;
					
					if (response != JOptionPane.OK_OPTION) return;
					
					// rows shift up after each removal
					for (int i=0;i<selection.length;i++) {
						dataModel_hge.removeRow(selection[i]-i);		
						
					}
					
					enable_events_buttons();
					
				}
			}
			
		});
		
		

		
		// Buttons are stacked vertically to the right of the table.
		JPanel p_buttons = new JPanel();
		p_buttons.setLayout(new BoxLayout(p_buttons, BoxLayout.Y_AXIS));
		p_buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		p_buttons.add(bt_hge_add);
		p_buttons.add(bt_hge_edit);
		p_buttons.add(bt_hge_del);
		
		JPanel p = new JPanel( new BorderLayout());
		p.setBorder(BorderFactory.createTitledBorder("History graph events"));
		p.add(sp_jt_hge, BorderLayout.CENTER);		
		p.add(p_buttons, BorderLayout.EAST);		
		
		return p;
	}

	/**
	 * frame2 is copied into a final local so the anonymous listeners can use it. edit_selected_hv
	 * uses the field frame instead.
	 */
	public JPanel createHiddenVisitsPanel(JFrame frame2)
	{
		final JScrollPane sp_jt_hv = new JScrollPane(jt_hv);
		sp_jt_hv.setPreferredSize(new Dimension(200, hv_dataModel.getRowCount()*jt_hv.getRowHeight()));

		JPanel p_buttons_hv = new JPanel();
		p_buttons_hv.setLayout(new BoxLayout(p_buttons_hv, BoxLayout.Y_AXIS));
		p_buttons_hv.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		p_buttons_hv.add(bt_hv_add);
		p_buttons_hv.add(bt_hv_edit);
		p_buttons_hv.add(bt_hv_del);
		
		final JFrame frame = frame2;
		
		bt_hv_add.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				// ask() returning true means the editor was confirmed. Only then is its filter
				// appended and the buttons updated.
				HiddenVisitFilterEditor f = HiddenVisitFilterEditor.getInstance(frame);
				boolean b = f.ask();
				if (b)
				{
					HiddenVisitFilter hvf = f.getHiddenVisitFilter();
					hv_dataModel.addRow(hvf);
					enable_hvf_buttons();					
				}
			}
			
		});
		
		bt_hv_del.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				// Removes from the highest index down so each removal leaves the lower indexes
				// still to be removed unchanged. For {1,3}, row 3 goes first, then row 1.
				int selected_indexes[] = jt_hv.getSelectedRows();
				for (int i=selected_indexes.length-1;i>=0;i--) {
					hv_dataModel.removeRow(selected_indexes[i]);
				}
				enable_hvf_buttons();				
			}
			
		});
		
		bt_hv_edit.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				edit_selected_hv();
			}
			
		});		

		// Edit the selected filter on double click
		MouseListener mouseListener = new MouseAdapter() {
		    public void mouseClicked(MouseEvent e) {
		        if (e.getClickCount() == 2) {
		        	edit_selected_hv();
		        }
		    }
		};
		jt_hv.addMouseListener(mouseListener);
		
		JPanel p_hv = new JPanel(new BorderLayout());
		p_hv.setBorder(BorderFactory.createTitledBorder("Hidden visit filters"));		
		p_hv.add(sp_jt_hv, BorderLayout.CENTER);		
		p_hv.add(p_buttons_hv, BorderLayout.EAST);
		
		return p_hv;
	}
	
	/**
	 * Edits only the first selected row; getSelectedRow returns -1 when none is selected. The
	 * editor's result replaces that row in the model, and the host is updated only by ask() after
	 * Ok.
	 */
	public void edit_selected_hv() {
		int selected_index = jt_hv.getSelectedRow();
		if (selected_index>= 0)
		{
			HiddenVisitFilterEditor f = HiddenVisitFilterEditor.getInstance(frame);
			f.setHiddenVisitFilter(hv_dataModel.getFilter(selected_index));
			boolean b = f.ask();
			if (b)
			{
				HiddenVisitFilter hvf = f.getHiddenVisitFilter();
				hv_dataModel.replaceFilter(selected_index, hvf);
			}
		}		
		
	}

	/**
	 * Same pattern as the other sections. Add, edit, delete and double-click each act on
	 * pr_dataModel, and ask() copies the rows into the host after Ok.
	 */
	public JPanel createProductRefererPanel(JFrame frame)
	{
		final JScrollPane sp_jt_pr = new JScrollPane(jt_pr);
		sp_jt_pr.setPreferredSize(new Dimension(300, pr_dataModel.getRowCount()*jt_pr.getRowHeight()));

		TableColumn column = jt_pr.getColumnModel().getColumn(0);
		column.setPreferredWidth(130);
		
		column = jt_pr.getColumnModel().getColumn(1);
		column.setPreferredWidth(50);
		
		final JFrame frame2 = frame;
		
		bt_pr_add.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{				
				// The editor is a shared instance. clear() runs before adding, while
				// edit_selected_pr loads the selected referer into it instead.
				ProductRefererEditor editor = ProductRefererEditor.getInstance(frame2); 
				editor.clear();
				boolean created = editor.ask();
				if (created)
				{
					pr_dataModel.addProductReferer(editor.getProductReferer());
					enable_pr_buttons();
				}
			}
			
		});
		
		bt_pr_edit.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{				
				edit_selected_pr();				
			}
			
		});
		
		bt_pr_del.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				// Same fixed response and ascending index shift as the event delete: for {0,2},
				// rows 0 and then 2-1=1 are removed.
				int selection[] = jt_pr.getSelectedRows();
				if (selection.length > 0)
				{
					int response = 0;
					
					if (response != JOptionPane.OK_OPTION) return;
					
					// rows shift up after each removal
					for (int i=0;i<selection.length;i++) {
						pr_dataModel.removeRow(selection[i]-i);		
						
					}
					
					enable_pr_buttons();
					
				}
			}
			
		});		

		// Edit the selected product referer on double click
		MouseListener mouseListener = new MouseAdapter() {
		    public void mouseClicked(MouseEvent e) {
		        if (e.getClickCount() == 2) {
		        	edit_selected_pr();
		        }
		    }
		};
		jt_pr.addMouseListener(mouseListener);
		
		
		JPanel p_buttons = new JPanel();
		p_buttons.setLayout(new BoxLayout(p_buttons, BoxLayout.Y_AXIS));
		p_buttons.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		p_buttons.add(bt_pr_add);
		p_buttons.add(bt_pr_edit);
		p_buttons.add(bt_pr_del);
		
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createTitledBorder("Product referers"));
		p.add(sp_jt_pr, BorderLayout.CENTER);		
		p.add(p_buttons, BorderLayout.EAST);		
		
		return p;
	}

	/**
	 * Returns at once when no row is selected. Otherwise the referer at that row is loaded into
	 * the editor, and after confirmation the editor's result is stored back at the same row.
	 */
	public void edit_selected_pr() {
		int row = jt_pr.getSelectedRow();
		if (row < 0) return;
		
		ProductReferer pr = pr_dataModel.getProductReferer(row);
		
		ProductRefererEditor editor = ProductRefererEditor.getInstance(frame);
		editor.setProductReferer(pr);
		boolean changed = editor.ask();
		
		if (changed)
		{
			pr_dataModel.setProductReferer(editor.getProductReferer(), row);				
		}
	}

	public JPanel createDatasourcesPanel(final JFrame frame)
	{
		final JScrollPane sp_jt_ds = new JScrollPane(jt_ds);
		// Height is the row count times the row height, as in the other sections.
		sp_jt_ds.setPreferredSize(new Dimension(200, dataModel.getRowCount()*jt_ds.getRowHeight()));

		TableColumn column = jt_ds.getColumnModel().getColumn(0);
		column.setPreferredWidth(180);
		
		column = jt_ds.getColumnModel().getColumn(1);
		column.setPreferredWidth(20);
		
		bt_ds_add.addActionListener(new ActionListener() {

			// Created on the first click and reused afterwards. It is built with the current_host
			// value of that first click.
			NewDataSourceDialog ds_type_dialog = null;
			
			public void actionPerformed(ActionEvent e)
			{				
				
				if (ds_type_dialog == null)
				{
					ds_type_dialog = new NewDataSourceDialog(frame, current_host);
					
				}
	
				// A null result ends the add with nothing changed.
				DataSourceConfigurationDialog ds_dialog = ds_type_dialog.askDataSourceDialog();
									
				if (ds_dialog == null) return;
				
				// null is passed here for a new entry, while edit_selected_datasource passes the
				// selected data source.
				ds_dialog.setDataSource(null);				
				boolean ok = ds_dialog.ask();
				if (ok)
				{
					DataSource ds = ds_dialog.getDataSource();
					dataModel.addDataSource(ds);
					enable_datasource_buttons();
					
				}				
			}
			
		});
		
		bt_ds_edit.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{				
				edit_selected_datasource(frame);				
			}
			
		});
		
		// Edit the selected datasource on double click
		MouseListener mouseListener = new MouseAdapter() {
		    public void mouseClicked(MouseEvent e) {
		        if (e.getClickCount() == 2) {
		        	edit_selected_datasource(frame);
		        }
		    }
		};
		jt_ds.addMouseListener(mouseListener);
		
		bt_ds_del.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				int selection[] = jt_ds.getSelectedRows();
				
				if (selection.length > 0)
				{
					int response = 0;
					
					// Same fixed response as the other delete handlers, followed by the same
					// ascending shift: for {2,5}, rows 2 and then 5-1=4 are removed.
					if (response != JOptionPane.OK_OPTION) return;
					
					// rows shift up after each removal
					for (int i=0;i<selection.length;i++) {
						dataModel.removeRow(selection[i]-i);									
					}
					
					enable_datasource_buttons();
					
				}
			}
			
		});		
		
		JPanel p_buttons_ds = new JPanel();
		p_buttons_ds.setLayout(new BoxLayout(p_buttons_ds, BoxLayout.Y_AXIS));
		p_buttons_ds.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		p_buttons_ds.add(bt_ds_add);
		p_buttons_ds.add(bt_ds_edit);
		p_buttons_ds.add(bt_ds_del);
		
		JPanel p_ds = new JPanel(new BorderLayout());
		p_ds.setBorder(BorderFactory.createTitledBorder("Data sources"));
		p_ds.add(sp_jt_ds, BorderLayout.CENTER);		
		p_ds.add(p_buttons_ds, BorderLayout.EAST);			
		// ask() copies the rows into the host in table order, so the order set here is the order
		// the host receives.
		p_ds.add(new JLabel("Note: the datasources are processed in the specified order, so please define the older datasource first."), 
				BorderLayout.SOUTH);
		
		
		return p_ds;
	}
	
	/**
	 * Parameters and values are added through input dialogs. Every change goes straight into
	 * current_host and is followed by fireDataChanged so the tree redraws.
	 */
	public JPanel createURLAliasPanel(JFrame frame) {
		JPanel p_buttons_param = new JPanel();
		p_buttons_param.setLayout(new BoxLayout(p_buttons_param, BoxLayout.Y_AXIS));
		p_buttons_param.setBorder(BorderFactory.createTitledBorder("Parameters"));
		
		JButton bt_param_add = new JButton("Add");
		JButton bt_param_del = new JButton("Del");	
		
		p_buttons_param.add(bt_param_add);
		p_buttons_param.add(bt_param_del);
		
		final JFrame frame2 = frame;
		
		bt_param_add.addActionListener(new ActionListener() {
		
			public void actionPerformed(ActionEvent arg0)
			{

				String name = JOptionPane.showInputDialog(
						frame2, 				// parent component
						"Please enter the parameter name:" // message
						);
				if (name == null ) return;
				
				URLAliasParam p = new URLAliasParam();
				p.setParam(name);
				// The id defaults to the name plus "_id", so "page" gives "page_id". Cancelling
				// either prompt returns null and nothing is added; an empty string is accepted.
				name = JOptionPane.showInputDialog(
						frame2, 				// parent component
						"Please enter the parameter unique id:", // message
						name+"_id" // initial value
						);
				if (name == null ) return;
				
				p.setId(name);
				// Written to the host at once, so Cancel on the main dialog does not undo it.
				current_host.addURLAliasParam(p);
				
				
				tm_url_aliases.fireDataChanged();
			}
			
		});
		
		
		bt_param_del.addActionListener(new ActionListener() {
		
			public void actionPerformed(ActionEvent arg0)
			{
				TreePath selected_path = jt_urlalias_parameters.getSelectionPath();
				// A count of 1 is the root alone, which has no parameter to remove.
				if (selected_path == null || selected_path.getPathCount() <=1) return;
				
				// the parameter at index 1 goes with its values
				current_host.getURLAliasParam().remove(selected_path.getPath()[1]);
				tm_url_aliases.fireDataChanged();
			}
			
		});
		
		
		JPanel p_buttons_values = new JPanel();
		p_buttons_values.setLayout(new BoxLayout(p_buttons_values, BoxLayout.Y_AXIS));
		p_buttons_values.setBorder(BorderFactory.createTitledBorder("Values"));
		
		JButton bt_value_add = new JButton("Add");
		JButton bt_value_del = new JButton("Del");
		
		p_buttons_values.add(bt_value_add);
		p_buttons_values.add(bt_value_del);
		
		bt_value_add.addActionListener(new ActionListener() {
		
			public void actionPerformed(ActionEvent arg0)
			{

				TreePath selected_path = jt_urlalias_parameters.getSelectionPath();
				// Needs a depth of at least 2. With a value row selected, index 1 is still its
				// parameter, so the new value goes to that parameter.
				if (selected_path == null || selected_path.getPathCount() <=1) return;
				
				URLAliasParam parent = (URLAliasParam)selected_path.getPath()[1];
				
				
				String name = JOptionPane.showInputDialog(
						frame2, 				// parent component
						"Please enter the parameter value:" // message
						);
				if (name == null ) return;
				
				URLAliasParamValue v = new URLAliasParamValue();
				v.setValue(name);
				name = JOptionPane.showInputDialog(
						frame2, 				// parent component
						"Please enter the parameter value alias:" // message
						);
				// Cancelling the alias prompt drops the value, even though its text was already
				// entered.
				if (name == null ) return;				
				
				v.setAlias(name);
				parent.addURLAliasParamValue(v);
				
				tm_url_aliases.fireDataChanged();
			}
			
		});		
		
		bt_value_del.addActionListener(new ActionListener() {
		
			public void actionPerformed(ActionEvent arg0)
			{
				TreePath selected_path = jt_urlalias_parameters.getSelectionPath();
				// A count of 3 is a value, under its parameter at index 1.
				if (selected_path == null || selected_path.getPathCount() <=2) return;
				
				((URLAliasParam)selected_path.getPath()[1]).getURLAliasParamValue().remove(selected_path.getPath()[2]);
				tm_url_aliases.fireDataChanged();
			}
			
		});
		
		JPanel p_buttons = new JPanel();
		p_buttons.add(p_buttons_param);
		p_buttons.add(p_buttons_values);
		
		
		
		
		
		JScrollPane sp_urlalias_params = new JScrollPane(jt_urlalias_parameters);
		
		JPanel p_parameters = new JPanel(new BorderLayout());
		p_parameters.setBorder(BorderFactory.createTitledBorder("Parameters (under development)"));
		p_parameters.add(sp_urlalias_params, BorderLayout.CENTER);		
		p_parameters.add(p_buttons, BorderLayout.EAST);		
		
		return p_parameters;
	}
	
	/**
	 * current_host2 holds the host at the time this method runs, which is during the constructor.
	 * Later setHost calls do not change which host the Configure action writes to.
	 */
	public JPanel createPluginsPanel(JFrame frame) {
		JPanel p_buttons_param = new JPanel();
	
		p_buttons_param.add(bt_configure);
		
		final Host current_host2 = current_host;
		final JFrame frame2 = frame;
		
		bt_configure.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0)
			{
				TreePath selected_path = jt_plugins.getSelectionPath();
				
				// Same depth test as the tree selection listener: only a depth-2 node can hold a
				// plugin.
				if (selected_path != null && selected_path.getPathCount() > 2)
				{
					Object plugin = ((DefaultMutableTreeNode)selected_path.getPath()[2]).getUserObject();
					if (plugin instanceof Plugin)
					{
					
						final PluginConfigurator p = ((Plugin)plugin).getConfigPanel(current_host2);
						if (p != null)
						{
							// Modal, so this listener waits here until Ok or Cancel hides the
							// dialog.
							final JDialog dialog = new JDialog(frame2, plugin.getClass().getSimpleName()+" plugin configuration", true);
							
							// Properties are keyed by the plugin's full class name. A missing
							// entry is created and added to the host right away, so it stays even
							// if Cancel is pressed. An existing entry is loaded into the panel.
							PluginProperties pp 
								= current_host2.getPluginProperties(plugin.getClass().getName());
			
							if (pp == null)
							{
								System.out.println("creating a new property file for "+plugin.getClass().getName());
								pp = new PluginProperties();
								pp.setClassName(plugin.getClass().getName());
								current_host2.addPluginProperties(pp);
							}
							else
							{
								p.setProperties(pp.getProperty());
							}
							
							JPanel p_buttons = new JPanel();
							
							JButton bt_ok = new JButton("Ok");
							JButton bt_cancel = new JButton("Cancel");
							
							final PluginProperties current_pp2 = pp; 
							
							bt_ok.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent arg0)
								{
									// Ok prints the panel's properties to standard output and
									// stores them in the host's entry. Cancel only hides the
									// dialog.
									System.out.println(p.getProperties());
									current_pp2.setProperties(p.getProperties());
									dialog.setVisible(false);
								}
							});
							bt_cancel.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent arg0)
								{
									dialog.setVisible(false);
								}
							});
							
							p_buttons.add(bt_ok);
							p_buttons.add(bt_cancel);
							
							dialog.getContentPane().setLayout(new BorderLayout());
							dialog.getContentPane().add(p.getPanel(null), BorderLayout.CENTER);
							dialog.getContentPane().add(p_buttons, BorderLayout.SOUTH);
						
							dialog.pack();
							
							// A null argument centers the dialog on the screen.
							dialog.setLocationRelativeTo(null);
				
							dialog.setVisible(true);							
							
						}						
					}
					
									
				}				
				
			}
		});
		
		JScrollPane sp_plugins = new JScrollPane(jt_plugins);
		
		JPanel p_plugins = new JPanel(new BorderLayout());
		p_plugins.setBorder(BorderFactory.createTitledBorder("Plugins"));
		p_plugins.add(sp_plugins, BorderLayout.CENTER);		
		p_plugins.add(p_buttons_param, BorderLayout.EAST);		
		
		return p_plugins;
	}
	
	/**
	 * Stacks the section panels top to bottom in a modal dialog. Ok and Cancel only set
	 * form_validated and hide the dialog, which lets the blocked f.setVisible(true) in ask()
	 * return.
	 */
	public JDialog createConfigDialog(JFrame frame2)
	{	
		
		JButton bt_open_dir = new JButton(new ImageIcon("images/file_open.png"));
		bt_open_dir.setToolTipText("Open the host configuration directory");
		bt_open_dir.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				// Passes the absolute path of the host's configuration directory to
				// DOSCommands.start.
				DOSCommands.start(current_host.getConfigDirectory().getAbsolutePath(), "open dir");				
			}
			
		});
		
		JPanel p_domain_name = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p_domain_name.setBorder(BorderFactory.createTitledBorder("Domain name"));
		p_domain_name.add(tf_domain_name);		
		p_domain_name.add(bt_open_dir);
		
		JPanel p_reports = new JPanel(new BorderLayout());
		p_reports.setBorder(BorderFactory.createTitledBorder("Reports configuration"));		
		JButton bt_report_config = new JButton("Configure reports...");
		bt_report_config.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e)
			{
				// Loads the host's processing options into the report dialog. After confirmation
				// its model is handed back through addProcessingOptions, without waiting for Ok on
				// this dialog.
				report_config.setModel(current_host.getProcessingOptionsAsProcessingOptions());
				boolean ok = report_config.ask();
				if (ok)
				{
					current_host.addProcessingOptions(report_config.getModel());
				}
			}			
		});
		
		p_reports.add(bt_report_config, BorderLayout.CENTER);
		
		JButton bt_help = new JButton("Help");
		JButton bt_ok = new JButton("Ok", GUITools.yes_icon);
		JButton bt_cancel = new JButton("Cancel", GUITools.no_icon);
		
		JPanel p_buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		p_buttons.add(bt_help);
		p_buttons.add(bt_ok);
		p_buttons.add(bt_cancel);
		
		JPanel p_full = new JPanel(new BorderLayout());
		// The BorderLayout from the constructor is replaced by a vertical BoxLayout. Sections
		// appear in the order they are added below.
		p_full.setLayout(new BoxLayout(p_full, BoxLayout.Y_AXIS));		
		
		p_full.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		
		p_full.add(p_domain_name);
		p_full.add(createDatasourcesPanel(frame2));
		p_full.add(createHistoryGraphEventPanel(frame2));
		p_full.add(createProductRefererPanel(frame2));
		p_full.add(createHiddenVisitsPanel(frame2));
		p_full.add(createURLAliasPanel(frame2));
		p_full.add(createPluginsPanel(frame2));
		p_full.add(p_reports);
		p_full.add(p_buttons);
					
		// Modal, so ask() blocks on setVisible(true) until one of the buttons below hides it.
		final JDialog dialog = new JDialog(frame2, "Host configuration", true);
		dialog.getContentPane().add(p_full);
		
		dialog.pack();
		
		dialog.setLocationRelativeTo(null);
		
		
		bt_ok.addActionListener(new ActionListener() {

			
			public void actionPerformed(ActionEvent e)
			{
				form_validated = true;
				dialog.setVisible(false);
			}			
		});
		
		bt_cancel.addActionListener(new ActionListener() {

			
			public void actionPerformed(ActionEvent e)
			{
				form_validated = false;
				dialog.setVisible(false);
			}			
		});		
		
		// Help has no listener and stays disabled.
		bt_help.setEnabled(false);

		
		return dialog;
	}
	
	/**
	 * Acts on the first selected row only. A new NewDataSourceDialog is built each time, and the
	 * selected data source is passed to it. After confirmation, updateDataSource writes into that
	 * same object, and fireTableDataChanged redraws the table.
	 */
	public void edit_selected_datasource(JFrame frame2) {
		int selection[] = jt_ds.getSelectedRows();
		
		if (selection.length > 0)
		{
			DataSource selected_ds = dataModel.getDataSource(selection[0]);
			
			// we make sure we have the good dialog for this datasource
			NewDataSourceDialog ds_type_dialog = new NewDataSourceDialog(frame2, current_host);
			DataSourceConfigurationDialog ds_dialog = ds_type_dialog.askDataSourceDialog(selected_ds);			
						
			ds_dialog.setDataSource(selected_ds);
			boolean ok = ds_dialog.ask();
			if (ok)
			{
				ds_dialog.updateDataSource(selected_ds);				
				dataModel.fireTableDataChanged();
			}
		}		
		
	}

	/* (non-Javadoc)
	 * @see ch.galvovel.logpsychoanalyst.conf.Configurator#ask()
	 */
	public boolean ask()
	{
		// Each call gives current_host to all four models and the URL alias tree and recomputes
		// the buttons. Rows edited in a cancelled earlier call were never copied into the host.
		tf_domain_name.setText(current_host.getDomainName());
		
		dataModel.setHost(current_host);
		dataModel_hge.setHost(current_host);
		pr_dataModel.setHost(current_host);
		hv_dataModel.setHost(current_host);
		enable_datasource_buttons();
		enable_events_buttons();
		enable_pr_buttons();
		enable_hvf_buttons();
		tm_url_aliases.setHost(current_host);		
		
		// Closing the window leaves the dialog unconfirmed, whatever an earlier ask() returned.
		form_validated = false;
		// Blocks until the dialog is hidden. Closing the window, like Cancel, leaves
		// form_validated false.
		f.setVisible(true);
		
		if (form_validated)
		{
			// wait cursor while the edited values are copied back to the host
			f.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));			
			
			// Each host list is cleared and refilled in table row order. A table with 0 rows
			// leaves the matching host list empty.
			current_host.getDataSource().clear();
			for (int i=0;i<dataModel.getRowCount();i++)
			{
				current_host.addDataSource(dataModel.getDataSource(i));
			}
			
			current_host.getHistoryGraphEvent().clear();
			for (int i=0;i<dataModel_hge.getRowCount();i++)
			{
				current_host.addHistoryGraphEvent(dataModel_hge.getHistoryGraphEvent(i));
			}	
			
			current_host.getProductReferer().clear();
			for (int i=0;i<pr_dataModel.getRowCount();i++) {
				current_host.addProductReferer(pr_dataModel.getProductReferer(i));				
			}
			
			current_host.getHiddenVisitFilter().clear();
			for (int i=0;i<hv_dataModel.getRowCount();i++) {
				current_host.addHiddenVisitFilter(hv_dataModel.getFilter(i));				
			}			
			
			f.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		
		return form_validated;
	}

	/**
	 * Dialog from createConfigDialog, built once in the constructor and shown on each ask().
	 */
	JDialog f;
}
