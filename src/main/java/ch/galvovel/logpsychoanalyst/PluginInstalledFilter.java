/*
 * Reports the element's value and total at index 1 under the name "installed"; elements must be
 * HTTPStatisticElement.
 */
package ch.galvovel.logpsychoanalyst;

public class PluginInstalledFilter implements StatisticElementFilter {

    public double getValue(StatisticElement element) {
		return ((HTTPStatisticElement)element).getValue(1);
   	}

    public double getTotal(StatisticElement element) {
		return ((HTTPStatisticElement)element).getTotal(1);
    }

    public String getName() {
		return "installed";
    }
    
}
