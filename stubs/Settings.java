/*
 * Stand-in for an outside component: the full-version / purchase (licence, trial) service that
 * the game was built against. It has no package to be had, so this plain stand-in answers
 * "not purchased": fullVersion stays false, pendingMessage stays null, and init only keeps the
 * MIDlet it is given.
 */
import javax.microedition.midlet.MIDlet;

public class Settings {

    /** Whether the full version has been bought: never here. */
    public static boolean fullVersion = false;

    /** A message the purchase service wants sent; this stand-in never has one. */
    public static String pendingMessage = null;

    /** The MIDlet given to init. */
    static MIDlet midlet;

    public static void init(MIDlet m) {
        midlet = m;
    }
}
