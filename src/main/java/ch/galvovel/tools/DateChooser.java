/*
 * A date picker combining a spinner for typing a date with a month calendar view. Changing the
 * spinner scrolls the calendar to that date and selects it as a one-day span, so
 * setSelectedDateSpan works by setting the spinner and letting that listener update the view.
 * getCalendar reads the end of the calendar's current selection. The static createDialog places a
 * chooser in a dialog whose Ok and Cancel buttons run the caller's listeners and hide the dialog.
 */
package ch.galvovel.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.calendar.DateSpan;
import org.jdesktop.swingx.calendar.JXMonthView;

public class DateChooser extends JComponent {

	private static final long serialVersionUID = 1L;

	final JXMonthView monthView = new JXMonthView();

	final JSpinner spin_date = new JSpinner(new SpinnerDateModel());

	public DateChooser()
	{
		monthView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			}
		});
		monthView.setFont( monthView.getFont().deriveFont(Font.PLAIN) );
		monthView.setTodayBackground(Color.RED);

		spin_date.setEditor(new JSpinner.DateEditor(spin_date, "dd.MM.yyyy"));
		// The spinner drives the selection here; each change copies its date into the month view.
		spin_date.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				long date = ((SpinnerDateModel)spin_date.getModel()).getDate().getTime();
				monthView.setFirstDisplayedDate(date);
				monthView.setSelectedDateSpan(new DateSpan(date, date));
			}
		});

		JPanel p = new JPanel(new FlowLayout());
		p.add(spin_date);

		setLayout(new BorderLayout());
		add(p,"North");
		add(monthView,"Center");
	}

	public void setFlaggedDates(long[] flagged_dates)
	{
		monthView.setFlaggedDates(flagged_dates);
	}

	public void setSelectedDateSpan(DateSpan span)
	{
		// Midnight of the span's start day becomes the spinner value, which fires the change
		// listener; the span's end is not used.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(span.getStart());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		((SpinnerDateModel)spin_date.getModel()).setValue(c.getTime());
	}

	public Calendar getCalendar()
	{
		// A new default-time-zone calendar set to the selection end's milliseconds.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(monthView.getSelectedDateSpan().getEnd());
		return c;
	}

	/**
	 * Walks up the parent chain until it meets a Frame or Dialog; running out of parents yields
	 * the shared root frame of JOptionPane.
	 */
	static public Window getWindowForComponent(Component parentComponent)
	throws HeadlessException {
		if (parentComponent == null)
			return JOptionPane.getRootFrame();
		if (parentComponent instanceof Frame || parentComponent instanceof Dialog)
			return (Window)parentComponent;
		return getWindowForComponent(parentComponent.getParent());
	}

	static public JDialog createDialog(Component c, String title, boolean modal, final DateChooser date_chooser, ActionListener okListener, ActionListener cancelListener)
	{
		JDialog d = null;
		final Window window = getWindowForComponent(c);
		// getWindowForComponent returns only a Frame or a Dialog, so the cast in the else branch
		// holds.
		if (window instanceof Frame)
			d = new JDialog((Frame)window, title, modal);
		else
			d = new JDialog((Dialog)window, title, modal);
		final JDialog d2 = d;

		JButton bt_ok = new JButton("Ok");
		JButton bt_cancel = new JButton("Cancel");
		JButton bt_reset = new JButton("Reset");
		bt_reset.setEnabled(false);

		bt_ok.addActionListener(okListener);
		bt_ok.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				// Both buttons hide the dialog without disposing it, so the same dialog can be
				// shown again.
				d2.setVisible(false);
			}});
		bt_cancel.addActionListener(cancelListener);
		bt_cancel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				d2.setVisible(false);
			}});

		JPanel p_buttons = new JPanel(new FlowLayout());
		p_buttons.add(bt_ok);
		p_buttons.add(bt_cancel);
		p_buttons.add(bt_reset);

		d.setLayout(new BorderLayout());
		// The chooser is added as is, so the caller keeps its reference to read getCalendar after
		// Ok.
		d.add(date_chooser,"Center");
		d.add(p_buttons,"South");
		d.pack();

		return d;
	}

}
