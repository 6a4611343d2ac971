package stone.util;

import static org.junit.Assert.assertEquals;

import stone.main.Game;
import stone.main.MainCanvas;
import stone.screen.MainMenuScreen2;

/** Steps the save tests share: a new game, the in-game menu's slot pages, waiting for a map or a save. */
final class SaveSteps {
    static final int SAVE = 2, LOAD = 3;

    /** The title menu up, then a new game without its intro: the hero on the first map. */
    static void newGame() {
        Game.start();
        Game.waitForTop(ImageAssets.code10);
        new SaveLoadTask("newgame", "");
        waitForMap(null);
    }

    /** Behind the loading screen, as the game starts a change of map. */
    static void switchMap(String key) {
        Object old = MainCanvas.gameState.currentMap;
        MainCanvas.mapRenderer.nextLine();
        MainCanvas.setScene(MainCanvas.mapRenderer);
        new SaveLoadTask("switchmap", key);
        waitForMap(old);
    }

    /** Waits until a map other than old (a scene or a map record) is on screen and takes input. */
    static void waitForMap(final Object old) {
        Game.waitFor("a map", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.gameState != old && MainCanvas.gameState.currentMap != old
                        && Game.scene() == MainCanvas.gameState && MainCanvas.peekHistory().equals(ImageAssets.code12);
            }
        });
        Game.frames(2);
    }

    /** Waits for a save to change slot i's label from old. */
    static void waitForLabel(final int slot, final String old) {
        Game.waitFor("slot " + slot + " saved", new Game.Condition() {
            public boolean holds() {
                return !MainCanvas.world.slots[slot].equals(old);
            }
        });
        Game.frames(2);
    }

    /** From the map: the in-game menu (left soft key), 系统, then its entry SAVE or LOAD. */
    static MainMenuScreen2 openSlots(int entry) {
        Game.press(Game.SOFT_LEFT);
        MainMenuScreen2 menu = MainCanvas.gameState.menu;
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        for (int i = 0; i < entry; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertEquals(3, Game.intField(menu, "state"));
        assertEquals(entry, Game.intField(menu, "systemIndex"));
        return menu;
    }

    /** Backs out of the menu (right soft key) until the map takes input again. */
    static void closeMenu() {
        for (int i = 0; i < 5 && !MainCanvas.peekHistory().equals(ImageAssets.code12); i++) {
            Game.press(Game.SOFT_RIGHT);
        }
        assertEquals(ImageAssets.code12, MainCanvas.peekHistory());
    }
}
