package ch.galvovel.tools;

import java.awt.BorderLayout;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

/**
 * <tt>RadioButtonPanel</tt> is a <tt>JPanel</tt> which is enabled when
 * the <tt>RadioButton</tt> is selected.
 * 
 *
 */
public class RadioButtonPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private JRadioButton bt = null;
	
	/**
	 * Special <tt>ToggleButtonModel</tt> which enables the member components only
	 * if the radio button is selected, disables them otherwise.
	 */
	public static class ElementsButtonModel extends JToggleButton.ToggleButtonModel {
		private static final long serialVersionUID = 1L;
		private Vector members;
		final RadioButtonPanel panel;
		
		/**
		 * @param panel the <tt>RadioButtonPanel</tt> owning this model
		 */
		public ElementsButtonModel(RadioButtonPanel panel) {
			this.panel = panel;
			members = new Vector();
		}
		
		/**
		 * Adds a <tt>JComponent</tt> to the list of the elements which are enabled/disabled
		 * with the radio button state.
		 */
		public void addMember(JComponent comp) {
			members.add(comp);
		}

		/**
		 * Adds an array of <tt>JComponent</tt> to the panel.
		 */
		public void addMembers(JComponent[] comps) {
			for( int i=0; i<comps.length; i++) {
				addMember(comps[i]);
			}
		}

		/**
		 * Changes the state of the button and enables/disables the <tt>
		 * RadioButtonPanel</tt> associated to this radio button.
		 */
		public void setSelected(boolean b) {
			super.setSelected(b);

			// Si le changement s'est passé, continuer (cela peut ne
			// pas se passer si un ItemListener a consommé l'évènement)
			if( isSelected() != b) return;
			
			// Activer/désactiver les composants
			Enumeration e = members.elements();
			while(e.hasMoreElements()) {
				JComponent comp = (JComponent)e.nextElement();
				comp.setEnabled(b);
			}
		}
	}


	/**
	 * Creates the panel with its radio button.
	 */
	public RadioButtonPanel(String radio_button_name,
		JComponent[] panel_components,
		JComponent sub_panel) {

		// sub_panel is not a member and stays enabled. Only panel_components follow the button
		// state.
		ElementsButtonModel m = new ElementsButtonModel(this);
		m.addMembers(panel_components);
		bt = new JRadioButton(radio_button_name);
		bt.setModel(m);
		// Called after setModel so the members start disabled; selecting the button later enables
		// them.
		m.setSelected(false);
		
		setLayout(new BorderLayout());
		add(bt,BorderLayout.NORTH);
		// Ajout de 7 espaces devant les options
		add(new JLabel("       "),BorderLayout.WEST);
		add(sub_panel,BorderLayout.CENTER);
	}

	/**
	 * Obtain the <tt>JRadioButton</tt> of this object.
	 */
	public JRadioButton getRadioButton() {
		return bt;
	}
}
