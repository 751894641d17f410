/*
 * Builds and runs a Swing window that lists the hosts to process, lets the user add, edit or
 * remove them, and registers a daily system task that processes log files. The constructor creates
 * the hosts table and the update and scheduling controls and sets their starting states.
 * createConfigDialog lays these into the frame and wires the button and mouse handlers, and ask
 * shows that frame. New and edited hosts go through HostConfigurator; when it accepts, the host's
 * config file is copied to a time-stamped backup before the host is written over it. Ok replaces
 * the scheduled task and Cancel only quits, and both end the JVM; write prints the auto-update
 * settings as Constant lines.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.ConfigParser;
import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.taskscheduler.ScheduledTask;
import ch.galvovel.taskscheduler.TaskScheduler;
import ch.galvovel.tools.DiskTools;
import ch.galvovel.tools.GUITools;
import ch.galvovel.tools.JDOMTools;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class HostsConfigurator implements Configurator {
  /** Creates new HostsConfigurator
   */
  public HostsConfigurator() {
    // The dialog field is initialised at its declaration, which runs before this constructor body,
    // so it already exists here; the icon path is relative and resolves against the working
    // directory.
    dialog.setIconImage(new ImageIcon("images/lpa_icon.png").getImage());

    dataModel = new HostTableModel();
    jt_hosts = new JTable(dataModel);
    // current_host stays null until the user creates or edits a host.
    current_host = null;
    form_validated = false;

    cb_download_ip2country=new JCheckBox("Download IP-to-country database every",true);
    cb_download_databases=new JCheckBox("Download loganalyst databases every",true);
    cb_download_program=new JCheckBox("Download loganalyst program every",true);
    // SpinnerNumberModel takes value, minimum, maximum and step, so each download interval starts
    // at 28 days and ranges over 0 to 365.
    sp_download_ip2country=new JSpinner(new SpinnerNumberModel(28,0,365,1));
    sp_download_databases=new JSpinner(new SpinnerNumberModel(28,0,365,1));
    sp_download_program=new JSpinner(new SpinnerNumberModel(0,0,365,1));

    cb_launch_startup=new JCheckBox("Process log files at the machine startup",true);
    cb_launch_scheduled=new JCheckBox("Process log files every",true);
    sp_launch_scheduled=new JSpinner(new SpinnerNumberModel(1,0,365,1));
    // nextInt(24) yields 0 to 23 and nextInt(60) yields 0 to 59, matching each model's range, so
    // the default start time is a random minute of the day; for example, draws of 14 and 37 show
    // 14:37.
    sp_launch_scheduled_hour=new JSpinner(new SpinnerNumberModel(new Random().nextInt(24),0,23,1));
    sp_launch_scheduled_minute=new JSpinner(new SpinnerNumberModel(new Random().nextInt(60),0,59,1));
    
// default values
    cb_download_ip2country.setEnabled(false);
    // After these defaults, the IP-to-country and program boxes stay checked, the databases and
    // startup boxes are cleared, and all of them are disabled. Only the periodic-processing box
    // and the hour and minute spinners remain editable.
    cb_download_databases.setSelected(false);

    sp_download_ip2country.setEnabled(false);
    
    cb_download_program.setEnabled(false);
    cb_download_program.setSelected(true);
    sp_download_program.setEnabled(false);    
     
    cb_download_databases.setEnabled(false);
    sp_download_databases.setEnabled(false);
    
    sp_launch_scheduled.setEnabled(false);

    TaskScheduler sched=TaskScheduler.getDefault();
    // With no default scheduler, the periodic box is cleared and disabled, so the Ok handler never
    // tries to register a task.
    if (sched==null) {
      cb_launch_scheduled.setSelected(false);
      cb_launch_scheduled.setEnabled(false);
    }
        
    cb_launch_startup.setEnabled(false);
    cb_launch_startup.setSelected(false);

  }

  /**
   * Shared by every handler below as the parent of the input and confirm dialogs and of
   * HostConfigurator.
   */
  final JFrame dialog=new JFrame("Log(psycho)Analyst configuration");
  final HostTableModel dataModel;
  final JTable jt_hosts;
  /**
   * Written by both the new-host handler and edit_selected_host; it holds the host that was last
   * opened for editing.
   */
  private Host current_host;
  private boolean form_validated;
  JCheckBox cb_download_ip2country;
  JCheckBox cb_download_databases;
  JCheckBox cb_download_program;
  JSpinner sp_download_ip2country;
  JSpinner sp_download_databases;
  JSpinner sp_download_program;
  JCheckBox cb_launch_startup;
  JCheckBox cb_launch_scheduled;
  JSpinner sp_launch_scheduled;
  JSpinner sp_launch_scheduled_hour;
  JSpinner sp_launch_scheduled_minute;

  /**
   * These four methods have empty bodies here.
   */
  public void   setDomainName(String domain_name)		{}
  public void   setJDOMElement(Element el)	{}
  public void   setEnabledFormFields(boolean enable_data_fields)	{}
  public void   clearFormFields() 		{	}

  public JFrame createConfigDialog() {
    // The new instance is not kept; only the effect of its constructor matters before
    // ConfigParser.hosts_dir and ConfigParser.configs are read below.
    new ConfigParser();
    JScrollPane sp_jt_hosts=new JScrollPane(jt_hosts);
    // Height is rows times row height: 5 rows of 16 pixels give 80, and an empty table gives a
    // height of 0.
    sp_jt_hosts.setPreferredSize(new Dimension(200,dataModel.getRowCount()*jt_hosts.getRowHeight()));

    JButton bt_new_host=new JButton("New host");
    JButton bt_edit_host=new JButton("Edit host");
    JButton bt_del_host=new JButton("Remove host");

    bt_new_host.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String domain_name=JOptionPane.showInputDialog(dialog,"Please enter the domain name.","host.example");
        // showInputDialog returns null when the user cancels, which skips host creation; an empty
        // name still passes this check.
        if (domain_name!=null) {
          // Each host gets its own directory under hosts_dir, named after the domain.
          File config_directory=new File(ConfigParser.hosts_dir,domain_name);
          current_host=new Host(domain_name,config_directory);
          try {
            SAXBuilder builder=new SAXBuilder(false); // false -> non-validating
            Document doc=builder.build(new File("data/default_host_config.xml"));
            Element root=doc.getRootElement();
            root.setAttribute("name",domain_name);
          } catch (Exception e2) {
            // A parse failure is only printed, and the handler goes on to open HostConfigurator
            // anyway.
            e2.printStackTrace();
          }
          HostConfigurator host_conf=new HostConfigurator(dialog,current_host);
  	  host_conf.setHost(current_host);
          boolean ok=host_conf.ask();
          if (ok) {
            // The backup is placed beside the config file under the name
            // config.<milliseconds>.xml, and it is copied before the write below so the earlier
            // content survives.
            DiskTools.copy(current_host.getConfigFile(),new File(current_host.getConfigFile().getParentFile(),"config."+new Date().getTime()+".xml"),false);

            System.out.println("write to file: "+current_host.getConfigFile());
            JDOMTools.writeToXMLFile(current_host,current_host.getConfigFile());
	    // The table gains a row only when the dialog was accepted, after the file has been
	    // written.
	    dataModel.addRow(current_host);
	  }
        }
      }
    });
    
    bt_edit_host.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The button and a double-click on the table both take this same path.
        edit_selected_host();
      }
    });

    MouseListener mouseListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A single click only changes the selection; the editor opens on exactly two clicks.
        if (e.getClickCount() == 2) {
          edit_selected_host();
      	}
      }
    };
    jt_hosts.addMouseListener(mouseListener);

    bt_del_host.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int[] rows=jt_hosts.getSelectedRows();
        if (rows.length>0) {
          int choice=JOptionPane.showConfirmDialog(dialog,"The selected Hosts configuration files will be deleted (the log files and reports will not be removed).\n\nDo you want to suppress these configuration files ?","Confirm removing",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);
          // Any answer but Yes, including No, Cancel or closing the dialog, leaves the table
          // unchanged.
          if (choice!=JOptionPane.YES_OPTION) return;
          // remove from the last row so the remaining indices stay valid
          for (int i=rows.length-1;i>=0;i--) {
            dataModel.removeRow(rows[i]);
          }
        }
      }
    });

    JPanel p_buttons_hosts=new JPanel(); p_buttons_hosts.setLayout(new BoxLayout(p_buttons_hosts,BoxLayout.Y_AXIS)); p_buttons_hosts.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
    p_buttons_hosts.add(bt_new_host); p_buttons_hosts.add(bt_edit_host); p_buttons_hosts.add(bt_del_host);

    JPanel p_hosts=new JPanel(new BorderLayout());
    p_hosts.setBorder(BorderFactory.createTitledBorder("Reports to make"));
    p_hosts.add(sp_jt_hosts,BorderLayout.CENTER);
    p_hosts.add(p_buttons_hosts,BorderLayout.EAST);

    // Every row of controls below uses 1-pixel gaps.
    int hgap=1,vgap=hgap;
    JPanel p_temp=new JPanel(new FlowLayout(FlowLayout.LEFT,hgap,vgap));

    JPanel p_auto_update=new JPanel();
    p_auto_update.setLayout(new BoxLayout(p_auto_update,BoxLayout.Y_AXIS));
    p_auto_update.setBorder(BorderFactory.createTitledBorder("Auto-update"));

    p_temp.add(cb_download_ip2country); p_temp.add(sp_download_ip2country);
    p_temp.add(new JLabel("days.")); p_temp.add(new JLabel(GUITools.internet_icon)); 
    p_temp.add(GUITools.createPrivacyButton("Download a file from third party web site (about 1 MB).<br><br>"
    +"No information is sent, except the URL of the file to download. No other connection is done."));
    p_auto_update.add(p_temp);

    p_temp=new JPanel(new FlowLayout(FlowLayout.LEFT,hgap,vgap));
    p_temp.add(cb_download_databases); p_temp.add(sp_download_databases);
    p_temp.add(new JLabel("days.")); p_temp.add(new JLabel(GUITools.internet_icon)); 
    p_temp.add(GUITools.createPrivacyButton("Download a file from loganalyst FTP site (about 1 MB).<br><br>"
    +"No information is sent, except the URL of the file to download. No other connection is done."));
    p_auto_update.add(p_temp);

    p_temp=new JPanel(new FlowLayout(FlowLayout.LEFT,hgap,vgap));
    p_temp.add(cb_download_program); p_temp.add(sp_download_program);
    p_temp.add(new JLabel("days.")); p_temp.add(new JLabel(GUITools.internet_icon)); 
    p_temp.add(GUITools.createPrivacyButton("Download a file from loganalyst FTP site (about 1 MB).<br><br>"
    +"No information is sent, except the URL of the file to download. No other connection is done."));
    p_auto_update.add(p_temp);

    JPanel p_values=new JPanel(); p_values.setLayout(new BoxLayout(p_values,BoxLayout.Y_AXIS));
    p_values.setBorder(BorderFactory.createTitledBorder("Log processing planification"));

    JPanel p_topx=new JPanel(new FlowLayout(FlowLayout.LEFT,hgap,vgap));
    p_topx.add(cb_launch_startup);
    p_values.add(p_topx);
    
    p_topx=new JPanel(new FlowLayout(FlowLayout.LEFT,hgap,vgap));
    p_topx.add(cb_launch_scheduled); p_topx.add(sp_launch_scheduled); p_topx.add(new JLabel("day(s) at "));
    p_topx.add(sp_launch_scheduled_hour); p_topx.add(new JLabel(":")); p_topx.add(sp_launch_scheduled_minute);
    p_values.add(p_topx);
    

    JButton bt_help=new JButton("Help");
    JButton bt_ok    =new JButton("Ok",GUITools.yes_icon);
    JButton bt_cancel=new JButton("Cancel",GUITools.no_icon);
    JPanel p_buttons=new JPanel(new FlowLayout(FlowLayout.RIGHT));
    p_buttons.add(bt_help); p_buttons.add(bt_ok); p_buttons.add(bt_cancel);

