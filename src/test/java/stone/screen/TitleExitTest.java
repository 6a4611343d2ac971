/*
 * Answers yes to the title's exit question, reached by the right soft key, LEFT and fire. The test
 * waits for the MIDlet to be destroyed, then asserts that the portal opened once, in mode 1.
 */
package stone.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import portal.CommunityPortal;
import stone.main.Game;
import stone.main.MainCanvas;

public class TitleExitTest {
    @Test
    public void exitAnsweredYesShowsThePortalInExitModeAndEndsTheMidlet() {
        Game.title();
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.tap(90, 98); // 是
        Game.waitFor("the MIDlet to end", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.midlet.destroyed;
            }
        });
        assertEquals(1, CommunityPortal.mode);
        assertEquals(1, CommunityPortal.opened);
    }
}
