/*
 * Stand-in for the carrier's SMS billing SDK (package billing), which cannot be had. It keeps
 * only the two calls the game makes. Each offer shows its prompt for a moment, as the carrier's
 * confirmation screen would, and is answered unpaid: nothing is sent and no reward may follow.
 * Only test code sets paid, to check the game's reward branches.
 */
package billing;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Dialogs {
    /** Set by tests alone; the game never changes it. */
    public static boolean paid = false;

    /** The prompt of the last offer, as the carrier's confirmation screen would show it. */
    public static String lastPrompt = "";

    public static boolean sendRequest(MIDlet midlet, Object config, String prompt, String serviceId,
            String requestId, String units, int count, boolean silent) {
        lastPrompt = prompt;
        Display display = Display.getDisplay(midlet);
        Displayable game = display.getCurrent();
        if (game != null && !(game instanceof Alert)) {
            Alert alert = new Alert("", prompt + (paid ? "" : "\n(未付费)"), null, AlertType.INFO);
            alert.setTimeout(1500);
            display.setCurrent(alert, game);
            // the carrier's screen is modal: the caller waits while it shows
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("[billing stand-in] " + requestId + " x" + count + ": " + prompt
                + (paid ? " -> paid" : " -> unpaid"));
        return paid;
    }

    public static void markSent(String requestId, int state) {
        System.out.println("[billing stand-in] " + requestId + " marked sent (" + state + ")");
    }
}
