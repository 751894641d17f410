/*
 * Builds a Swing settings panel for a PhpBB detector and converts between its components and a
 * Vector of name/value Property objects. getPanel stacks three titled sections and wires two
 * buttons: one tries a forum login through PhpBbUtils using the values currently typed, the other
 * registers a new spam target through IpSpamReportingLpa and copies the returned id and password
 * into the spam report fields. getProperties and setProperties mirror each other, except that the
 * two timeouts are shown in days but stored as milliseconds.
 */
package ch.galvovel.logpsychoanalyst.plugins.visit;

import ch.galvovel.logpsychoanalyst.Property;
import ch.galvovel.logpsychoanalyst.plugins.PluginConfigurator;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * Configuration panel for the PhpBB LPA detector
 */
public class PhpBbLpaDectorConfigurator implements PluginConfigurator {
   JTextField tf_forumUrl = new JTextField();
   JTextField tf_adminUsername = new JTextField();
   JPasswordField tf_adminPassword = new JPasswordField();
   JTextField tf_spamReportId = new JTextField();
   JPasswordField tf_spamReportPassword = new JPasswordField();
   JButton bt_create_new_spam_target = new JButton("Create a new spam target...");
   JTextField tf_ipWhiteList = new JTextField();
   /**
    * Both spinners start at 2 days and accept whole days from 0 to 180 in steps of 1.
    */
   SpinnerNumberModel spm_userTimeout = new SpinnerNumberModel(2,0,180,1);
   SpinnerNumberModel spm_postTimeout = new SpinnerNumberModel(2,0,180,1);
   JSpinner sp_userTimeout = new JSpinner(spm_userTimeout);
   JSpinner sp_postTimeout = new JSpinner(spm_postTimeout);

