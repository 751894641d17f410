package ch.galvovel.taskscheduler;

import ch.galvovel.tools.DOSCommands;

import java.io.File;
import java.util.Calendar;

public abstract class TaskScheduler {

	static TaskScheduler default_scheduler = null;
	
	/**
	 * Get the correct TaskScheduler object for the current OS.
	 * 
	 */
	public static TaskScheduler getDefault() {
		// A found scheduler is cached for all later calls. A null result is not cached, so
		// detection runs again next time.
		if (default_scheduler != null)
			return default_scheduler;
		
		String os = System.getProperty("os.name");
		if (os.startsWith("Windows ")) {
			/* look for the 'at' command in 'SystemRoot/system32/' */
			String system_root = DOSCommands.getenv("SystemRoot");
			// An unset SystemRoot becomes "null" in the path, which does not exist, instead of
			// throwing.
			File at_exe = new File(system_root + "/system32/at.exe");
			if (at_exe.exists()) {
				default_scheduler = new TaskSchedulerWindowsAT();
			}
			
			/* schtasks.exe takes precedence over at.exe when it is available */
			File schtasks_exe = new File(system_root + "/system32/schtasks.exe");
			/* fall back to the bundled schtasks.exe */
			if (!schtasks_exe.exists()) {
				// Relative path, resolved against the working directory.
				schtasks_exe = new File("lib/schtasks.exe");
			}
			if (schtasks_exe.exists()) {
				default_scheduler = new TaskSchedulerWindowsSchTasks(schtasks_exe);
			}
			
			if (default_scheduler == null) {
				System.out.println("Error: no task scheduler program could be found on your machine (at.exe or schtasks.exe).");
			}
		}
		else {
			System.out.println("Error: cannot recognize the task scheduler for your operating system. Please submit a RFE.");
		}
		
		// Null on non-Windows systems or when neither program is found.
		return default_scheduler;
	}
	
	/**
	 * Test if the given planification constant (from ScheduledTask) is supported by the current task scheduler. 
	 */
	public abstract boolean isPlanificationSupported(int planification_type);

	public abstract void create(ScheduledTask task);
	
	public abstract void delete(ScheduledTask task);
	
	
	
	
	
	/**
	 * Manual demo: creates an hourly interactive task for three weekdays.
	 */
	public static final void main(String[] args) {
		
		ScheduledTask task = new ScheduledTask("test task");
		task.setPlanification(ScheduledTask.PLANIFICATION_HOURLY);
		task.setCommand("winmine.exe");
		task.setInteractive(true);
		task.setLaunchDayInWeek(Calendar.SUNDAY, true);
		task.setLaunchDayInWeek(Calendar.MONDAY, true);
		task.setLaunchDayInWeek(Calendar.SATURDAY, true);
		task.setStartTime(18, 30);

		TaskScheduler scheduler = TaskScheduler.getDefault();
		scheduler.create(task);
	}
}
