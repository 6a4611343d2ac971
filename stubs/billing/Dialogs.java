/*
 * Stand-in for the carrier's SMS billing SDK (package billing), which cannot be had. It keeps
 * only the two calls the game makes. Every request is answered unpaid: nothing is sent and no
 * reward may follow. Only test code sets paid, to check the game's reward branches.
 */
package billing;

import javax.microedition.midlet.MIDlet;

public final class Dialogs {
    /** Set by tests alone; the game never changes it. */
    public static boolean paid = false;

    /** The prompt of the last offer, as the carrier's confirmation screen would show it. */
    public static String lastPrompt = "";

    public static boolean sendRequest(MIDlet midlet, Object config, String prompt, String serviceId,
            String requestId, String units, int count, boolean silent) {
        lastPrompt = prompt;
        System.out.println("[billing stand-in] " + requestId + " x" + count + ": " + prompt
                + (paid ? " -> paid" : " -> unpaid"));
        return paid;
    }

    public static void markSent(String requestId, int state) {
        System.out.println("[billing stand-in] " + requestId + " marked sent (" + state + ")");
    }
}
