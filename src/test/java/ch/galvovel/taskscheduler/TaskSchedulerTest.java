package ch.galvovel.taskscheduler;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** Runs both Windows schedulers against the stand-ins in stubs/windows/system32 (on the PATH in tests). */
public class TaskSchedulerTest {

	private static final File LOG = new File("stubs/windows/system32/tasks.log");

	private static ScheduledTask dailyTask(String name) {
		ScheduledTask task = new ScheduledTask(name);
		task.setPlanification(ScheduledTask.PLANIFICATION_DAILY);
		task.setCommand("backup.exe");
		task.setInteractive(false);
		// The hour 3 and minute 7 show up as "03:07:00" in the schtasks command and as "3:7" in
		// the at command.
		task.setStartTime(3, 7);
		return task;
	}

	/** Waits until the stand-in has recorded the given number of new lines, and returns them. */
	private static List<String> recorded(int before, int count) throws Exception {
		for (int i = 0; i < 100; i++) {
			List<String> lines = LOG.exists() ? Files.readAllLines(LOG.toPath()) : List.of();
			if (lines.size() >= before + count)
				return lines.subList(before, lines.size());
			Thread.sleep(50);
		}
		throw new AssertionError("the stand-in recorded nothing");
	}

	private static int recordedSoFar() throws Exception {
		return LOG.exists() ? Files.readAllLines(LOG.toPath()).size() : 0;
	}

	@Test
	public void schtasksCreatesAndDeletesADailyTask() throws Exception {
		int before = recordedSoFar();
		TaskScheduler scheduler = new TaskSchedulerWindowsSchTasks(new File("stubs/windows/system32/schtasks.exe"));
		ScheduledTask task = dailyTask("nightly report");
		scheduler.create(task);
		scheduler.delete(task);
		List<String> lines = recorded(before, 2);
		assertEquals("schtasks /create /tn \"nightly report\" /tr \"backup.exe\" /sc DAILY /ST 03:07:00 /ru system", lines.get(0));
		assertEquals("schtasks /DELETE /F /tn \"nightly report\"", lines.get(1));
	}

	@Test
	public void atCreatesReadsTheIdBackAndDeletesById() throws Exception {
		int before = recordedSoFar();
		TaskScheduler scheduler = new TaskSchedulerWindowsAT();
		ScheduledTask task = dailyTask("");
		scheduler.create(task);
		String created = recorded(before, 1).get(0);
		assertEquals("at 3:7 \"backup.exe\" ID = " + task.getID(), created);
		assertEquals("At" + task.getID(), task.getName());
		scheduler.delete(task);
		assertEquals("at " + task.getID() + " /DELETE", recorded(before, 2).get(1));
	}
}
