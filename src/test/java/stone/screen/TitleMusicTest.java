/*
 * Checks the title's music question (screenState 1): the left soft key turns music on and moves to
 * the carousel with the first item selected.
 */
package stone.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stone.main.Game;
import stone.util.MusicPlayer;

public class TitleMusicTest {
    @Test
    public void leftSoftKeyTurnsMusicOnAndShowsTheCarousel() {
        Game.title();
        MainMenuScreen menu = (MainMenuScreen) Game.scene();
        assertEquals(1, Game.intField(menu, "screenState"));
        Game.press(Game.SOFT_LEFT);
        assertEquals(1, MusicPlayer.musicState);
        assertEquals(2, Game.intField(menu, "screenState"));
        assertEquals(0, Game.intField(menu, "selectedItem"));
    }
}
