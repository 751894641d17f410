package ch.galvovel.tools;

import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.PieDataset;

/**
 * The 3D pie plot of the report's pie charts. The report sets it up through
 * the setters it inherits from PiePlot3D.
 */
public class PiePlot3D2 extends PiePlot3D {

	/**
	 * Creates a 3D pie plot of the given data.
	 *
	 * @param dataset the pie's values, one section per key.
	 */
	public PiePlot3D2(PieDataset dataset) {
		super(dataset);
	}
}
