/*
 * A Swing tree model with two levels: the root is the current Host, its children are its URL alias
 * params, and each param's children are that param's values. Any other object has no children.
 * Every call reads the host's vectors directly, without keeping a copy. setHost replaces the root
 * and tells each registered listener that the whole structure changed below the host. Until
 * setHost is called, the root is a freshly constructed Host.
 */
package ch.galvovel.logpsychoanalyst.conf;

import ch.galvovel.logpsychoanalyst.Host;
import ch.galvovel.logpsychoanalyst.URLAliasParam;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree model showing a Host's URL alias params and, below each, its values.
 */
public class URLAliasParamTreeModel implements TreeModel {
    private Host host = new Host();

    private Vector listeners = new Vector();

    public void setHost(Host host) {
        this.host = host;
        fireDataChanged();
    }

    public void fireDataChanged() {
        Enumeration e = this.listeners.elements();
        while (e.hasMoreElements()) {
            TreeModelListener tml = (TreeModelListener) e.nextElement();
            // The event path holds only the root, so listeners reload the whole tree.
            tml.treeStructureChanged(new TreeModelEvent(this, new Object[] { this.host }));
        }
    }

    public void fireTreeNodesInserted() {
        throw new RuntimeException("unimplemented");
    }

    public void addTreeModelListener(TreeModelListener l) {
        this.listeners.add(l);
    }

    public Object getChild(Object parent, int index) {
        if (parent instanceof Host) {
            // The index must be within the vector's size, since elementAt throws on an index out
            // of range.
            return ((Host) parent).getURLAliasParam().elementAt(index);
        } else if (parent instanceof URLAliasParam) {
            return ((URLAliasParam) parent).getURLAliasParamValue().elementAt(index);
        } else {
            return null;
        }
    }

    public int getChildCount(Object parent) {
        if (parent instanceof Host) {
            return ((Host) parent).getURLAliasParam().size();
        } else if (parent instanceof URLAliasParam) {
            return ((URLAliasParam) parent).getURLAliasParamValue().size();
        } else {
            return 0;
        }
    }

    public int getIndexOfChild(Object parent, Object child) {
        throw new RuntimeException("unimplemented");
    }

    public Object getRoot() {
        return this.host;
    }

    public boolean isLeaf(Object node) {
        // A node is a leaf when it has no children, so a param with no values looks like a leaf,
        // just as a value does.
        if (getChildCount(node) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public void removeTreeModelListener(TreeModelListener l) {
        throw new RuntimeException("unimplemented");
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
        throw new RuntimeException("unimplemented");
    }
}
