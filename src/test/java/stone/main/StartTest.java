package stone.main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.screen.MainMenuScreen;
import stone.util.ImageAssets;

public class StartTest {
    @Test
    public void splashHandsOverToTheMusicQuestion() {
        Game.start();
        Game.waitForTop(ImageAssets.code10);
        assertTrue(Game.scene() instanceof MainMenuScreen);
    }
}
