package stone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.ui.MapScene;
import stone.util.GameUtil;
import stone.util.ImageAssets;

public class MapTest {
    private static MapScene map() {
        return MainCanvas.gameState;
    }

    @Test
    public void theHeroWalksScrollsStopsAndTakesTheExitsBothWays() {
        Game.newGame();
        assertEquals("mapshu2", map().currentMap.key);
        // the exit below the start leads to the village, at its entry point
        Game.walkInto("mapcun1", Game.DOWN);
        assertEquals(40, map().offsetX);
        assertEquals(220, map().offsetY);

        // right: the hero walks, faces right and the view follows him
        int viewX = map().viewX;
        Game.hold(Game.RIGHT, 20);
        assertEquals(3, map().facing);
        assertTrue(map().offsetX > 120);
        assertTrue(map().viewX > viewX);
        assertEquals(map().offsetX + 8 - 120, map().viewX);
        // ... until the edge of the map stops him
        Game.hold(Game.RIGHT, 60);
        assertEquals(480 - 16, map().offsetX);
        assertEquals(480 - 240, map().viewX);
        int y = map().offsetY;
        Game.hold(Game.DOWN, 4);
        assertEquals(1, map().facing);
        assertTrue(map().offsetY > y);
        Game.hold(Game.UP, 8);
        assertEquals(0, map().facing);
        assertTrue(map().offsetY < y);
        Game.hold(Game.LEFT, 8);
        assertEquals(2, map().facing);
        assertTrue(map().offsetX < 480 - 16);

        // back west along the top edge... and through the exit on the left to the forest
        Game.walkInto("mapshu2", Game.LEFT);
        assertEquals(400, map().offsetX);
        assertEquals(400, map().offsetY);
    }

    @Test
    public void aTapWalksToAnObjectThatBlocksTheWay() {
        Game.newGame();
        Game.walkInto("mapcun1", Game.DOWN);
        // the elder stands at (96,150) in a 16x16 box; the view is at (0,76)
        Game.tap(104, 150 - 76 + 8);
        Game.waitFor("the elder's talk", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.peekHistory().equals(ImageAssets.code2);
            }
        });
        assertEquals(96, map().offsetX);
        assertEquals(148, map().offsetY); // the feet stop right below his box
        Game.finishTalk();
        Game.hold(Game.UP, 5);
        assertEquals(148, map().offsetY);
    }

    @Test
    public void theSoftKeysOpenAndCloseTheTwoMenus() {
        Game.newGame();
        Game.press(Game.SOFT_LEFT);
        assertEquals(ImageAssets.code4, MainCanvas.peekHistory());
        assertTrue(GameUtil.isVisible);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(ImageAssets.code12, MainCanvas.peekHistory());
        assertFalse(GameUtil.isVisible);

        // the same with taps on the two icons
        Game.tap(10, 310);
        assertEquals(ImageAssets.code4, MainCanvas.peekHistory());
        Game.tap(230, 310);
        assertEquals(ImageAssets.code12, MainCanvas.peekHistory());
        // the map walks again
        int x = map().offsetX;
        Game.hold(Game.LEFT, 3);
        assertTrue(map().offsetX < x);
    }
}
