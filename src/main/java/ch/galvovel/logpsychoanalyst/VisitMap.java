/*
 * Builds a directed navigation graph in which each distinct URL string is one vertex, looked up
 * again through a StringLabeller, and each edge is a transition between two pages. addEntryPoint,
 * addMapSegment and addExitPoint update counters stored as JUNG user data under the keys activity,
 * input and output, and there is also an activity counter on each edge. display keeps at most 50
 * vertices chosen by activity, lays that reduced graph out in a Swing window and writes the view
 * as an image to the file given to setFilename. An exit can only be recorded for a page that is
 * already in the graph.
 */
package ch.galvovel.logpsychoanalyst;

import edu.uci.ics.jung.graph.DirectedEdge;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.graph.decorators.StringLabeller;
import edu.uci.ics.jung.graph.filters.GeneralVertexAcceptFilter;
import edu.uci.ics.jung.graph.impl.DirectedSparseEdge;
import edu.uci.ics.jung.graph.impl.DirectedSparseGraph;
import edu.uci.ics.jung.graph.impl.DirectedSparseVertex;
import edu.uci.ics.jung.utils.GraphUtils;
import edu.uci.ics.jung.utils.UserDataContainer;
import edu.uci.ics.jung.visualization.Layout;
import edu.uci.ics.jung.visualization.SpringLayout;
import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

/** Graph of the pages visited and of the transitions between them, built with JUNG */
public class VisitMap {
private Layout       mVisualizer;
private VisualizationViewer mVizViewer;
/**
 * Full graph of every URL added. The labeller from the constructor is bound to it and is the only
 * way vertices are found by URL.
 */
private Graph        g = new DirectedSparseGraph();
private StringLabeller labeller = null;
public final static String STATISTIC_ELEMENT_KEY = "loganalyst.HTTPStatisticElement";
 /**
  * Output file for display. The text after its last dot is passed to ImageIO as the format name.
  */
 String filename = null;

public VisitMap() {
	labeller = StringLabeller.getLabeller(g);
}

public void setFilename(String filename) {
	this.filename = filename;
}

/**
 * Chooses the vertices kept by display. If the graph has no more vertices than
 * nbr_displayed_nodes, all of them are kept. Otherwise the vertices are sorted with
 * VertexActivityComparator and the first nbr_displayed_nodes of that order are kept; for example,
 * 80 vertices with a limit of 50 keep the first 50.
 */
private static class VertexActivityFilter extends GeneralVertexAcceptFilter {
	
	List    accepted_vertices;
	final   VisitMap map;

	public VertexActivityFilter(VisitMap map, Graph g, int nbr_displayed_nodes) {
  		super();
		this.map = map;
		accepted_vertices = null;
		// The vertex set is copied into a list so it can be sorted without touching the graph.
		List s = new ArrayList(g.getVertices());
		if (s.size() > nbr_displayed_nodes) {
			Collections.sort(s, map.new VertexActivityComparator());
			accepted_vertices = new ArrayList();
			Iterator iter = s.iterator();
			for (int i=0; i<nbr_displayed_nodes && iter.hasNext(); i++) {
				Vertex v = (Vertex)iter.next();
				accepted_vertices.add(v);
			}
		}
		else
	   		this.accepted_vertices = s;
  	}

	public void setAcceptedVertices(List accepted_vertices) {this.accepted_vertices = accepted_vertices;}

	/**
	 * Linear search of the accepted list, once for each vertex that is filtered.
	 */
	public boolean acceptVertex(Vertex v) {
		return accepted_vertices.contains(v);
  	}

	public String getName() {return "VertexActivityFilter";}
} // VertexActivityFilter

/**
 * Orders vertices through IntegerCounter.compareTo on their activity counters. Every vertex
 * created by this class gets such a counter.
 */
private class VertexActivityComparator implements Comparator {
	public int compare(Object o1, Object o2) {
		if (o1.getClass() != o2.getClass())
			return -1;
		IntegerCounter e1 = (IntegerCounter)((Vertex)o1).getUserDatum("activity");
		IntegerCounter e2 = (IntegerCounter)((Vertex)o2).getUserDatum("activity");
		return e1.compareTo(e2);
	}
	
