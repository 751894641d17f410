/*
 * Adds one page to the element's page count. The element must be an HTTPStatisticElement, or the
 * cast throws.
 */
package ch.galvovel.logpsychoanalyst;

public class PageIncrementer implements StatisticElementUpdater {

    public void update(StatisticElement element) {
		HTTPStatisticElement el = (HTTPStatisticElement)element;
		el.nbr_pages++;
    }

}
