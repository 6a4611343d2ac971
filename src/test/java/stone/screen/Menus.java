package stone.screen;

import javax.microedition.lcdui.Image;

import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.main.Game;
import stone.main.MainCanvas;
import stone.util.ImageAssets;

/** The in-game menu as the tests reach it: from the map, with keys. */
final class Menus {
    /** Opens the menu with the left soft key and enters page (the 2x3 grid, 0 人物 .. 5 系统). */
    static InGameMenuScreen open(int page) {
        Game.onMap();
        Game.press(Game.SOFT_LEFT);
        Game.waitForTop(ImageAssets.code4);
        if (page % 2 == 1) {
            Game.press(Game.RIGHT);
        }
        for (int i = 0; i < page / 2; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        return MainCanvas.gameState.menu;
    }

    static boolean popupOpen(InGameMenuScreen menu) {
        return ((Boolean) Game.field(menu, "popupOpen")).booleanValue();
    }

    /** The menu's 172x204 panel as drawn. */
    static Image panel(InGameMenuScreen menu) {
        return (Image) Game.field(menu, "backImage");
    }

    static PlayerCharacter role(int i) {
        return (PlayerCharacter) Party.active.elementAt(i);
    }
}
