package ch.galvovel.taskscheduler;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class ScheduledTask {

	public static final int PLANIFICATION_UNSPECIFIED = -1;
	
	/**
	 * Values 1 to 9 index each scheduler's name table directly, so their order must match those
	 * tables.
	 */
	public static final int PLANIFICATION_MINUTE = 1;
	public static final int PLANIFICATION_HOURLY = 2;
	public static final int PLANIFICATION_DAILY = 3;
	public static final int PLANIFICATION_WEEKLY = 4;
	public static final int PLANIFICATION_MONTHLY = 5;
	public static final int PLANIFICATION_ONCE = 6;
	public static final int PLANIFICATION_ONSTART = 7;
	public static final int PLANIFICATION_ONLOGON = 8;
	public static final int PLANIFICATION_ONIDLE = 9;
	
	private int planification = PLANIFICATION_UNSPECIFIED;
	
	private String command = null;

	private String name;
	
	private boolean interactive = false;
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK (SUNDAY = 1 to SATURDAY = 7). Slot 0 is never read by the
	 * schedulers, hence 8 entries.
	 */
	private boolean[] launch_day_in_week = new boolean[8]; /* false for each day */
	/**
	 * -1 means no start time; the schtasks scheduler then leaves out /ST.
	 */
	private int hour = -1;
	private int minute = -1;
	
	/**
	 * -1 means no known ID. The at scheduler sets it from the command output and will not delete a
	 * task with a negative ID.
	 */
	private int id = -1;
	
	private String username = null;
	private String password = null;
	
	public ScheduledTask(String name) {
		setName(name);
	}
	
	/**
	 * Define the kind of planification. 
	 * Should be one of PLANIFICATION_UNSPECIFIED, PLANIFICATION_MINUTE, PLANIFICATION_HOURLY, PLANIFICATION_DAILY, PLANIFICATION_WEEKLY, PLANIFICATION_MONTHLY, PLANIFICATION_ONCE, PLANIFICATION_ONSTART, PLANIFICATION_ONLOGON, PLANIFICATION_ONIDLE 
	 */
	public void setPlanification(int planification) {
		this.planification = planification;
	}
	
	public int getPlanification() {
		return planification;
	}
	
	/**
	 * Set the command to execute (eg. notepad.exe)
	 */
	public void setCommand(String command) {
		this.command = command;
	}
	
	public String getCommand() {
		return command;
	}
	
	/**
	 * Indicate if this task should be run interactively (like if it was typed into the command prompt). 
	 * If yes, a login/password will be asked (if none was set before) to the user. 
	 */
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}
	
	public boolean isInteractive() {
		return interactive;
	}
	
	public void setLaunchDayInWeek(int day_of_week, boolean must_be_launched) {
		// day_of_week must be 0 to 7 or the array access throws; only 1 to 7 have any effect.
		launch_day_in_week[day_of_week] = must_be_launched;
	}
	
	public boolean[] getLaunchDaysInWeek() {
		// Returns the live array, so a caller's changes alter this task.
		return launch_day_in_week;
	}
	
	/**
	 * Set the time of the day when the task should be launched, if possible in the selected planification.
	 */
	public void setStartTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}
	
	public int getStartHour() {
		return hour;
	}
	
	public int getStartMinute() {
		return minute;
	}
	
	public void setID(int id) {
		this.id = id;
	}
	
	public int getID() {
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * A password only need to be set if the task is interactive.
	 * If the password is left to null, the login dialog will be automatically shown to grab the password. 
	 * The password cannot be empty. 
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassword() {
		return password;
	}

	/**
	 * A username only need to be set if the task is interactive.
	 * If the username is left to null, the Windows username will be used. 
	 */
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}
	
	/**
	 * Fills in only what is still null. If the password dialog is cancelled, the password stays
	 * null, which schtasks treats as non-interactive.
	 */
	public void askLogin() {
		/* if no username specified, get the current windows user name */
		if (username == null)
			username = System.getProperty("user.name");
		
		if (password == null) {
			JFrame f = new JFrame();
			password = JOptionPane.showInputDialog(
					f, 
					"Interactive tasks require a login. Please enter the password for the user \"" + username + "\", or cancel to use non-interactive mode.", 
					"Scheduled task creation/deletion/edition", 
					JOptionPane.QUESTION_MESSAGE);
			
			/* if password is not null, check if it is empty. If yes, show an error message. */
			if (password != null) {
				if (password.length() == 0) {
					JOptionPane.showMessageDialog(f, "The password cannot be empty. Please change it in Windows user account management.");
					// An empty entry becomes a pair of double quotes, so /rp still receives an
					// argument on the command line.
					password = "\"\"";
				}
			}
		}
	}
}
