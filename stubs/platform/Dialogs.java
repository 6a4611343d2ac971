/*
 * Stand-in for the carrier platform's score dialog (package platform), which cannot be had. The
 * real one asks the player to hand the score to the platform; this one accepts at once and
 * returns control to the game.
 */
package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Dialogs {
    public static boolean confirm(MIDlet midlet, Display display, String message, String appId,
            String score, String scoreName) {
        System.out.println("[platform stand-in] " + message + " " + scoreName + "=" + score);
        return true;
    }
}
