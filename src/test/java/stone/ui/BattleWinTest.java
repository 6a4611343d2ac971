package stone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.data.PlayerCharacter;
import stone.main.Game;
import stone.main.MainCanvas;

public class BattleWinTest {
    /**
     * Forest encounters won with attacks and spells (another encounter when the first falls before
     * the mage's turn): after the first win every hero standing has levelled up (level 1 needs 30,
     * the weakest enemy gives 30), the gold has risen, and the hero stands where he stood.
     */
    @Test
    public void attackAndMagicWinExpGoldAndALevelBackOnTheMap() {
        Game.newGame();
        int x = MainCanvas.gameState.offsetX;
        int y = MainCanvas.gameState.offsetY;
        int coins = MainCanvas.world.coins;
        boolean first = true;
        boolean cast = false;
        do {
            BattleScene battle = Battles.encounter();
            PlayerCharacter hero;
            while ((hero = Battles.turn(battle)) != null) {
                if (hero == Battles.hero(1) && hero.getMp() >= 8) {
                    Battles.magic();
                    cast = true;
                } else {
                    Battles.attack();
                }
            }
            boolean[] standing = new boolean[3];
            for (int i = 0; i < 3; i++) {
                standing[i] = Battles.hero(i).level != 3;
            }
            Battles.leave(battle);
            Game.waitForMap();
            for (int i = 0; first && i < 3; i++) {
                assertEquals(standing[i] ? 2 : 1, Battles.hero(i).charLevel);
            }
            first = false;
        } while (!cast);
        assertTrue(MainCanvas.world.coins > coins);
        assertEquals(x, MainCanvas.gameState.offsetX);
        assertEquals(y, MainCanvas.gameState.offsetY);
    }
}
