package ch.galvovel.logpsychoanalyst.conf;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer for Color values: the cell is painted in its colour.
 */
public class ColorRenderer extends JLabel implements TableCellRenderer{

	private static final long serialVersionUID = 2794519925781637203L;

	Border unselectedBorder = null;
	Border selectedBorder = null;

	public ColorRenderer() {
		// A JLabel is transparent by default, so the background would not be painted.
		setOpaque(true);
	}

	public Component getTableCellRendererComponent(JTable table,
			Object color, boolean isSelected, boolean hasFocus,int row,int column) {
		setBackground((Color)color);
		if (isSelected) {
			// Same matte edges as CalendarRenderer, so a selected row keeps its selection colour
			// around the painted colour.
			if (selectedBorder == null) {
				selectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
						table.getSelectionBackground());
			}
			setBorder(selectedBorder);
		} else {
			if (unselectedBorder == null) {
				unselectedBorder = BorderFactory.createMatteBorder(2,5,2,5,
						table.getBackground());
			}
			setBorder(unselectedBorder);
		}
		return this;
	}

	/**
	 * Every column whose class is Color gets this renderer.
	 */
	public static void setUpColorRenderer(JTable table){
		table.setDefaultRenderer(Color.class, new ColorRenderer());
	}
}
