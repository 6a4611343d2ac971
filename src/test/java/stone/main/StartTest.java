/*
 * Checks the first screen after start-up: the splash hands over to the main menu, and fire answers
 * the music question.
 */
package stone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.screen.MainMenuScreen;
import stone.util.ImageAssets;
import stone.util.MusicPlayer;

public class StartTest {
    @Test
    public void splashHandsOverToTheMusicQuestion() {
        Game.title();
        assertEquals(ImageAssets.code10, MainCanvas.peekHistory());
        assertTrue(Game.scene() instanceof MainMenuScreen);
        // fire answers the question yes, as the left soft key does
        Game.press(Game.FIRE);
        assertEquals(1, MusicPlayer.musicState);
        // screenState 2 is the state the menu moves to once the question is answered.
        assertEquals(2, Game.intField(Game.scene(), "screenState"));
    }
}
