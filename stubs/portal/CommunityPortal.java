/*
 * Stand-in for the carrier's community portal (package portal), which cannot be had. open shows
 * nothing; it returns control to the game at once. mode 1 is the portal shown on exit, 0 the
 * portal opened from the title menu.
 */
package portal;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CommunityPortal {
    public static int mode = 0;

    /** How many times the portal was opened, in either mode. */
    public static int opened = 0;

    public static void open(MIDlet midlet, Display display, String gameId, String title,
            String channel, int width, int height, int leftSoftKey, int rightSoftKey) {
        opened++;
        System.out.println("[portal stand-in] mode " + mode + ": " + title);
    }
}
