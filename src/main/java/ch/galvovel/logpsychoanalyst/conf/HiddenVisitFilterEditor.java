package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.HiddenVisitFilter;
import ch.galvovel.logpsychoanalyst.IPRangeHiddenVisitFilter;
import ch.galvovel.logpsychoanalyst.SecretURLHiddenVisitFilter;
import ch.galvovel.tools.GUITools;
import ch.galvovel.tools.RadioButtonPanel;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * HiddenVisitFilterEditor is a singleton dialog for editing a hidden visit filter, either a
 * secret URL or an IP address range.
 */
public class HiddenVisitFilterEditor implements Configurator {
    /**
     * A flag that indicates if the form has been validated
     */
    private boolean form_validated = false;

    RadioButtonPanel p_secret_url = null;

    RadioButtonPanel p_ip_range = null;

    private JTextField tf_url = new JTextField(30);

    private JTextField tf_name = new JTextField(20);

    private JTextField tf_ip_start = new JTextField(15);

    private JTextField tf_ip_stop = new JTextField(15);

    /**
     * A JDialog used for ask()ing the user
     */
    JDialog dialog;

    /**
     * The parent of the JDialog
     */
    JFrame frame;

    /**
     * for implementing singleton
     */
    static HiddenVisitFilterEditor singleton = null;

    /**
     * private constructor this is a singleton
     */
    private HiddenVisitFilterEditor(JFrame frame) {
        super();
        dialog = null;
        this.frame = frame;
    }

    /**
     * returns a reference of a singleton to work with. Only the first caller's frame is kept.
     */
    public static HiddenVisitFilterEditor getInstance(JFrame frame) {
        if (singleton == null) {
            singleton = new HiddenVisitFilterEditor(frame);
        }

        return singleton;
    }

    /**
     * Creates a JDialog that will be used to be shown to the user
     */
    public JDialog createDialog() {
        final JDialog dialog = new JDialog(this.frame, "Hidden visit filter", true);
        final JPanel p_full = new JPanel();
        p_full.setLayout(new BoxLayout(p_full, BoxLayout.Y_AXIS));
        p_full.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // Panel for buttons
        JButton bt_help = new JButton("Help");
        JButton bt_ok = new JButton("Ok", GUITools.yes_icon);
        JButton bt_cancel = new JButton("Cancel", GUITools.no_icon);

        JPanel p_buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        p_buttons.add(bt_help);
        p_buttons.add(bt_ok);
        p_buttons.add(bt_cancel);

        p_full.add(getHiddenVisitFilterPanel());
        p_full.add(p_buttons);

        dialog.getContentPane().add(p_full);
        dialog.pack();
        dialog.setLocationRelativeTo(null);

        bt_ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // As in ProductRefererEditor, Ok always closes the dialog, and an incomplete
                // form reads as not validated.
                form_validated = validateForm();
                dialog.setVisible(false);
            }
        });

        bt_cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                form_validated = false;
                dialog.setVisible(false);
            }
        });

        bt_help.setEnabled(false);

        return dialog;
    }

    /**
     * Secret URL mode needs a URL. IP range mode needs a start and a stop address.
     */
    public boolean validateForm() {
        if (this.p_secret_url.getRadioButton().isSelected()) {
            return this.tf_url.getText().length() > 0;
        }
        return this.tf_ip_start.getText().length() > 0 && this.tf_ip_stop.getText().length() > 0;
    }

    private JPanel getHiddenVisitFilterPanel() {
        // Panel for the secret URL type of filter
        JPanel p_secret_url_temp = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p_secret_url_temp.add(new JLabel("Secret URL (e.g. /hide_me.html)"));
        p_secret_url_temp.add(this.tf_url);
        this.p_secret_url = new RadioButtonPanel("Secret URL", new JComponent[] { this.tf_url }, p_secret_url_temp);

        // Panel for the IP range type of filter
        JPanel p_lb = new JPanel(new GridLayout(0, 1, 5, 5));
        p_lb.add(new JLabel("Name"));
        p_lb.add(new JLabel("First IP address"));
        p_lb.add(new JLabel("Last IP address"));
        JPanel p_tf = new JPanel(new GridLayout(0, 1, 5, 5));
        p_tf.add(this.tf_name);
        p_tf.add(this.tf_ip_start);
        p_tf.add(this.tf_ip_stop);
        JPanel p_ip_range_temp = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p_ip_range_temp.add(p_lb);
        p_ip_range_temp.add(p_tf);
        this.p_ip_range = new RadioButtonPanel("IP address range", new JComponent[] { this.tf_name, this.tf_ip_start,
                this.tf_ip_stop }, p_ip_range_temp);

        // The buttongroup keeps the two radio buttons mutually exclusive. Secret URL is the default.
        ButtonGroup btg = new ButtonGroup();
        btg.add(this.p_secret_url.getRadioButton());
        btg.add(this.p_ip_range.getRadioButton());
        this.p_secret_url.getRadioButton().setSelected(true);

        // The radio panel
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createTitledBorder("Type of hidden visit filter"));
        p.add(this.p_secret_url);
        p.add(this.p_ip_range);
        return p;
    }

    /**
     * Displays a dialog and ask the user to correct all the required
     * informations. This is done using a JDialog created by
     * createDialog().
     */
    public boolean ask() {
        // The dialog is built once and then reused. setHiddenVisitFilter() may already have built it.
        if (this.dialog == null) {
            this.dialog = createDialog();
        }
        // Closing the window is no Ok, whatever an earlier ask() returned.
        this.form_validated = false;
        this.dialog.setVisible(true);

        return this.form_validated;
    }

    /**
     * sets a hidden visit filter to be edited
     */
    public void setHiddenVisitFilter(HiddenVisitFilter filter) {
        // Builds the dialog early so p_secret_url and p_ip_range exist before they are used below.
        if (this.p_secret_url == null) {
            this.dialog = createDialog();
        }
        if (filter instanceof SecretURLHiddenVisitFilter) {
            this.p_secret_url.getRadioButton().setSelected(true);
            this.tf_url.setText(((SecretURLHiddenVisitFilter) filter).getURL());
        } else if (filter instanceof IPRangeHiddenVisitFilter) {
            IPRangeHiddenVisitFilter f = (IPRangeHiddenVisitFilter) filter;
            this.p_ip_range.getRadioButton().setSelected(true);
            this.tf_name.setText(f.getName());
            this.tf_ip_start.setText(f.getIPStart());
            this.tf_ip_stop.setText(f.getIPStop());
        } else {
            throw new RuntimeException(this.getClass().getName()
                    + ".setHiddenVisitFilter(HiddenVisitFilter) is not implemented for objects of class "
                    + filter.getClass().getName());
        }
    }

    /**
     * returns a new filter built from the form
     */
    public HiddenVisitFilter getHiddenVisitFilter() {
        if (this.p_secret_url.getRadioButton().isSelected()) {
            SecretURLHiddenVisitFilter f = new SecretURLHiddenVisitFilter();
            f.setURL(this.tf_url.getText());
            return f;
        }
        IPRangeHiddenVisitFilter f = new IPRangeHiddenVisitFilter();
        f.setName(this.tf_name.getText());
        f.setIPStart(this.tf_ip_start.getText());
        f.setIPStop(this.tf_ip_stop.getText());
        return f;
    }

}
