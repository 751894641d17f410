/*
 * Builds a modal Swing dialog for HTTP log report options and converts its widgets to and from a
 * ProcessingOptions object. The option widgets are fields created once in the constructor, and
 * each ask() call builds a fresh dialog around those same widgets, so values picked in one dialog
 * carry over into the next. After the modal dialog is hidden, ask() reports whether Ok closed it.
 * getModel and setModel copy most checkbox, spinner and text states as strings or booleans. write
 * prints the settings that getModel leaves out (user-agent, OS and referer recognition, and the
 * top-N counts) as XML Constant lines.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.ProcessingOptions;
import ch.galvovel.tools.GUITools;
import ch.galvovel.tools.RadioButtonPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class HttpReportConfigurator implements Configurator {
	/**
	 * Set by the Ok and Cancel listeners and read by ask() once the modal dialog returns; ask()
	 * resets it first so that closing the window with neither button yields false.
	 */
	private boolean form_validated = false;

	private Host host;

	// Fast acces on some fields
	JCheckBox cb_recognize_useragent = new JCheckBox("Recognize User-Agents", true);

	JCheckBox cb_recognize_os = new JCheckBox("Recognize Operating-System", true);

	JCheckBox cb_recognize_country = new JCheckBox("Recognize Country", true);

	JCheckBox cb_recognize_referer = new JCheckBox("Recognize Referer", true);

	JCheckBox cb_recognize_mime_type = new JCheckBox("Recognize Mime-Type", true);

	JCheckBox cb_detect_worms = new JCheckBox("Detect worms", true);

	JCheckBox cb_detect_robot_traps = new JCheckBox("Detect robot traps", true);

	JCheckBox cb_track_country_by_date = new JCheckBox("IP-to-country tracking by date", true);

	/**
	 * Reverse DNS, SORBS and AHBL start unticked; the privacy notes built in createDialog say
	 * these options send DNS queries.
	 */
	JCheckBox cb_do_reverse_dns = new JCheckBox("Do reverse DNS", false);

	JCheckBox cb_do_sorbs = new JCheckBox("Do SORBS detection", false);

	JCheckBox cb_do_ahbl = new JCheckBox("Do AHBL detection", false);

	/**
	 * Starts at 30 minutes and ranges from 0 to 60*24*365 = 525600 minutes, one 365-day year, in
	 * steps of 1.
	 */
	JSpinner sp_visit_timeout_minutes = new JSpinner(new SpinnerNumberModel(30, 0, 60*24*365, 1));

	/**
	 * createDialog places this field on no panel, so its text changes only through setModel, and
	 * getModel copies it exactly as it stands.
	 */
	JTextField tf_max_visit_duration = new JTextField("30", 5);

	JSpinner sp_top_ua;

	JSpinner sp_top_hosts;

	JSpinner sp_top_countries;

	JSpinner sp_top_os;

	JSpinner sp_top_pages;

	JSpinner sp_top_referes;

	JSpinner sp_top_bad_links;

	JSpinner sp_top_bad_referer_links;

	JCheckBox cb_generate_visit_map;

	JCheckBox cb_generate_detailed_ua;

	JCheckBox cb_generate_detailed_unknown_ua;

	/**
	 * Owner of every dialog built by createDialog; the dialogs are centred on the screen rather
	 * than on this frame.
	 */
	JFrame frame = null;

	/**
	 * The components must exist before createDialog, setModel, getModel or write is called, so the
	 * constructor builds them at once.
	 */
	public HttpReportConfigurator(JFrame frame) {
		this.frame = frame;
		initializeValues();
	}

	private void initializeValues() {
		// These three boxes start ticked and the user cannot untick them, so write records true
		// for them unless code changes them.
		cb_recognize_useragent.setEnabled(false);
		cb_recognize_os.setEnabled(false);
		cb_recognize_referer.setEnabled(false);

		// Every top-N spinner starts at 10 and is limited to 0..100 in steps of 1; all of them are
		// disabled below, so write outputs their defaults.
		sp_top_ua = new JSpinner(new SpinnerNumberModel(10, 0, 100, 1));
		sp_top_hosts = new JSpinner(new SpinnerNumberModel(10, 0, 100, 1));
		sp_top_countries = new JSpinner(new SpinnerNumberModel(10, 0, 100, 1));
		sp_top_os = new JSpinner(new SpinnerNumberModel(10, 0, 100, 1));
		sp_top_pages = new JSpinner(new SpinnerNumberModel(10, 0, 100, 1));
		sp_top_referes = new JSpinner(new SpinnerNumberModel(10, 0, 100, 1));
		sp_top_bad_links = new JSpinner(new SpinnerNumberModel(10, 0, 100, 1));
		sp_top_bad_referer_links = new JSpinner(new SpinnerNumberModel(10, 0, 100, 1));
		sp_top_ua.setEnabled(false);
		sp_top_hosts.setEnabled(false);
		sp_top_countries.setEnabled(false);
		sp_top_os.setEnabled(false);
		sp_top_pages.setEnabled(false);
		sp_top_referes.setEnabled(false);
		sp_top_bad_links.setEnabled(false);
		sp_top_bad_referer_links.setEnabled(false);

		// The visit map and unknown user-agent boxes start ticked; the one-argument constructor
		// used for the detailed user-agent box leaves it unticked.
		cb_generate_visit_map = new JCheckBox("Generate visit map", true);
		cb_generate_detailed_ua = new JCheckBox("Generate detailed user-agent graphs");
		cb_generate_detailed_unknown_ua = new JCheckBox("Generate detailed unknown user-agent graphs", true);
	}

	/***************************************************************************
	 * Ignored: the configuration dialog does not need the domain name.
	 * 
	 * @param domain_name
	 */
	public void setDomainName(String domain_name) {
	}

	public void setHost(Host h) {
		host = h;
	}

	/**
	 * Builds a new dialog on every call and places the shared field components into it. A Swing
	 * component has only one parent, so building a second dialog moves those components out of the
	 * first.
	 */
	public JDialog createDialog() {
		// Modal, so setVisible(true) in ask() blocks until one of the listeners below, or the
		// window's close button, hides the dialog.
		final JDialog dialog = new JDialog(frame, "Report configuration", true);

		JPanel p_full = new JPanel();
		p_full.setLayout(new BoxLayout(p_full, BoxLayout.Y_AXIS));
		p_full.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel p_horiz;

		// Log file processing
		int hgap = 1, vgap = hgap;
		// horizontal gap
		// vertical gap

		JPanel p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		// Each option goes in its own left-aligned FlowLayout row with 1-pixel gaps, so the
		// vertical BoxLayout stacks the options flush left.
		JPanel p_log_traitement = new JPanel();
		p_log_traitement.setLayout(new BoxLayout(p_log_traitement, BoxLayout.Y_AXIS));
		p_log_traitement.setBorder(BorderFactory.createTitledBorder("Log file processing"));
		p_temp.add(cb_recognize_useragent);
		p_log_traitement.add(p_temp);
		// p_temp is replaced by a new row before each option; adding the same panel again would
		// only move it, and the earlier options would end up in the last row.
		p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_temp.add(cb_recognize_os);
		p_log_traitement.add(p_temp);
		p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_temp.add(cb_recognize_country);
		p_log_traitement.add(p_temp);
		p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_temp.add(cb_track_country_by_date);
		p_temp.add(new JLabel(GUITools.timing_icon));
		p_log_traitement.add(p_temp);
		p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_temp.add(cb_recognize_referer);
		p_log_traitement.add(p_temp);
		p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_temp.add(cb_recognize_mime_type);
		p_log_traitement.add(p_temp);
		p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_temp.add(cb_detect_worms);
		p_log_traitement.add(p_temp);
		p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_temp.add(cb_detect_robot_traps);
		p_log_traitement.add(p_temp);
		p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_temp.add(cb_do_reverse_dns);
		p_temp.add(new JLabel(GUITools.internet_icon));
		p_temp.add(new JLabel(GUITools.timing_icon));
		p_temp
				.add(GUITools
						.createPrivacyButton("Reverse DNS queries are made to your machine default DNS server in order to get the host name from the IP address."
								+ "<br><br>No other DNS server is used and no other kind of requests are made. No information is sent to the internet (of course, except the DNS queries to you default DNS server)."));
		p_log_traitement.add(p_temp);
		p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_temp.add(cb_do_sorbs);
		p_temp.add(cb_do_ahbl);
		p_temp.add(new JLabel(GUITools.internet_icon));
		p_temp.add(new JLabel(GUITools.timing_icon));
		p_temp
				.add(GUITools
						.createPrivacyButton("SORBS and AHBL detection uses DNS queries made using your machine default DNS server in order to categorize a visitor."
								+ "<br><br>No other DNS server is used and no other information than your IP address is transmitted. No information is sent to the internet (of course, except the DNS queries to you default DNS server)."));
		p_log_traitement.add(p_temp);

		// Visit parameters
		JPanel p_visit = new JPanel();
		// Holds only the visit timeout spinner; the maximum visit duration field is not shown
		// here.
		p_visit.setLayout(new BoxLayout(p_visit, BoxLayout.Y_AXIS));
		p_visit.setBorder(BorderFactory.createTitledBorder("Visit parameters"));
		// This row uses 3-pixel gaps instead of the 1-pixel hgap/vgap used by the other rows.
		p_temp = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
		p_temp.add(new JLabel("Visit timeout [min]"));
		p_temp.add(sp_visit_timeout_minutes);
		p_visit.add(p_temp);

		// Top displayed information
		JPanel p_values = new JPanel();
		p_values.setLayout(new BoxLayout(p_values, BoxLayout.Y_AXIS));
		p_values.setBorder(BorderFactory.createTitledBorder("Top displayed information"));
		// Each top-N row shows the spinner followed by its label, for example "10 user-agents".
		JPanel p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(sp_top_ua);
		p_topx.add(new JLabel("user-agents"));
		p_values.add(p_topx);
		p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(sp_top_os);
		p_topx.add(new JLabel("operating-systems"));
		p_values.add(p_topx);
		p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(sp_top_countries);
		p_topx.add(new JLabel("countries"));
		p_values.add(p_topx);
		p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(sp_top_referes);
		p_topx.add(new JLabel("referers"));
		p_values.add(p_topx);
		p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(sp_top_hosts);
		p_topx.add(new JLabel("hosts"));
		p_values.add(p_topx);
		p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(sp_top_pages);
		p_topx.add(new JLabel("pages"));
		p_values.add(p_topx);
		p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(sp_top_bad_links);
		p_topx.add(new JLabel("bad links"));
		p_values.add(p_topx);
		p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(sp_top_bad_referer_links);
		p_topx.add(new JLabel("bad referer links"));
		p_values.add(p_topx);

		// Graphic reports
		JPanel p_graphics = new JPanel();
		p_graphics.setLayout(new BoxLayout(p_graphics, BoxLayout.Y_AXIS));
		p_graphics.setBorder(BorderFactory.createTitledBorder("Graphic reports"));
		p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(cb_generate_visit_map);
		p_graphics.add(p_topx);
		p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(cb_generate_detailed_ua);
		p_topx.add(new JLabel(GUITools.timing_icon));
		p_graphics.add(p_topx);
		p_topx = new JPanel(new FlowLayout(FlowLayout.LEFT, hgap, vgap));
		p_topx.add(cb_generate_detailed_unknown_ua);
		p_topx.add(new JLabel(GUITools.timing_icon));
		p_graphics.add(p_topx);

		// Puts the log processing column and the top-N column side by side; the other sections are
		// stacked below them at full width.
		p_horiz = new JPanel();
		p_horiz.setLayout(new BoxLayout(p_horiz, BoxLayout.X_AXIS));
		p_horiz.add(p_log_traitement);
		p_horiz.add(p_values);

		JButton bt_help = new JButton("Help");
		JButton bt_ok = new JButton("Ok", GUITools.yes_icon);
		JButton bt_cancel = new JButton("Cancel", GUITools.no_icon);

		JPanel p_buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		p_buttons.add(bt_help);
		p_buttons.add(bt_ok);
		p_buttons.add(bt_cancel);

		// Top-to-bottom order of the dialog: report period, the side-by-side pair, visit
		// parameters, graphic reports, then the buttons.
		p_full.add(getReportPeriodPanel());
		p_full.add(p_horiz);
		p_full.add(p_visit);
		p_full.add(p_graphics);
		p_full.add(p_buttons);

		dialog.getContentPane().add(p_full);

		// pack() fixes the dialog's size first so that setLocationRelativeTo(null) can centre it
		// on the screen.
		dialog.pack();
		dialog.setLocationRelativeTo(null);

		// Setting the flag before hiding the dialog matters, because hiding it releases the
		// blocked setVisible call in ask(), which then reads form_validated.
		bt_ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				form_validated = true;
				dialog.setVisible(false);
			}
		});
		bt_cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				form_validated = false;
				dialog.setVisible(false);
			}
		});
		// The Help button is shown but has no listener and cannot be clicked.
		bt_help.setEnabled(false);
		return dialog;
	}

	/**
	 * Builds three mutually exclusive period choices from local components only, so nothing here
	 * keeps a reference to them, and getModel and write never read the chosen period or the dates.
	 */
	private JPanel getReportPeriodPanel() {
		JRadioButton rb_all_data = new JRadioButton("All available data");
		JPanel p_all_data = new JPanel(new BorderLayout());
		p_all_data.add(rb_all_data, BorderLayout.NORTH);
		
		JPanel p_sub_last_n_month = new JPanel();
		p_sub_last_n_month.setLayout(new BoxLayout(p_sub_last_n_month, BoxLayout.Y_AXIS));
		JRadioButton rb_up_to_last_data = new JRadioButton("Up to the last available data");
		p_sub_last_n_month.add(rb_up_to_last_data);
		
		// A group holding one radio button: once selected, clicking it again cannot unselect it.
		ButtonGroup btg2 = new ButtonGroup();
		btg2.add( rb_up_to_last_data );
		rb_up_to_last_data.setSelected(true);
		final RadioButtonPanel p_last_n_month = new RadioButtonPanel("Last 12 month", new JComponent[] { rb_up_to_last_data }, p_sub_last_n_month);
		
		JLabel lb_from, lb_to;
		lb_from = new JLabel( "From (yyyymmdd):" );
		lb_to = new JLabel( "To (yyyymmdd):" );
		JPanel p_from, p_to;
		p_from = new JPanel( new FlowLayout(FlowLayout.LEFT));
		p_to = new JPanel(  new FlowLayout(FlowLayout.LEFT));
		JTextField tf_from, tf_to;

		// Ten columns is enough room for the eight digits of a yyyymmdd date.
		tf_from = new JTextField(10);
		tf_to = new JTextField(10);
		p_from.add( lb_from);
		p_from.add( tf_from );
		p_to.add( lb_to );
		p_to.add( tf_to );
		
		JPanel p_sub_specific_period = new JPanel();
		p_sub_specific_period.setLayout(new BoxLayout(p_sub_specific_period, BoxLayout.Y_AXIS));
		p_sub_specific_period.add( p_from);
		p_sub_specific_period.add( p_to );
		
		final RadioButtonPanel p_specific_period = new RadioButtonPanel("Specific period", new JComponent[] { lb_from, lb_to, tf_from, tf_to }, p_sub_specific_period);

		// Groups the top-level choices, so selecting one clears the others; the radio buttons of
		// the two RadioButtonPanels are fetched with getRadioButton.
		ButtonGroup btg = new ButtonGroup();
		btg.add(rb_all_data);
		btg.add(p_last_n_month.getRadioButton());
		btg.add(p_specific_period.getRadioButton());
		// "All available data" is the default period.
		rb_all_data.setSelected(true);
		
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setBorder(BorderFactory.createTitledBorder("Report period (under development)"));
		p.add(p_all_data);
		p.add(p_last_n_month);
		p.add(p_specific_period);
		return p;
	}

	/**
	 * Blocks until Ok, Cancel or the window's close button hides the modal dialog. Returns true
	 * only if Ok closed it.
	 */
	public boolean ask() {
		// Reset before showing, because closing the window runs neither button listener and would
		// otherwise return the result of the previous call.
		form_validated = false;
		JDialog d = createDialog();
		// Blocks here because the dialog is modal, and returns once it is hidden.
		d.setVisible(true);
		return form_validated;
	}

	/***************************************************************************
	 * @see ch.galvovel.logpsychoanalyst.conf.Configurator#getModel()
	 */
	public ProcessingOptions getModel() {
		// Each checkbox becomes "true" or "false" through Boolean.toString, and the spinner value
		// is converted with toString, so a timeout of 45 is stored as "45". The three recognition
		// boxes and the top-N spinners are not copied here; only write outputs them.
		ProcessingOptions p = new ProcessingOptions();
		p.setIPtoCountry(Boolean.toString(cb_recognize_country.isSelected()));
		p.setRecognizeMimeType(Boolean.toString(cb_recognize_mime_type.isSelected()));
		p.setDetectWorms(Boolean.toString(cb_detect_worms.isSelected()));
		p.setDetectRobotTrap(Boolean.toString(cb_detect_robot_traps.isSelected()));
		p.setTemporalIPtoCountry(Boolean.toString(cb_track_country_by_date.isSelected()));
		p.setReverseDNS(Boolean.toString(cb_do_reverse_dns.isSelected()));
		p.setSorbs(Boolean.toString(cb_do_sorbs.isSelected()));
		p.setAhbl(Boolean.toString(cb_do_ahbl.isSelected()));
		p.setVisitTimeout(sp_visit_timeout_minutes.getValue().toString());
		p.setMaxVisitDuration(tf_max_visit_duration.getText());
		p.setGenerateVisitMap(Boolean.toString(cb_generate_visit_map.isSelected()));
		p.setGenerateDetailedUseragentReports(Boolean.toString(cb_generate_detailed_ua.isSelected()));
		p.setGenerateDetailedUnknownUseragentsReports(Boolean.toString(cb_generate_detailed_unknown_ua.isSelected()));
		return p;
	}

	/***************************************************************************
	 * @see ch.galvovel.logpsychoanalyst.conf.Configurator#setModel(ch.galvovel.logpsychoanalyst.ProcessingOptions)
	 */
	public void setModel(ProcessingOptions p) {
		// The reverse of getModel for the same set of fields; the widgets that only write outputs
		// are left as they are.
		cb_recognize_country.setSelected(p.getIPtoCountryAsBoolean());
		cb_recognize_mime_type.setSelected(p.getRecognizeMimeTypeAsBoolean());
		cb_detect_worms.setSelected(p.getDetectWormsAsBoolean());
		cb_detect_robot_traps.setSelected(p.getDetectRobotTrapAsBoolean());
		cb_track_country_by_date.setSelected(p.getTemporalIPtoCountryAsBoolean());
		cb_do_reverse_dns.setSelected(p.getReverseDNSAsBoolean());
		cb_do_sorbs.setSelected(p.getSorbsAsBoolean());
		cb_do_ahbl.setSelected(p.getAhblAsBoolean());
		// JSpinner.setValue takes an Object, so the int timeout is boxed first; a stored value of
		// 45 makes the spinner show 45.
		sp_visit_timeout_minutes.setValue(new Integer(p.getVisitTimeoutAsInt()));
		tf_max_visit_duration.setText(p.getMaxVisitDuration());
		cb_generate_visit_map.setSelected(p.getGenerateVisitMapAsBoolean());
		cb_generate_detailed_ua.setSelected(p.getGenerateDetailedUseragentReportsAsBoolean());
		cb_generate_detailed_unknown_ua.setSelected(p.getGenerateDetailedUnknownUseragentsReportsAsBoolean());
	}

	/***************************************************************************
	 * Writes the data as XML to a stream.
	 * 
	 * @param out
	 *            The stream to write to
	 */
	public void write(PrintWriter out) {
		// Writes only a fragment of Constant lines, with no enclosing root element, into a stream
		// the caller supplies; with the defaults one line reads: <Constant top_ua="10"/>.
		try {
			out.println();
			out.println("<!-- Log file processing -->");
			// String concatenation prints the Boolean as true or false, giving for example
			// recognize_os="true".
			out.println("  <Constant recognize_useragent=\""+new Boolean(cb_recognize_useragent.isSelected())+"\"/>");
			out.println("  <Constant recognize_os=\""+new Boolean(cb_recognize_os.isSelected())+"\"/>");
			out.println("  <Constant recognize_referer=\""+new Boolean(cb_recognize_referer.isSelected())+"\"/>");
			out.println();
			out.println("<!-- Top displayed information -->");
			// The spinner's Integer value is printed through its toString, so the default prints
			// as 10.
			out.println("  <Constant top_ua=\""+sp_top_ua.getValue()+"\"/>");
			out.println("  <Constant top_hosts=\""+sp_top_hosts.getValue()+"\"/>");
			out.println("  <Constant top_countries=\""+sp_top_countries.getValue()+"\"/>");
			out.println("  <Constant top_os=\""+sp_top_os.getValue()+"\"/>");
			out.println("  <Constant top_pages=\""+sp_top_pages.getValue()+"\"/>");
			out.println("  <Constant top_referes=\""+sp_top_referes.getValue()+"\"/>");
			out.println("  <Constant top_bad_links=\""+sp_top_bad_links.getValue()+"\"/>");
			out.println("  <Constant top_bad_referer_links=\""+sp_top_bad_referer_links.getValue()+"\"/>");
		} catch (Exception e) {
			// Any exception is printed and the rest of the lines are skipped, so the stream may
			// hold only part of the fragment.
			e.printStackTrace();
		}
	}
}
