package stone.ui;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.main.Game;
import stone.main.MainCanvas;
import stone.screen.MainMenuScreen;
import stone.screen.StoryScreen;
import stone.util.ImageAssets;

public class EndingTest {
    /** The dragon on course cou6-1, beaten: the ending story, its second page, then the title. */
    @Test
    public void theFinalBossLeadsToTheStoryAndTheTitle() {
        Game.newGame();
        Battles.course("cou6-1");
        Battles.goTo("mapta");
        Game.walk(Game.UP, "the dragon", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.gameState.offsetY == 60; // right below his box
            }
        });
        Battles.fireUntil("the dragon's battle", new Game.Condition() {
            public boolean holds() {
                return Game.scene() instanceof BattleScene;
            }
        });
        BattleScene battle = Battles.waitForBattle();
        Battles.killAll(battle);
        Battles.leave(battle);
        assertTrue(Game.scene() instanceof StoryScreen);
        Battles.fireUntil("the title", new Game.Condition() {
            public boolean holds() {
                return Game.scene() instanceof MainMenuScreen;
            }
        });
        assertTrue(MainCanvas.peekHistory().equals(ImageAssets.code10));
    }
}
