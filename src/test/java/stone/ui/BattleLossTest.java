package stone.ui;

import static org.junit.Assert.assertEquals;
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

    /**
     * Paid (test code alone switches the billing stand-in), the same wipe brings every hero back
     * and the battle goes on.
     */
    @Test
    public void aPaidRevivalBringsThePartyBackIntoTheBattle() {
        Game.newGame();
        for (int i = 0; i < 3; i++) {
            Battles.hero(i).setHp(1);
        }
        Dialogs.paid = true;
        final BattleScene battle = Battles.encounter();
        Dialogs.lastPrompt = "";
        while (Dialogs.lastPrompt.indexOf("复活") < 0) {
            Battles.turn(battle);
            if (Dialogs.lastPrompt.indexOf("复活") < 0) {
                Battles.command(3);
            }
        }
        Game.waitFor("the revival", new Game.Condition() {
            public boolean holds() {
                for (int i = 0; i < 3; i++) {
                    if (Battles.hero(i).getHp() == 0) {
                        return false;
                    }
                }
                return true;
            }
        });
        assertEquals(battle, Game.scene());
        assertTrue(Game.messageShows("全体复活成功!"));
        Battles.end(battle);
        Dialogs.paid = false;
    }
}