///assemblage de toutes les sections 
    JPanel p_full=new JPanel(new BorderLayout());
    // The BorderLayout is replaced by a vertical BoxLayout, which ignores the NORTH constraint
    // below. Sections therefore stack in the order they are added.
    p_full.setLayout(new BoxLayout(p_full,BoxLayout.Y_AXIS));
    p_full.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
    JLabel lb_welcome=new JLabel("<html><p width=350>Welcome to Log(psycho)Analyst, the log file analyzer.<br>"
      +"Look at  <a href=http://www.product-site.example/?src=ConfigureHosts>www.product-site.example</a>  for more information.<br><br>"
      +"Please add the hosts to be processed below.<br><br>");
    // An X alignment of 0.5 centres the label within the vertical box.
    lb_welcome.setAlignmentX(0.5f);
    p_full.add(lb_welcome,BorderLayout.NORTH);
    p_full.add(p_hosts);
    p_full.add(p_auto_update); 
    p_full.add(p_values); 
    p_full.add(p_buttons);
    dialog.getContentPane().add(p_full);


    dialog.pack();
    dialog.setLocationRelativeTo(null);
    // Closing the window ends the JVM, like Cancel, and runs neither button handler.
    dialog.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

    bt_ok.setToolTipText("Writes the global configuration file, register the scheduled task, then quit.");
    bt_cancel.setToolTipText("Quit without saving the global configuration file and without registering "
    +"the scheduled task.");

    bt_ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The frame is hidden before the task is registered, and System.exit below then ends the
        // program.
        form_validated=true;
	dialog.setVisible(false);

   
       // SCHEDULED TASKS
