package ch.galvovel.logpsychoanalyst.conf;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;

/**
 * Table cell editor for Color values. One click starts editing and shows a borderless button in
 * the cell's colour; pressing it opens a colour chooser, and closing the chooser ends the edit.
 */
public class ColorEditor extends DefaultCellEditor{

	private static final long serialVersionUID = -1866283785484773512L;
	Color current_color = null;

	public ColorEditor(JButton b) {
		// The check box only satisfies the superclass constructor; the button replaces it as the
		// editor component.
		super(new JCheckBox());
		editorComponent = b;
		setClickCountToStart(1);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireEditingStopped();
			}
		});
	}

	protected void fireEditingStopped() {
		super.fireEditingStopped();
	}

	public Object getCellEditorValue() {
		return current_color;
	}

	public Component getTableCellEditorComponent(JTable table,
			Object value,boolean isSelected, int row, int column) {
		((JButton) editorComponent).setBackground((Color) value);
		// This value is the edit result, and the chooser's OK listener replaces it.
		current_color = (Color) value;
		return editorComponent;
	}

	public static void setUpColorEditor(JTable table){
		final JButton button = new JButton("");
		button.setBorderPainted(false);
		final ColorEditor color_editor = new ColorEditor(button);
		// Every column whose class is Color gets this editor.
		table.setDefaultEditor(Color.class, color_editor);

		final JColorChooser color_chooser = new JColorChooser();

		ActionListener okListener = new ActionListener() {
			public void actionPerformed(ActionEvent e){
				color_editor.current_color = color_chooser.getColor();
			}
		};

		final JDialog dialog = JColorChooser.createDialog(button,
				"Select a color", true, color_chooser, okListener, null);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The chooser opens on the cell's current colour before the modal dialog shows.
				color_chooser.setColor(color_editor.current_color);
				dialog.setLocationRelativeTo(button);
				dialog.setVisible(true);
			}
		});
	}
}