   /**
    * Applies changes to the displayed panel and return it
    */
   public JPanel getPanel(final JFrame parent_frame) {
       JButton bt_verify = new JButton("Verify data");
       bt_verify.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            // Passes the current, unsaved field values rather than stored settings, so the test
            // reflects what is typed now; a null sid after init is read as a failed login.
            PhpBbUtils.init(getProperties(), null);
            if (PhpBbUtils.sid == null) {
               JOptionPane.showMessageDialog(null, "Could not connect to PhpBB using data:"+
                 "\n  forumUrl="+tf_forumUrl.getText()+
                 "\n  adminUsername="+tf_adminUsername.getText()+
                 "\n  adminPassword="+String.valueOf(tf_adminPassword.getPassword()));
            } else {
               JOptionPane.showMessageDialog(null, "PhpBB login ok");
            }
         }
       });

   	 // GridLayout fills row by row, so each label lands left of its component, and the blank label
   	 // pushes the verify button into the right column.
   	 JPanel p1 = new JPanel(new GridLayout(4,2));
   	 p1.setBorder(new TitledBorder("PhpBB"));
   	 p1.add(new JLabel("Forum URL"));
   	 p1.add(tf_forumUrl);
   	 p1.add(new JLabel("PhpBB forum admin username"));
   	 p1.add(tf_adminUsername);
   	 p1.add(new JLabel("PhpBB forum admin password"));
   	 p1.add(tf_adminPassword);
   	 p1.add(new JLabel(" "));
   	 p1.add(bt_verify);

      JPanel p2 = new JPanel(new GridLayout(3,2));
   	 p2.setBorder(new TitledBorder("Spam reporting"));
   	 p2.add(new JLabel(" "));
   	 p2.add(bt_create_new_spam_target);
   	 p2.add(new JLabel("Spam report id"));
   	 p2.add(tf_spamReportId);
   	 p2.add(new JLabel("Spam report password"));
   	 p2.add(tf_spamReportPassword);
   	 bt_create_new_spam_target.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
           String turl = JOptionPane.showInputDialog("Please enter the target URL (e.g. http://www.my-domain-name.com/forum )");
           if (turl == null) {
              return;
           }
           String tpwd1 = null;
           String tpwd2 = null;
           // Repeats until both entries match; cancelling the first prompt yields null, ends the
           // loop and aborts below, while cancelling only the second makes equals(null) false and
           // asks again.
           do {
              tpwd1 = JOptionPane.showInputDialog("Please enter the target password (e.g. mypassword ); will be asked two times");
              tpwd2 = JOptionPane.showInputDialog("Please enter the target password again (to avoid typo errors)");
           } while(tpwd1!=null && !tpwd1.equals(tpwd2));
           if (tpwd1 == null) return;
           String temail = JOptionPane.showInputDialog("Please enter the target administrator email (e.g. me@my-domain-name.com )");
           if (temail == null) return;

    	   // createTarget returns either the numeric target id or the whole server reply or
    	   // exception text, so a length above 20 is taken as the error signal; for example "1234"
    	   // fills the id field, while a multi-line HTML reply is shown as an error.
    	   String tid = IpSpamReportingLpa.createTarget(turl, tpwd1, temail);
           if (tid != null) {
              if (tid.length() > 20) {
                 JOptionPane.showMessageDialog(parent_frame, "Error while creating a new spam IP target. Message is:\n\n"+tid, "New spam IP target creation failed", JOptionPane.ERROR_MESSAGE);
              } else {
                 tf_spamReportId.setText(tid);
                 tf_spamReportPassword.setText(tpwd1);
    	      }
           }
    	 }
   	   });

   	   JPanel p3 = new JPanel(new GridLayout(3,2));
   	   p3.setBorder(new TitledBorder("Misc"));
   	   p3.add(new JLabel("IP white list (separated by ',')"));
   	   p3.add(tf_ipWhiteList);
   	   p3.add(new JLabel("User profile timeout [days]"));
   	   p3.add(sp_userTimeout);
   	   p3.add(new JLabel("Post data timeout [days]"));
   	   p3.add(sp_postTimeout);

   	   JPanel p = new JPanel();
   	   p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
   	   p.add(p1);
   	   p.add(p2);
   	   p.add(p3);
   	   return p;
   }

   /**
    * Return the properties based on current states of components
    */
   public Vector getProperties() {
      Vector v = new Vector();
      v.add(new Property("forumUrl", tf_forumUrl.getText()));
      v.add(new Property("adminUsername", tf_adminUsername.getText()));
      v.add(new Property("adminPassword", String.valueOf(tf_adminPassword.getPassword())));
      v.add(new Property("spamReportId", tf_spamReportId.getText()));
      v.add(new Property("spamReportPassword", String.valueOf(tf_spamReportPassword.getPassword())));
      v.add(new Property("ipWhiteList", tf_ipWhiteList.getText()));
      // Converts days to milliseconds as days*24*60*60*1000 computed in long, so 2 days gives
      // 172800000 and 180 days gives 15552000000, beyond the int range.
      v.add(new Property("userTimeout", String.valueOf(spm_userTimeout.getNumber().longValue()*24l*60*60*1000l)));
      v.add(new Property("postTimeout", String.valueOf(spm_postTimeout.getNumber().longValue()*24l*60*60*1000l)));
      return v;
   }


   /**
    * Updates the user interface using new properties
    * @param properties MUST be a non null Vector object
    */
   public void setProperties(Vector properties) {
       // Update display with new properties
       HashMap m = new HashMap();
       // Collects properties into a map by name; if a name appears twice, the later value wins.
       Enumeration e = properties.elements();
       while (e.hasMoreElements()) {
          Property p = (Property)e.nextElement();
          m.put(p.getName(), p.getValue());
       }
   	   tf_forumUrl.setText((String)m.get("forumUrl"));
   	   tf_adminUsername.setText((String)m.get("adminUsername"));
   	   tf_adminPassword.setText((String)m.get("adminPassword"));
   	   tf_spamReportId.setText((String)m.get("spamReportId"));
   	   tf_spamReportPassword.setText((String)m.get("spamReportPassword"));
   	   tf_ipWhiteList.setText((String)m.get("ipWhiteList"));
   	   // catch possible exception due to null values
   	   try { spm_userTimeout.setValue(new Integer((int)(Long.parseLong((String)m.get("userTimeout"))/24l/60/60/1000))); } catch (Exception e2) { }
   	   try { spm_postTimeout.setValue(new Integer((int)(Long.parseLong((String)m.get("postTimeout"))/24l/60/60/1000))); } catch (Exception e2) { }
   }
}
