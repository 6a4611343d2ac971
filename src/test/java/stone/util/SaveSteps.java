package stone.util;

import static org.junit.Assert.assertEquals;

import stone.main.Game;
import stone.main.MainCanvas;
import stone.screen.InGameMenuScreen;

/** Steps the save tests share: the in-game menu's slot pages, a change of map, waiting for a load or a save. */
final class SaveSteps {
    static final int SAVE = 2, LOAD = 3;

    /** Behind the loading screen, as the game starts a change of map. */
    static void switchMap(String key) {
        MainCanvas.loadingScene.nextLine();
        MainCanvas.setScene(MainCanvas.loadingScene);
        new SaveLoadTask("switchmap", key);
        waitForMap(MainCanvas.gameState.currentMap);
    }

    /** Waits until a map other than old (a map scene, a map record or null) is on screen and takes input. */
    static void waitForMap(final Object old) {
        Game.waitFor("another map", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.gameState != old && MainCanvas.gameState.currentMap != old;
            }
        });
        Game.waitForMap();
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
    static InGameMenuScreen openSlots(int entry) {
        Game.press(Game.SOFT_LEFT);
        InGameMenuScreen menu = MainCanvas.gameState.menu;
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