	public boolean compare(Object o1) {
		return o1.getClass().equals(this.getClass());
	}
}

/**
 * A new vertex starts with activity 1 and input 1, and an existing vertex has both incremented. So
 * input counts entries and activity counts arrivals at the page. The Shared copy action makes
 * copies of the vertex refer to the same counter objects.
 */
public void addEntryPoint(String url) {
	Vertex node1;
	node1 = labeller.getVertex(url);
	if (node1 == null) {
		node1 = g.addVertex(new DirectedSparseVertex());
		// A labelling failure is only printed. The vertex then stays unlabelled, so a later lookup
		// by this URL finds nothing and creates another vertex.
		try {
			labeller.setLabel(node1, url);
		}
		catch(Exception e) {e.printStackTrace();}
		node1.addUserDatum("activity", new IntegerCounter(1), new UserDataContainer.CopyAction.Shared());
		node1.addUserDatum("input",    new IntegerCounter(1), new UserDataContainer.CopyAction.Shared());
		node1.addUserDatum("output",   new IntegerCounter(0), new UserDataContainer.CopyAction.Shared());
		node1.addUserDatum("name",     url,                   new UserDataContainer.CopyAction.Shared());
	}
	else {
		IntegerCounter count = (IntegerCounter)node1.getUserDatum("input");
		count.inc();
		IntegerCounter count2 = (IntegerCounter)node1.getUserDatum("activity");
		count2.inc();
	}
}


/**
 * Null is ignored. A URL with no vertex yet raises AssertionError, so the page must first be added
 * as an entry or as the end of a segment.
 */
public void addExitPoint(String url) {
	if (url == null)
		return;
	Vertex node1;
	node1 = labeller.getVertex(url);
	if (node1 == null)
		throw new AssertionError("the exit page should have been in the graph ("+url+")");
	IntegerCounter count = (IntegerCounter)node1.getUserDatum("output");
	count.inc();
}


/**
 * New endpoints start with activity 1 and input and output 0. On later calls only the
 * destination's activity grows. The edge counter starts at 0 and is incremented at once, so it
 * counts how often this transition was added. Example: addEntryPoint("/a") followed by two calls
 * of addMapSegment("/a","/b") gives /a activity 1 and input 1, /b activity 2, and edge activity 2.
 */
public void addMapSegment(String url_from, String url_to) {
	Vertex node1;
	node1 = labeller.getVertex(url_from);
	if (node1 == null) {
		node1 = g.addVertex(new DirectedSparseVertex());
		try {
			labeller.setLabel(node1, url_from);
		}
		catch(Exception e) {e.printStackTrace();}
		node1.addUserDatum("activity", new IntegerCounter(1), new UserDataContainer.CopyAction.Shared());
		node1.addUserDatum("input",    new IntegerCounter(0), new UserDataContainer.CopyAction.Shared());
		node1.addUserDatum("output",   new IntegerCounter(0), new UserDataContainer.CopyAction.Shared());
		node1.addUserDatum("name",     url_from,              new UserDataContainer.CopyAction.Shared());
	}

	Vertex node2;
	node2 = labeller.getVertex(url_to);
	if (node2 == null) {
		node2 = g.addVertex(new DirectedSparseVertex());
		try {
			labeller.setLabel(node2, url_to);
		}
		catch(Exception e) {e.printStackTrace();}
		node2.addUserDatum("activity", new IntegerCounter(1), new UserDataContainer.CopyAction.Shared());
		node2.addUserDatum("input",    new IntegerCounter(0), new UserDataContainer.CopyAction.Shared());
		node2.addUserDatum("output",   new IntegerCounter(0), new UserDataContainer.CopyAction.Shared());
		node2.addUserDatum("name",     url_to,                   new UserDataContainer.CopyAction.Shared());
	}
	else {
		IntegerCounter count = (IntegerCounter)node2.getUserDatum("activity");
		count.inc();
	}

	// Reuses the existing edge from node1 to node2, so a repeated transition adds to one edge
	// instead of creating parallel edges.
	DirectedEdge edge = (DirectedEdge)node1.findEdge(node2);
	if (edge == null) {
		edge = (DirectedEdge)g.addEdge(new DirectedSparseEdge(node1, node2));
		edge.addUserDatum("activity",  new IntegerCounter(0), new UserDataContainer.CopyAction.Shared());
	}
	IntegerCounter count = (IntegerCounter)edge.getUserDatum("activity");
	count.inc();
}

/**
 * filter(g).assemble() builds a separate graph g2, so labels are copied from g's labeller to g2's,
 * and the layout and renderer both work on g2. Closing the window ends the JVM because of
 * EXIT_ON_CLOSE.
 */
public void display() {
	JFrame               f = new JFrame();
	VertexActivityFilter filter = new VertexActivityFilter(this, g, 50);
	Graph                g2 = filter.filter(g).assemble();
	
	try {
		GraphUtils.copyLabels(StringLabeller.getLabeller(g), StringLabeller.getLabeller(g2));
	}
	catch(Exception e) {e.printStackTrace();}
	
	mVisualizer = new SpringLayout(g2);
	// the Renderer that handles colors, etc.
	NetworkActivityRenderer mRenderer = new NetworkActivityRenderer(); 
	// NOTE: here the init really needs the second Graph
	mRenderer.init(g2);
	
	if (mVizViewer != null)
		f.remove(mVizViewer);
	mVizViewer = new VisualizationViewer(mVisualizer, mRenderer);
	mVizViewer.setBackground(Color.WHITE);
	f.getContentPane().add(mVizViewer);
	mVizViewer.revalidate();
	mVizViewer.repaint();
	f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	f.pack();
	f.setVisible(true);
	writeImage(mVizViewer, filename);
}

/**
 * The image is sized from the layout's current size and filled with the viewer's background colour
 * before the viewer paints on top. The format comes from the name: map.png gives png, and a name
 * with no dot is used whole. Write errors are only printed.
 */
public void writeImage(VisualizationViewer vv, String filename) {
	int width = vv.getGraphLayout().getCurrentSize().width;
	int height = vv.getGraphLayout().getCurrentSize().height;
	Color bg = vv.getBackground();
	BufferedImage bi = new BufferedImage(width, height,
	BufferedImage.TYPE_INT_BGR);
	Graphics2D g2d = bi.createGraphics();
	g2d.setColor(bg);
	g2d.fillRect(0, 0, width, height);
	vv.paint(g2d);
	try {      
		ImageIO.write(bi, filename.substring(filename.lastIndexOf('.')+1), new File(filename));
	}
	catch (Exception e) {e.printStackTrace();}
}

/**
 * Returns the entry at index_map of a fixed table of colour values. An index outside the table
 * throws ArrayIndexOutOfBoundsException.
 */
public long getColor(int index_map) {
	long[] colors = {16764108, 16763851, 16763594, 16763337, 16763080, 16763080, 
	            16762823, 16762566, 16762309, 16762052, 16762052, 16761795, 
	            16761538, 16761281, 16761024, 16761024, 16760767, 16760510, 
	            16760253, 16759996, 16759996, 16759739, 16759482, 16759225, 
	            16758968, 16758968, 16758711, 16758454, 16758197, 16757940, 
	            16757940, 16757683, 16757426, 16757169, 16756912, 16756912, 
	            16756655, 16756398, 16756141, 16755884, 16755884, 16755627, 
	            16755370, 16755113, 16754856, 16754856, 16754599, 16754342, 
	            16754085, 16753828, 16753828, 16753571, 16753314, 16753057, 
	            16752800, 16752800, 16752543, 16752286, 16752029, 16751772, 
	            16751772, 16751515, 16751258, 16751001, 16750744, 16750744, 
	            16750487, 16750230, 16749973, 16749716, 16749716, 16749459, 
	            16749202, 16748945, 16748688, 16748688, 16748431, 16748174, 
	            16747917, 16747660, 16747660, 16747403, 16747146, 16746889, 
	            16746632, 16746632, 16746375, 16746118, 16745861, 16745604, 
	            16745604, 16745347, 16745090, 16744833, 16744576, 16744576, 
	            16744319, 16744062, 16743805, 16743548, 16743548, 16743291, 
	            16743034, 16742777, 16742520, 16742520, 16742263, 16742006, 
	            16741749, 16741492, 16741492, 16741235, 16740978, 16740721, 
	            16740464, 16740464, 16740207, 16739950, 16739693, 16739436, 
	            16739436, 16739179, 16738922, 16738665, 16738408, 16738408, 
	            16738151, 16737894, 16737637, 16737380, 16737380, 16737123, 
	            16736866, 16736609, 16736352, 16736352, 16736095, 16735838, 
	            16735581, 16735324, 16735324, 16735067, 16734810, 16734553, 
	            16734296, 16734296, 16734039, 16733782, 16733525, 16733268, 
	            16733268, 16733011, 16732754, 16732497, 16732240, 16732240, 
	            16731983, 16731726, 16731469, 16731212, 16731212, 16730955, 
	            16730698, 16730441, 16730184, 16730184, 16729927, 16729670, 
	            16729413, 16729156, 16729156, 16728899, 16728642, 16728385, 
	            16728128, 16728128, 16727871, 16727614, 16727357, 16727100, 
	            16727100, 16726843, 16726586, 16726329, 16726072, 16726072, 
	            16725815, 16725558, 16725301, 16725044, 16725044, 16724787, 
	            16724530, 16724273, 16724016, 16724016, 16723759, 16723502, 
	            16723245, 16722988, 16722988, 16722731, 16722474, 16722217, 
	            16721960, 16721960, 16721703, 16721446, 16721189, 16720932, 
	            16720932, 16720675, 16720418, 16720161, 16719904, 16719904, 
	            16719647, 16719390, 16719133, 16718876, 16718876, 16718619, 
	            16718362, 16718105, 16717848, 16717848, 16717591, 16717334, 
	            16717077, 16716820, 16716820, 16716563, 16716306, 16716049, 
	            16715792, 16715792, 16715535, 16715278, 16715021, 16714764, 
	            16714764, 16714507, 16714250, 16713993, 16713736, 16713736, 
	            16713479, 16713222, 16712965, 16712708, 16712708, 16712451, 
	            16712194, 16711937, 16711680, 16711680};
	return colors[index_map];
}

/**
 * Repeats gray in the three bytes of a packed RGB int: for gray 128 the result is 8388608 + 32768
 * + 128 = 8421504.
 */
public int gray2RGB(int gray) {
	return (gray << 16) + (gray << 8) + (gray << 0);
}
}
