package stone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.data.PlayerCharacter;
import stone.main.Game;
import stone.main.MainCanvas;

public class BattleWinTest {
    /**
     * A forest encounter won with attacks and spells: every hero gains the enemies' exp and levels
     * up (level 1 needs 30, the weakest enemy gives 30), the gold rises, and the hero stands on the
     * map where he stood.
     */
    @Test
    public void attackAndMagicWinExpGoldAndALevelBackOnTheMap() {
        Game.newGame();
        int x = MainCanvas.gameState.offsetX;
        int y = MainCanvas.gameState.offsetY;
        int coins = MainCanvas.world.coins;
        BattleScene battle = Battles.encounter();
        boolean cast = false;
        PlayerCharacter hero;
        while ((hero = Battles.turn(battle)) != null) {
            if (hero == Battles.hero(1) && hero.getMp() >= 8) {
                Battles.magic();
                cast = true;
            } else {
                Battles.attack();
            }
        }
        assertTrue("a spell was cast", cast);
        boolean[] alive = new boolean[3];
        for (int i = 0; i < 3; i++) {
            alive[i] = Battles.hero(i).level != 3;
        }
        Battles.leave(battle);
        Game.waitForMap();
        for (int i = 0; i < 3; i++) {
            assertEquals(alive[i] ? 2 : 1, Battles.hero(i).charLevel);
        }
        assertTrue(MainCanvas.world.coins > coins);
        assertEquals(x, MainCanvas.gameState.offsetX);
        assertEquals(y, MainCanvas.gameState.offsetY);
    }
}
