/*
 * Describes a named, colored event on a given day, read from XML: dates are stored as a Calendar
 * and exchanged as yyyyMMdd strings, and colors are exchanged as 0xRRGGBB hex strings. The
 * no-argument constructor picks the color from a static counter shared by all instances. compareTo
 * orders events by date.
 */
package ch.galvovel.logpsychoanalyst;

import ch.galvovel.tools.XMLCommentedElement;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class HistoryGraphEvent implements Comparable, XMLCommentedElement {
	
	private Calendar date;
	private String event_name;
	private Color color;
	
	public static Color[] available_colors = new Color[] {
			Color.RED,
			Color.GREEN, 
			Color.BLUE,
			Color.CYAN,
			Color.MAGENTA,
			Color.BLACK,
		} ;
	
	public static int nbr_of_events = 0;
	
	public static SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
	public static Random rand = new Random();
	
	protected String xml_comment = "\n\n"+
	"  HistoryGraphEvents: these are special events on your web site (e.g. opening, new marketing campaign, closing).\n"+
	"  The format is the following:\n"+
	"\n"+
	"    <HistoryGraphEvent name=\"event_name\" date=\"event_date\" [color=\"event_color\"]/>\n"+
	"\n"+
	"  date format is YYYYMMDD\n"+
	"  color format is 0xRRGGBB. The color attribute is not mandatory (automatic).\n";
	
	/**
	 * The first six events built this way take the listed colors in order, and any later one gets
	 * a random color. The three-argument constructor does not advance the counter.
	 */
	public HistoryGraphEvent() {
		// automatic color: predefined ones first, then random ones
		if(nbr_of_events<available_colors.length) this.color = available_colors[nbr_of_events];
		else this.color = new Color(rand.nextInt(0x1FFFFFF));
		nbr_of_events++;
	}
	
	public HistoryGraphEvent(Calendar date, String event_name, Color color) {
		this.date = date;
		this.event_name = event_name;
		this.color = color;
	}
	
	/**
	 * Returns the XML comment describing the history graph events.
	 */    
	public String getXMLComment() {
		return xml_comment;
	}
	
	public void setDefaultXMLComment(String comment)
	{
		xml_comment = comment;
	}
	
	
	public void setDateAsCalendar(Calendar c) {
		// Stores a clone, so later changes to the caller's Calendar do not move this event.
		this.date = (Calendar)c.clone();
	}
	
	public void setDate(String date_str) {
		try {
			// A string that cannot be parsed is rethrown wrapped in a RuntimeException.
			Date d = df.parse(date_str);
			this.date = Calendar.getInstance();
			this.date.setTime(d);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public String getDate() {
		return df.format(date.getTime());
	}
	
	public Calendar getCalendar() {
		return date;
	}
	
	public void setName(String name) { 
		this.event_name = name;
	}
	
	public String getName() {
		return event_name;
	}
	
	public void setColor(String color_str) {
		// Accepts the hex value with or without the 0x prefix; non-hex text makes parseInt throw.
		if(color_str.startsWith("0x")) color_str = color_str.substring(2);
		this.color = new Color(Integer.parseInt(color_str,16));
	}
	
	public void setColorAsColor(Color c) { this.color = c; }
	
	public String getColor() {
		// Drops the alpha bits and left-pads to six digits; for example, pure blue gives "ff",
		// then "0000ff", and the method returns "0x0000ff".
		String color_str = Integer.toHexString(color.getRGB() & 0xFFFFFF);
		if(color_str.length()<6) color_str = "000000".substring(color_str.length()) + color_str;
		return "0x"+color_str;
	}
	
	public Color getColorAsColor() { return color; }
	
	
	public int compareTo(Object o) {
    	// An object of another class compares as equal; otherwise the earlier event sorts first,
    	// by the difference in whole seconds.
    	if(o.getClass()!=this.getClass()) return 0;
    	HistoryGraphEvent event = (HistoryGraphEvent)o;
    	return (int)((this.getCalendar().getTimeInMillis() - event.getCalendar().getTimeInMillis())/1000);
    }

}
