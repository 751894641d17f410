package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.ProductReferer;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * This model is the <b>model</b> for the Product Referers editor GUI
 */
public class ProductRefererTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 5317381580447326601L;

    /**
     * A vector with all the Product Referers to show in the view. Each slot is
     * a ProductReferer
     */
    Vector product_referers = new Vector();

    /**
     * The contained Host for which we are editting Product Referers
     */
    Host host = null;

    /**
     * removes a row from the view and the <b>directly linked</b> Vector of data
     */
    public void removeRow(int row) {
        // row must be a valid index. Vector.remove throws for anything else.
        this.product_referers.remove(row);
        this.fireTableRowsDeleted(row, row);
    }

    /**
     * returns a ProductReferer to edit
     */
    public ProductReferer getProductReferer(int index) {
        return (ProductReferer) this.product_referers.elementAt(index);
    }

    /**
     * sets the selected ProductReferer to a new Product Referer
     */
    public void setProductReferer(ProductReferer pr, int index) {
        // Replaces only the slot in this model's Vector. Every row is refreshed, not just this
        // one.
        this.product_referers.set(index, pr);
        fireTableDataChanged();
    }

    /**
     * adds a new ProductReferer
     */
    public void addProductReferer(ProductReferer pr) {
        this.product_referers.add(pr);
        fireTableDataChanged();
    }

    /**
     * Returns the name of the column
     */
    public String getColumnName(int col) {
        switch (col) {
        case 0:
            return "Name";
        case 1:
            return "Type";
        default:
            return "[bad column index]";
        }
    }

    /**
     * Must match the number of cases in getColumnName() and getValueAt().
     */
    public int getColumnCount() {
        return 2;
    }

    public int getRowCount() {
        return this.product_referers.size();
    }

    /**
     * Returns the value in the cell at row-index row, column-index col.
     */
    public Object getValueAt(int row, int col) {
        ProductReferer pr = (ProductReferer) this.product_referers.elementAt(row);

        // A null slot shows the text "null" in every column instead of failing.
        if (pr == null) {
            return "null";
        }

        switch (col) {
        case 0:
            return pr.getName();
        case 1:
            return pr.getType();
        default:
            return "[bad column index]";
        }
    }

    /**
     * Called to set the host whose Product Referers are edited; copies its
     * Product Referers into the view
     */
    public void setHost(Host h) {
        // product_referers becomes a new list holding the same ProductReferer objects as the host. Adding,
        // removing or replacing rows here does not change the host's own list. A null host throws
        // here.
        this.host = h;
        this.product_referers.clear();
        Enumeration e = this.host.getProductReferer().elements();
        while (e.hasMoreElements()) {
            this.product_referers.add(e.nextElement());
        }
        fireTableDataChanged();
    }
}