// DELETE and, when checked, recreate the scheduled task into the system
          
          ScheduledTask task=new ScheduledTask("Loganalyst (process log files)");
          task.setPlanification(ScheduledTask.PLANIFICATION_DAILY);
          // The command path resolves against the working directory at the moment Ok is pressed.
          task.setCommand(new File("_run.bat").getAbsolutePath());
          task.setInteractive(true);
          // The casts hold because the constructor built both spinners with a SpinnerNumberModel.
          // For example, 14 and 37 start the task daily at 14:37.
          task.setStartTime(((SpinnerNumberModel) sp_launch_scheduled_hour.getModel()).getNumber().intValue(),((SpinnerNumberModel) sp_launch_scheduled_minute.getModel()).getNumber().intValue());
          TaskScheduler scheduler=TaskScheduler.getDefault();
          if (scheduler!=null) {
            // Deleting before creating replaces any task registered by an earlier run instead of
            // adding a second one; with periodic processing unchecked the task is only deleted.
            // Nothing is registered when no scheduler is available.
            scheduler.delete(task);
            if (cb_launch_scheduled.isSelected()) scheduler.create(task);
          }
          
	// Nothing after this call runs, so Ok is the last action of the program.
	System.exit(0);
      }
    });

    bt_cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        form_validated=false;
	dialog.setVisible(false);
	System.exit(0);
      }
    });
    
    // Help has no listener and stays disabled.
    bt_help.setEnabled(false);

    return dialog;
  }

  /**
   * Opens the host in the first selected row in HostConfigurator. When the user accepts, the
   * config file is backed up and then rewritten, exactly as for a new host.
   */
  public void edit_selected_host() {
    int selected_index=jt_hosts.getSelectedRow();
    // getSelectedRow returns -1 when no row is selected.
    if (selected_index<0) return;
    // The table row index is used directly as an index into ConfigParser.configs, so the table
    // rows must stay in the same order as that list.
    current_host=(Host) ConfigParser.configs.elementAt(selected_index);
    HostConfigurator host_conf=new HostConfigurator(dialog,current_host);
    host_conf.setHost(current_host);
    boolean ok=host_conf.ask();
    if (ok) {
      DiskTools.copy(current_host.getConfigFile(),new File(current_host.getConfigFile().getParentFile(),"config."+new Date().getTime()+".xml"),false);

      System.out.println("write to file:"+current_host.getConfigFile());
      JDOMTools.writeToXMLFile(current_host,current_host.getConfigFile());
    }
  }

  /**
   * JFrame.setVisible does not block, so this returns true right after showing the frame, whatever
   * the user later chooses.
   */
  public boolean ask() {
    JFrame f=createConfigDialog();
    f.setVisible(true);
    return true; 
  }

  /**
   * Prints six Constant lines in the order country, program, data, each as a checkbox state and
   * then a day count; exceptions are printed and swallowed.
   */
  public void write(PrintWriter out) {
    try {
      out.println();
      // The Boolean prints as true or false, and the spinner value prints as its number. The
      // defaults give auto_update_country_database="true" and
      // auto_update_country_database_days="28".
      out.println("  <Constant auto_update_country_database=\""+new Boolean(cb_download_ip2country.isSelected())+"\"/>");
      out.println("  <Constant auto_update_country_database_days=\""+sp_download_ip2country.getValue()+"\"/>");
      out.println();
      out.println("  <Constant auto_update_prog_database=\""+new Boolean(cb_download_program.isSelected())+"\"/>");
      out.println("  <Constant auto_update_prog_database_days=\""+sp_download_program.getValue()+"\"/>");
      out.println();
      out.println("  <Constant auto_update_data_database=\""+new Boolean(cb_download_databases.isSelected())+"\"/>");
      out.println("  <Constant auto_update_data_database_days=\""+sp_download_databases.getValue()+"\"/>");
    } catch (Exception e) {e.printStackTrace();}
  }


}
