package ch.galvovel.logpsychoanalyst.logformat;

import java.util.Vector;

public class LogFormatManager {
    private LogFormatManager() {
    } // Only static methods

    /**
     * Parsers add themselves from their static initialisers, so the list holds only loaded
     * classes, in load order.
     */
    private static final Vector list = new Vector();

    public static void register(LogFormat f) {
        list.add(f);
    } // end of register()

    /**
     * Returns the live list, not a copy.
     */
    public static Vector availableLogFormats() {
        return list;
    } // end of availableLogFormats()

} // end of class LogFormatManager
