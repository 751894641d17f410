/*
 * Draws Calendar table cells as day.month.year text in a plain-font label framed by a matte
 * border. The border takes the table's selection colour for selected cells and its background
 * otherwise. setUpCalendarRenderer registers one instance for all Calendar columns of a table.
 */
package ch.galvovel.logpsychoanalyst.conf;

import java.awt.Component;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

public class CalendarRenderer extends JLabel implements TableCellRenderer{

	private static final long serialVersionUID = -6406216246829100602L;
	/**
	 * Shared with CalendarEditor so shown and edited dates use the same pattern.
	 */
	public static SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
	
	Border unselectedBorder = null;
	Border selectedBorder = null;
	
    public CalendarRenderer() {
        setFont(getFont().deriveFont(Font.PLAIN));
    }
    
    public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus,int row,int column) {
        // The value argument is the cell's value, whatever the view's column order; the cell must
        // hold a non-null Calendar.
        setText(df.format(((Calendar)value).getTime())) ;
        if (isSelected) {
            // Each border is built on first use and then reused, so its colour is taken from the
            // table at that moment.
            if (selectedBorder == null) {
                // 2 pixels top and bottom, 5 left and right.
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
        // The same label is returned for every cell and re-stamped on each call.
        return this;
    }
    
	public static void setUpCalendarRenderer(JTable table){
		table.setDefaultRenderer(Calendar.class, new CalendarRenderer());
	}
}
