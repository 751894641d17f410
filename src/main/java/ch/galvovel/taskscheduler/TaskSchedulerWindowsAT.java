/*
 * Schedules and removes tasks through the Windows at command by building one command line per task
 * and running it with Runtime.exec. The constructor precomputes localized weekday abbreviations
 * that create uses for the /every list, and create reads the job ID back from the command output
 * into the task, which delete later needs.
 */
package ch.galvovel.taskscheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskSchedulerWindowsAT extends TaskScheduler {

	/**
	 * Indexed by planification constant; a non-null entry marks a kind this scheduler accepts.
	 */
	private final String[] PLANIFICATIONS_AT = {
		/* unspecified */	null,
		/* minute */		null,
		/* hourly */		null,
		/* daily */			"DAILY",
		/* weekly */		"WEEKLY",
		/* monthly */		"MONTHLY",
		/* once */			null,
		/* onstart */		null,
		/* onlogon */		null,
		/* onidle */		null
	};

	/**
	 * Indexed like Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday; slot 0 stays null.
	 */
	private String[] days_short_name = null;
	
	public TaskSchedulerWindowsAT() {
		init();
	}
	
	public boolean isPlanificationSupported(int planification_type) {
		if (PLANIFICATIONS_AT[planification_type] != null)
			return true;
		else
			return false;
	}
	
	public void create(ScheduledTask task) {
		/* AT [EXECUTION_TIME] [/INTERACTIVE] [/EVERY:day,...] "command" */
		
		String at_command = "at ";
		
		// Hour and minute are joined without padding, so 18 and 30 give "18:30 ".
		at_command += task.getStartHour() + ":" + task.getStartMinute() + " ";

		if (task.isInteractive())
			at_command += "/INTERACTIVE ";
		
			boolean[] launch_days = task.getLaunchDaysInWeek();
			int nbr_days_to_launch = 0;
			for (int i = 1; i < launch_days.length; i++) {
				if (launch_days[i] == true)
					nbr_days_to_launch++;
			}
			
			// The /every option is added only when at least one weekday flag is set; with Sunday,
			// Monday and Saturday and English day names this appends "/every:Su,M,Sa ".
			if (nbr_days_to_launch > 0) {
				at_command += "/every:";
				for (int i = 1; i < launch_days.length; i++) {
					if (launch_days[i] == true)
						at_command += days_short_name[i] + ",";
				}
				
				/* drop the trailing comma */
				at_command = at_command.substring(0, at_command.length()-1) + " ";
			}

		at_command += "\"" + task.getCommand() + "\"";
		
		try {
			Process p = Runtime.getRuntime().exec(at_command);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			/* read the ID of the created task from the output */
			String ligne = in.readLine();
			// Every output line is scanned, so a later match overwrites an earlier ID.
			Pattern pat = Pattern.compile(".*ID = (\\d+)");
			while (ligne != null) {
				Matcher m = pat.matcher(ligne);
				if (m.find()) {
					try {
						int id = Integer.parseInt(m.group(1));
						task.setID(id);
						// A task with an empty name is named At followed by its ID.
						if (task.getName().length() == 0)
							task.setName("At" + id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				ligne = in.readLine();
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void delete(ScheduledTask task) {
		// The ID stays at its default of -1 until create has parsed it from the at output.
		if (task.getID() < 0) {
			System.out.println("Error: cannot remove a task without its ID.");
			return;
		}
		
		try {
			Runtime.getRuntime().exec("at " + task.getID() + " /DELETE");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/* compute the shortest unambiguous prefix of each localized day name */
	private void init() {
		
		SimpleDateFormat df = new SimpleDateFormat("EE", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		String[] days = new String[8];
		days[0] = null;
		
		for (int i = 1; i < days.length; i++) {
			cal.set(Calendar.DAY_OF_WEEK, i);
			days[i] = df.format(cal.getTime());
		}
		
		// Each name grows one letter at a time until no other day starts with it; in English Sun
		// and Sat share S, so they become Su and Sa, while Mon becomes M.
		for (int i = 1; i < days.length; i++) {
			int nbr_letters = 1;
			String short_name = null;
			boolean same_short_name_exist = false;
			
			do {
				short_name = days[i].substring(0, nbr_letters);
				same_short_name_exist = false;
				
				for (int j = 1; j < days.length; j++) {
					if ((i != j) && days[j].startsWith(short_name)) {
						same_short_name_exist = true;
						nbr_letters++;
						break;
					}
				}
			} while (same_short_name_exist == true);
			
			days[i] = short_name;
		}
		
		days_short_name = days;
	}
}
