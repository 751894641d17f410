/*
 * Schedules and removes tasks through schtasks, using the executable given to the constructor or,
 * when that is null, the plain schtasks name. create maps the task's planification to a /sc value,
 * adds an optional padded start time and the account to run as, prints the command with the
 * password masked and echoes the tool's output; delete removes the task by name.
 */
package ch.galvovel.taskscheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class TaskSchedulerWindowsSchTasks extends TaskScheduler {

	private final String[] PLANIFICATIONS_WINXP = {
		/* unspecified */	null,
		/* minute */		"MINUTE",
		/* hourly */		"HOURLY",
		/* daily */			"DAILY",
		/* weekly */		"WEEKLY",
		/* monthly */		"MONTHLY",
		/* once */			"ONCE",
		/* onstart */		"ONSTART",
		/* onlogon */		"ONLOGON",
		/* onidle */		"ONIDLE"
	};
	
	private File schtasks_exe = null;
	
	public TaskSchedulerWindowsSchTasks(File schtasks_exe) {
		this.schtasks_exe = schtasks_exe;
	}
	
	public boolean isPlanificationSupported(int planification_type) {
		if (PLANIFICATIONS_WINXP[planification_type] != null)
			return true;
		else
			return false;
	}
	
	public void create(ScheduledTask task) {
		
		/* schtasks /create /tn "name" /tr "command" /sc daily /ST 22:11:00 /ru user /rp password */
		
		String planif = PLANIFICATIONS_WINXP[task.getPlanification()];
		// Unsupported kinds stop here before any command is run.
		if (planif == null)
			throw new UnsupportedOperationException("not supported planification");
		
		/* time is 24h */
		String start_time = "";
		// Hour and minute are padded to two digits, so 9 and 5 give "/ST 09:05:00"; a negative
		// hour, the default, leaves out /ST.
		if (task.getStartHour() >= 0)
			start_time = "/ST " + ((task.getStartHour() > 9) ? "" : "0") + task.getStartHour() + ":" + ((task.getStartMinute() > 9) ? "" : "0") + task.getStartMinute() + ":00";
		
		// Tasks run under the system account unless the task is interactive and askLogin leaves a
		// password; a cancelled dialog keeps /ru system.
		String interactive = "/ru system";
		String interactive_shown = interactive;
		if (task.isInteractive()) {
			task.askLogin();
			if (task.getPassword() != null) {
				interactive = "/ru " + task.getUsername() + " /rp " + task.getPassword();
				interactive_shown = "/ru " + task.getUsername() + " /rp ****";
			}
		}
		
		String prg = "schtasks";
		if (schtasks_exe != null)
			prg = schtasks_exe.getAbsolutePath();
		
		String create = prg + " /create /tn \"" + task.getName() + "\" /tr \"" + task.getCommand() + "\" /sc " + planif + " " + start_time + " " + interactive;
		
		/* print the command without the password */
		System.out.println(prg + " /create /tn \"" + task.getName() + "\" /tr \"" + task.getCommand() + "\" /sc " + planif + " " + start_time + " " + interactive_shown);
		
		try {
			Process p = Runtime.getRuntime().exec(create);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			String ligne = in.readLine();
			while (ligne != null) {
				System.out.println(ligne);
				ligne = in.readLine();
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void delete(ScheduledTask task) {
		try {
			String prg = "schtasks";
			if (schtasks_exe != null)
				prg = schtasks_exe.getAbsolutePath();
			
			// /F deletes without asking for confirmation; the task is found by name, not by ID.
			Runtime.getRuntime().exec(prg + " /DELETE /F /tn \"" + task.getName() + "\"");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
