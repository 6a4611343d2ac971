package stone.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import billing.Dialogs;
import stone.main.Game;
import stone.main.MainCanvas;
import stone.screen.FailureScreen;
import stone.screen.MainMenuScreen;
import stone.util.ImageAssets;

public class BattleLossTest {
    /**
     * A party worn down to 1 HP (as a won battle leaves its fallen) defends until every hero is
     * down: the revival offer goes to billing and is refused, the game-over screen types its text,
     * and a key leads back to the title menu.
     */
    @Test
    public void aWipeIsRefusedRevivalThenGameOverThenTheTitle() {
        Game.newGame();
        for (int i = 0; i < 3; i++) {
            Battles.hero(i).setHp(1);
        }
        BattleScene battle = Battles.encounter();
        while (Battles.turn(battle) != null) {
            Battles.command(3);
        }
        Battles.leave(battle);
        assertTrue(Game.scene() instanceof FailureScreen);
        assertTrue("the revival was offered", Dialogs.lastPrompt.indexOf("复活") >= 0);
        Battles.fireUntil("the title", new Game.Condition() {
            public boolean holds() {
                return Game.scene() instanceof MainMenuScreen;
            }
        });
        assertTrue(MainCanvas.peekHistory().equals(ImageAssets.code10));
        assertNull(MainCanvas.gameState);
    }
}
