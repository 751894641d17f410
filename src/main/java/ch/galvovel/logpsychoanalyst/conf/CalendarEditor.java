/*
 * Edits Calendar table cells with a button that opens a modal date chooser. setUpCalendarEditor
 * builds the button, the editor and the dialog once per table. When a cell starts editing,
 * getTableCellEditorComponent records the cell's Calendar in current_date and every row's date in
 * flagged_dates. A button click opens the dialog seeded with both. The OK listener stores the
 * chosen Calendar back into current_date, which the table reads through getCellEditorValue.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.tools.DateChooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.jdesktop.swingx.calendar.DateSpan;

public class CalendarEditor  extends DefaultCellEditor{

	private static final long serialVersionUID = -6528000464172867947L;
	/**
	 * Package-visible so the listeners built in setUpCalendarEditor can read and replace it.
	 */
	Calendar current_date = null;
	long[] flagged_dates = null;
	
	public CalendarEditor(JButton b) {
		// DefaultCellEditor needs a component to construct, and editorComponent is then swapped
		// for the button.
		super(new JCheckBox());
		editorComponent = b;
		// A single click on a Calendar cell starts editing.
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
		return current_date;
	}
	
	public Component getTableCellEditorComponent(JTable table,
			Object value,boolean isSelected, int row, int column) {
		// Reads the edited column from every model row, so each of those cells must hold a
		// non-null Calendar. Each time is truncated to midnight, e.g. 14:35:12.250 on a day
		// becomes 00:00:00.000 that day.
		flagged_dates= new long[table.getModel().getRowCount()];
		for(int i=0;i<flagged_dates.length;i++){
			long time = ((Calendar)table.getModel().getValueAt(i, table.convertColumnIndexToModel(column))).getTimeInMillis();
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(time);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			flagged_dates[i] = c.getTimeInMillis();
		}
		
		((JButton) editorComponent).setText(CalendarRenderer.df.format(((Calendar) value).getTime()));
		current_date = (Calendar) value;
		return editorComponent;
	}
	
	public static void setUpCalendarEditor(JTable table){
	     final JButton button = new JButton("");
         button.setBackground(Color.white);
         button.setBorderPainted(false);
         button.setMargin(new Insets(0, 0, 0, 0));
         final CalendarEditor calendar_editor = new CalendarEditor(button);
         table.setDefaultEditor(Calendar.class, calendar_editor);

         final DateChooser date_chooser = new DateChooser();
         
         ActionListener okListener = new ActionListener() {
			public void actionPerformed(ActionEvent e){
				calendar_editor.current_date = date_chooser.getCalendar();
			}
         };
		 
		 final JDialog  dialog = DateChooser.createDialog(button,
                 "Select a date", true, date_chooser, okListener, null);

        button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Preselects the current cell date as a single-instant span and marks every row's
				// day before showing the dialog.
				long time = calendar_editor.current_date.getTimeInMillis();
				date_chooser.setSelectedDateSpan(new DateSpan(time,time));
				date_chooser.setFlaggedDates(calendar_editor.flagged_dates);
				dialog.setLocationRelativeTo(button);
				// The dialog is modal, so this call returns only after it closes, by which time OK
				// may have replaced current_date.
				dialog.setVisible(true);
			}
		});
	}
}
