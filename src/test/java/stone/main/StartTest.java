package stone.main;

import org.junit.Test;

import stone.screen.MainMenuScreen;
import stone.util.ImageAssets;

public class StartTest {
    @Test
    public void splashHandsOverToTheMusicQuestion() {
        Game.start();
        Game.waitForTop(ImageAssets.code10);
        Game.waitFor("the title menu", new Game.Condition() {
            public boolean holds() {
                return Game.scene() instanceof MainMenuScreen;
            }
        });
    }
}
