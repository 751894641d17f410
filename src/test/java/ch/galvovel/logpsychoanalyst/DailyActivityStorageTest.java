package ch.galvovel.logpsychoanalyst;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DailyActivityStorageTest {

	private TimeZone default_tz;

	@Before
	public void setUp() {
		default_tz = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(default_tz);
	}

	/**
	 * Sunday 31 March 2019 has 23 hours in Zurich. The range has one element per calendar day,
	 * both ends included, as many as the report's day timestamps, and hits land on their local day.
	 */
	@Test
	public void rangeAcrossDstChangeCountsLocalDays() {
		DailyActivityStorage das = new DailyActivityStorage("visits");
		VisitIncrementer visit = new VisitIncrementer();
		das.update(new GregorianCalendar(2019, 2, 30, 0, 10).getTimeInMillis(), visit);
		das.update(new GregorianCalendar(2019, 3, 1, 0, 30).getTimeInMillis(), visit);
		das.update(new GregorianCalendar(2019, 3, 1, 23, 50).getTimeInMillis(), visit);

		// the report's day timestamps: the first day plus i calendar days
		GregorianCalendar first = new GregorianCalendar(2019, 2, 30, 12, 0);
		GregorianCalendar last = (GregorianCalendar) first.clone();
		last.add(GregorianCalendar.DAY_OF_YEAR, 2);
		StatisticElement[] range = das.getRange(first, last);

		assertEquals(3, range.length);
		assertEquals(HTTPStatisticElement.class, range.getClass().getComponentType());
		assertEquals(1, ((HTTPStatisticElement) range[0]).nbr_visits);
		assertEquals(0, ((HTTPStatisticElement) range[1]).nbr_visits);
		assertEquals(2, ((HTTPStatisticElement) range[2]).nbr_visits);
	}
}
