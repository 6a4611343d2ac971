package stone.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stone.main.Game;
import stone.main.MainCanvas;

public class BattleEscapeTest {
    /**
     * Escape, tried turn after turn until it works: back on the map where the hero stood, no
     * reward.
     */
    @Test
    public void anEscapeLeadsBackToTheMapWithoutReward() {
        Game.newGame();
        int x = MainCanvas.gameState.offsetX;
        int y = MainCanvas.gameState.offsetY;
        int coins = MainCanvas.world.coins;
        BattleScene battle = Battles.encounter();
        while (Battles.turn(battle) != null) {
            Battles.command(4);
        }
        Game.waitForMap();
        assertEquals(coins, MainCanvas.world.coins);
        assertEquals(1, Battles.hero(0).charLevel);
        assertEquals(x, MainCanvas.gameState.offsetX);
        assertEquals(y, MainCanvas.gameState.offsetY);
    }
}
