package stone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.screen.MainMenuScreen;
import stone.util.ImageAssets;

public class StartTest {
    @Test
    public void splashHandsOverToTheMusicQuestion() {
        Game.title();
        assertEquals(ImageAssets.code10, MainCanvas.peekHistory());
        assertTrue(Game.scene() instanceof MainMenuScreen);
    }
}
