/*
 * A JUNG renderer that draws each vertex as a disk sized by its "activity" user datum. Two small
 * disks at its lower corners are shaded by input (green) and output (red). Edges are drawn as
 * curved arrows whose width grows with the edge's activity. The maxima start at 100, and init
 * raises them to the largest values found in the graph. Calling init before painting keeps every
 * value at or below its maximum, which holds disk sizes within range and colour components within
 * 0..255. Vertices must carry Number values under activity, input and output and a String under
 * name; edges must carry a Number under activity.
 */
package ch.galvovel.logpsychoanalyst;

import edu.uci.ics.jung.graph.Edge;
import edu.uci.ics.jung.graph.Graph;
import edu.uci.ics.jung.graph.Vertex;
import edu.uci.ics.jung.utils.Pair;
import edu.uci.ics.jung.visualization.AbstractRenderer;
import edu.uci.ics.jung.visualization.ArrowFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.QuadCurve2D;
import java.util.Iterator;

public class NetworkActivityRenderer extends AbstractRenderer {
	
    public static final String VERTEX_ACTIVITY_KEY = "activity";
    public static final String VERTEX_INPUT_KEY = "input";
    public static final String VERTEX_OUTPUT_KEY = "output";
    public static final String VERTEX_LABEL_KEY = "name";
    
    public static final String EDGE_ACTIVITY_KEY = "activity";
    
    
	/**
	 * Disk diameters scale linearly from 10 at zero activity to 40 at max_vertex_activity.
	 */
	private int min_activity_disk_width = 10;
	private int max_activity_disk_width = 40;
	private int max_vertex_activity = 100;
	private int max_input = 100;
	private int max_output = 100;
	
	/**
	 * Edge stroke widths scale linearly from 0 to 4 pixels at max_edge_activity.
	 */
	private int min_edge_activity_width = 0;
	private int max_edge_activity_width = 4;
	private int max_edge_activity = 100;
	
    public static final Color ACTIVITY_DISK_COLOR = new Color(201,228,255);
    GeneralPath arrow = ArrowFactory.getNotchedArrow(10, 15, 5);
    
    public NetworkActivityRenderer() {
    }
    
    /**
     * This only raises the maxima, never lowers them, so they stay at least 100 across graphs.
     */
    public void init(Graph g) {
    	Vertex v;
    	for (Iterator iter = g.getVertices().iterator(); iter.hasNext(); ) {
    		v = (Vertex)iter.next();
    		int vertex_activity = ((Number)v.getUserDatum(VERTEX_ACTIVITY_KEY)).intValue();
    		if ( vertex_activity > max_vertex_activity ) max_vertex_activity = vertex_activity;
    		int vertex_input = ((Number)v.getUserDatum(VERTEX_INPUT_KEY)).intValue();
    		if ( vertex_input > max_input ) max_input = vertex_input;
    		int vertex_output = ((Number)v.getUserDatum(VERTEX_OUTPUT_KEY)).intValue();
    		if ( vertex_output > max_output ) max_output = vertex_output;
    	}
    	Edge e;
    	for (Iterator iter = g.getEdges().iterator(); iter.hasNext(); ) {
    		e = (Edge)iter.next();
    		int edge_activity = ((Number)e.getUserDatum(EDGE_ACTIVITY_KEY)).intValue();
    		if ( edge_activity > max_edge_activity ) max_edge_activity = edge_activity;
    	}
    }

    /**
     * The diameter is activity*(40-10)/max+10 in integer arithmetic. For example, activity 50 with
     * max 100 gives 50*30/100+10 = 25, so the radius is 12.
     */
    public int getRadius(Vertex v) {
		int vertex_activity = ((Number)v.getUserDatum(VERTEX_ACTIVITY_KEY)).intValue();
        int activity_disk_width = vertex_activity * (max_activity_disk_width-min_activity_disk_width) / max_vertex_activity + min_activity_disk_width;
        return activity_disk_width / 2;
    }
    
    public void paintVertex(Graphics g, Vertex v, int x, int y) {

		int vertex_activity = ((Number)v.getUserDatum(VERTEX_ACTIVITY_KEY)).intValue();
		int vertex_input = ((Number)v.getUserDatum(VERTEX_INPUT_KEY)).intValue();
		int vertex_output = ((Number)v.getUserDatum(VERTEX_OUTPUT_KEY)).intValue();
		String vertex_label = (String)v.getUserDatum(VERTEX_LABEL_KEY);
		
		// Doubling the rounded radius keeps this disk the same size as the one paintEdge measures
		// against.
		int activity_disk_width = getRadius(v) * 2;
		int activity_disk_x0 = x - activity_disk_width / 2;
		int activity_disk_y0 = y - activity_disk_width / 2;
		g.setColor(ACTIVITY_DISK_COLOR);
		g.fillOval(activity_disk_x0, activity_disk_y0, activity_disk_width, activity_disk_width);
		g.setColor(Color.BLACK);
		g.drawOval(activity_disk_x0, activity_disk_y0, activity_disk_width, activity_disk_width);
		
		// The input disk is a third of the main diameter and sits in the bottom-left corner of its
		// bounding square.
		int input_disk_width = activity_disk_width / 3;
		int input_disk_x0 = activity_disk_x0;
		int input_disk_y0 = activity_disk_y0 + activity_disk_width - input_disk_width ;
		// Zero input gives white, and input equal to max_input gives pure green. For example, 50
		// of 100 gives 255-12750/100 = 128.
		int green = 255 - 255 * vertex_input / max_input;
		g.setColor(new Color(green,255,green));
		g.fillOval(input_disk_x0, input_disk_y0, input_disk_width, input_disk_width);
    
		int output_disk_width = input_disk_width;
		// The output disk mirrors the input disk into the bottom-right corner.
		int output_disk_x0 = activity_disk_x0 + activity_disk_width - output_disk_width;
		int output_disk_y0 = input_disk_y0 ;
		int red = 255 - 255 * vertex_output / max_output;
		g.setColor(new Color(255,red,red));
		g.fillOval(output_disk_x0, output_disk_y0, output_disk_width, output_disk_width);
		
		g.setColor(Color.BLACK);
		// The activity number is drawn inside the disk, a sixth of its width from the left and two
		// thirds down; the label goes just right of the disk.
		int act_str_x0 = activity_disk_x0 + activity_disk_width / 6;
		g.drawString(new StringBuffer().append(vertex_activity).toString(), act_str_x0, activity_disk_y0 + 2 * activity_disk_width / 3);
		g.drawString(vertex_label, activity_disk_x0 + activity_disk_width, activity_disk_y0 + activity_disk_width / 3);
		
    }
    
