/*
 * A modal editor in which the user builds a product referer, either by picking a group node in the
 * default referer database tree or by keeping a list of keywords. One shared instance is kept, and
 * its dialog is built lazily by ask() or setProductReferer(). The tree, keyword list and radio
 * panels outlive each use, so input from an earlier edit stays until clear() or
 * setProductReferer() resets it. The usual order is getInstance, optionally setProductReferer,
 * then ask, then getProductReferer if ask returned true.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.ProductReferer;
import ch.galvovel.logpsychoanalyst.ProductRefererGroup;
import ch.galvovel.logpsychoanalyst.ProductRefererKeywords;
import ch.galvovel.logpsychoanalyst.RefererOrRefererGroup;
import ch.galvovel.logpsychoanalyst.database.RefererDatabaseParser;
import ch.galvovel.tools.GUITools;
import ch.galvovel.tools.RadioButtonPanel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * ProductRefererEditor is a singleton dialog for editing a Product Referer,
 * either as a referer group chosen in a tree or as a list of keywords.
 */
public class ProductRefererEditor implements Configurator {
    /**
     * A flag that indicates if the form has ben validated
     */
    private boolean form_validated = false;

    /**
     * Pairs the tree's scroll pane with its radio button. It is assigned only in
     * getProductRefererPanel, so it stays null until the dialog has been built, and
     * setProductReferer tests that.
     */
    RadioButtonPanel p_group = null;

    /**
     * The keyword counterpart of p_group. Both radio buttons go into one ButtonGroup, so only one
     * referer type can be selected at a time.
     */
    RadioButtonPanel p_kw_ref = null;

    /**
     * The keyword strings, shared by the list view, the add, edit and remove buttons, validateForm
     * and getProductReferer.
     */
    private DefaultListModel lm_keywords = new DefaultListModel();

    private JList jl_keywords = new JList(this.lm_keywords);

    /**
     * The tree is built from the default database's root referer group when the instance is
     * constructed.
     */
    private JTree jt_groups = new JTree(RefererDatabaseParser.getDefaultDatabase().getRootRefererGroup());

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
    static ProductRefererEditor singleton = null;

    /**
     * private constructor this is a singlton
     */
    private ProductRefererEditor(JFrame frame) {
        super();
        // These row counts set the preferred heights of the scroll panes before pack() sizes the
        // dialog: five tree rows and four keyword rows.
        this.jt_groups.setVisibleRowCount(5);
        this.jl_keywords.setVisibleRowCount(4);
        // The dialog is built later, by ask() or setProductReferer(), not here.
        dialog = null;
        this.frame = frame;
    }

    /**
     * returns a reference of a singleton to work with
     */
    public static ProductRefererEditor getInstance(JFrame frame) {
        // Only the first call creates the instance. A frame passed on any later call is ignored,
        // so the dialog keeps the first frame as its parent.
        if (singleton == null) {
            singleton = new ProductRefererEditor(frame);
        }

        return singleton;
    }

