package ch.galvovel.logpsychoanalyst;

/**
 * A statistic element that keeps its activity day by day, so that the report can draw its history.
 */
public interface DailyActivityStorageOwner {

	DailyActivityStorage getDailyActivityStorage();

}