    public void paintEdge(Graphics g, Edge e, int x1, int y1, int x2, int y2) {
        Pair pair = e.getEndpoints();
        Vertex v1 = (Vertex) pair.getFirst();
        Vertex v2 = (Vertex) pair.getSecond();
        // The target vertex's radius is used to pull the arrow tip back to the edge of its disk.
        int wv = getRadius(v2);
        g.setColor(Color.DARK_GRAY);

		int edge_activity = ((Number)e.getUserDatum(EDGE_ACTIVITY_KEY)).intValue();
        // The width is computed in int and only then widened to float. For example, 50*4/100 gives
        // 2.0.
        float line_width = edge_activity * (max_edge_activity_width-min_edge_activity_width) / max_edge_activity + min_edge_activity_width;        
        Graphics2D g2 = (Graphics2D)g;
        g2.setStroke(new BasicStroke(line_width));
        
        int dx = x2 - x1;
        int dy = y2 - y1;
        
        // A self-loop is drawn as a circle twice the radius across, placed up and to the left of
        // the vertex.
        if (v1.equals(v2)){
        	g2.drawOval(x1-2*wv, y1-2*wv, 2*wv, 2*wv);
        } else {
        	
        	boolean line_draw = false;
        	
        	if (line_draw) {

            	g2.drawLine(x1, y1, x2, y2);

	            // transform arrow to point along the angle
	            double alpha = Math.atan2(dy, dx);
	            AffineTransform at1 = new AffineTransform();
	            at1.rotate(alpha);
	            Shape arrow2 = at1.createTransformedShape(arrow);
	            
	            // translate the location of the arrow
	            AffineTransform at2 = new AffineTransform();
	            double L = Math.sqrt(dx*dx+dy*dy);
	            at2.translate(x2-(int)(wv*dx/L), y2-(int)(wv*dy/L));
	            Shape arrow3 = at2.createTransformedShape(arrow2);
	            g2.fill(arrow3);
	            
	            // draw number of hits
	            g.drawString(new StringBuffer().append(edge_activity).toString(), (x1+x2)/2, (y1+y2)/2);
            
            } else {
	        
	            // The midpoint is pushed 20 pixels across the main direction, with the sign taken
	            // from the travel direction. For (0,0)->(100,10) the control point is (50,25), and
	            // for the reverse edge it is (50,-15), so two opposite edges between the same pair
	            // bow apart.
	            int deltax = (dx>0)?1:-1;
	            int deltay = (dy>0)?1:-1;
	            
	            int px = (x1+x2)/2;
	            int py = (y1+y2)/2;
	
	            if (Math.abs(dx)>Math.abs(dy)) py += 20*deltax; 
	            else px += 20*deltay;
	            QuadCurve2D.Double curve = new QuadCurve2D.Double(x1, y1, px, py, x2, y2);
	            
	            g2.draw(curve);

	            // A quadratic curve ends heading from its control point toward its end point, so
	            // the arrow direction is taken from (px,py) and not from (x1,y1).
	            dx = x2-px;
	            dy = y2-py;

	            double alpha = Math.atan2(dy, dx);
	            AffineTransform at1 = new AffineTransform();
	            at1.rotate(alpha);
	            Shape arrow2 = at1.createTransformedShape(arrow);
	            
	            // translate the location of the arrow
	            AffineTransform at2 = new AffineTransform();
	            double L = Math.sqrt(dx*dx+dy*dy);
	            // The arrow is placed wv pixels back from (x2,y2) along that direction, which is
	            // the edge of the target disk. Because the control point is always 20 pixels off
	            // the midpoint, L stays nonzero here.
	            at2.translate(x2-(int)(wv*dx/L), y2-(int)(wv*dy/L));
	            Shape arrow3 = at2.createTransformedShape(arrow2);
	            g2.fill(arrow3);
	            
	            // The count is drawn at the control point, which lies off the curve on its outer
	            // side.
	            g.drawString(new StringBuffer().append(edge_activity).toString(), px, py);
	        }
        }        	 
    }
}
