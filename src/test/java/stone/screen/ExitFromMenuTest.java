/*
 * Opens menu page 5, chooses its exit entry, answers the confirm dialog with the left option and
 * checks that the midlet is destroyed.
 */
package stone.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.main.Game;
import stone.main.MainCanvas;
import stone.util.ImageAssets;

public class ExitFromMenuTest {
    @Test
    public void exitGameAsksFirstThenEndsTheMidlet() {
        Menus.open(5);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        // code6 is the confirm dialog, so exit is asked before anything ends.
        assertEquals(ImageAssets.code6, MainCanvas.peekHistory());
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        assertTrue(MainCanvas.midlet.destroyed);
    }
}