    /**
     * Creates a JDialog that will be used to be shown to the user
     */
    public JDialog createDialog() {
        // The dialog is modal, so setVisible(true) in ask() blocks until Ok or Cancel hides it.
        // This local shadows the field, and the callers store the returned dialog.
        final JDialog dialog = new JDialog(this.frame, "Product Referer", true);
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

        // Building this panel also assigns p_group and p_kw_ref, which validateForm,
        // setProductReferer and getProductReferer all need.
        p_full.add(getProductRefererPanel());
        p_full.add(p_buttons);

        dialog.getContentPane().add(p_full);
        dialog.pack();
        // A null component centres the dialog on the screen.
        dialog.setLocationRelativeTo(null);

        bt_ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Ok hides the dialog even when validation fails, and ask() then returns false.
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
     * In group mode the form is valid only if a tree node is selected. In keyword mode it needs at
     * least one keyword, and an empty string counts. For example, group mode with nothing selected
     * gives false, while keyword mode holding ["x"] gives true.
     */
    public boolean validateForm() {
        if (this.p_group.getRadioButton().isSelected()) {
            if (this.jt_groups.getSelectionCount() > 0) {
                return true;
            }
        } else {
            if (this.lm_keywords.size() > 0) {
                return true;
            }
        }
        return false;
    }

    private JPanel getProductRefererPanel() {
        // Panel for the group type of Product Referer
        JPanel p_group_temp = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JScrollPane sp_tree = new JScrollPane(this.jt_groups);
        p_group_temp.add(sp_tree);
        this.p_group = new RadioButtonPanel("Group referer", new JComponent[] { sp_tree, this.jt_groups }, p_group_temp);

        JScrollPane sp_keywords = new JScrollPane(this.jl_keywords);
        JButton bt_add_keyword = new JButton("Add keyword");
        JButton bt_del_keyword = new JButton("Remove keyword");
        JButton bt_edit_keyword = new JButton("Edit keyword");
        JPanel p_buttons = new JPanel();
        p_buttons.setLayout(new BoxLayout(p_buttons, BoxLayout.Y_AXIS));
        p_buttons.add(bt_add_keyword);
        p_buttons.add(bt_del_keyword);
        p_buttons.add(bt_edit_keyword);

        bt_add_keyword.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The input dialog returns null on cancel, so nothing is added. Confirming an
                // empty field adds "".
                String kw = JOptionPane.showInputDialog(frame, "Please enter a new keyword");
                if (kw != null) {
                    lm_keywords.addElement(kw);
                }
            }
        });

        bt_edit_keyword.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // getSelectedIndex gives -1 when nothing is selected, so the button then does
                // nothing.
                int index_to_edit = jl_keywords.getSelectedIndex();
                if (index_to_edit >= 0) {
                    // The input field is filled in with the current keyword. Cancelling returns
                    // null, which leaves the entry as it was.
                    String kw = JOptionPane.showInputDialog(frame, "Please enter a new keyword", (String) jl_keywords
                            .getSelectedValue());
                    if (kw != null) {
                        lm_keywords.setElementAt(kw, index_to_edit);
                    }
                }
            }
        });

        bt_del_keyword.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index_to_remove = jl_keywords.getSelectedIndex();
                if (index_to_remove >= 0) {
                    // Removing an entry shifts the later entries up by one index.
                    lm_keywords.remove(index_to_remove);
                }
            }
        });

        // Panel for the keywords type of Product Referer
        JPanel p_kw_ref_temp = new JPanel(new FlowLayout(FlowLayout.LEFT));
        p_kw_ref_temp.add(sp_keywords);
        p_kw_ref_temp.add(p_buttons);
        this.p_kw_ref = new RadioButtonPanel("Keywords referers", new JComponent[] { bt_del_keyword, bt_edit_keyword,
                bt_add_keyword, this.jl_keywords }, p_kw_ref_temp);

        // The buttongroup
        ButtonGroup btg = new ButtonGroup();
        // Both radio buttons share this group, so selecting one clears the other. Group mode is
        // the default.
        btg.add(this.p_group.getRadioButton());
        btg.add(this.p_kw_ref.getRadioButton());
        this.p_group.getRadioButton().setSelected(true);

        // The radio panel
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createTitledBorder("Type of Product Referer"));
        p.add(this.p_group);
        p.add(this.p_kw_ref);
        return p;
    }

    public void clear() {
        // Empties both inputs but leaves the selected radio button as it is.
        this.jt_groups.clearSelection();
        this.lm_keywords.clear();
    }

    /**
     * Displays a dialog and ask the user to correct all the required
     * informations. This is done using a JDialog created by
     * createDialog().
     */
    public boolean ask() {
        if (this.dialog == null) {
            this.dialog = createDialog();
        }
        // Closing the window is no Ok, whatever an earlier ask() returned.
        this.form_validated = false;
        // This blocks until a button listener hides the dialog. Ok sets form_validated from
        // validateForm(), while Cancel and closing the window leave it false.
        this.dialog.setVisible(true);

        return this.form_validated;
    }

    /**
     * sets a Product Referer to be edited
     */
    public void setProductReferer(ProductReferer product_referer) {
        // A null p_group means the panel has not been built yet. Building it now gives the radio
        // buttons and tree something to select, and storing the dialog lets ask() reuse it.
        if (this.p_group == null) {
            this.dialog = createDialog();
        }
        if (product_referer instanceof ProductRefererGroup) {
            ProductRefererGroup f = (ProductRefererGroup) product_referer;
            this.p_group.getRadioButton().setSelected(true);

            // The group is looked up by its ID, and the path from the root to that node is
            // selected in the tree.
            RefererOrRefererGroup r = RefererDatabaseParser.getDefaultDatabase().getRefererGroupByID(f.getGroupID());
            TreePath path = new TreePath(r.getPath());
            this.jt_groups.setSelectionPath(path);

        } else if (product_referer instanceof ProductRefererKeywords) {
            ProductRefererKeywords f = (ProductRefererKeywords) product_referer;
            this.p_kw_ref.getRadioButton().setSelected(true);

            // The old keywords are cleared first, so the list holds only this referer's keywords,
            // in array order.
            this.lm_keywords.clear();
            String[] keywords = f.getSearchEngineKeywordsArray();
            for (int i = 0; i < keywords.length; i++) {
                this.lm_keywords.addElement(keywords[i]);
            }
        } else {
            // Any other ProductReferer subtype is rejected with this exception.
            throw new RuntimeException(this.getClass().getName()
                    + ".setProductReferer(ProductReferer) is not implemented for objects of class "
                    + product_referer.getClass().getName());
        }
    }

    /**
     * returns the editted Product Referer
     */
    public ProductReferer getProductReferer() {
        // In group mode a new ProductRefererGroup takes the ID of the last node in the selected
        // path, so a tree node must be selected, which validateForm checks.
        if (this.p_group.getRadioButton().isSelected()) {
            ProductRefererGroup prg = new ProductRefererGroup();
            String group_id = ((RefererOrRefererGroup) this.jt_groups.getSelectionPath()
                    .getLastPathComponent()).getID();
            prg.setGroupID(group_id);
            System.out.println("You selecteded: " + group_id);
            return prg;
        }
        if (this.p_kw_ref.getRadioButton().isSelected()) {
            ProductRefererKeywords prk = new ProductRefererKeywords();

            // copy of the keywords from the DefaultListModel
            String[] keywords = new String[this.lm_keywords.getSize()];
            this.lm_keywords.copyInto(keywords);
            prk.setSearchEngineKeywordsArray(keywords);
            return prk;
        }
        // Reached only when neither radio button is selected.
        return null;
    }

}
