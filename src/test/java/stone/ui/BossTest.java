package stone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.data.ItemSelector;
import stone.data.ItemStock;
import stone.main.Game;
import stone.main.MainCanvas;
import stone.util.ImageAssets;

public class BossTest {
    /**
     * The tower guard on course cou2 with the elder's token: fire on him, his talk, the refused
     * supply pack, the boss battle won. The map's drops are in the bag, his achievement is set, his
     * script goes on to the next course, and after walking out to the village and back up into the
     * tower he is gone: the hero walks through where he stood.
     */
    @Test
    public void aBeatenBossDropsIntoTheBagAndIsGoneForGood() {
        Game.newGame();
        Battles.course("cou2");
        ItemStock.addCount("g9", 1);
        Battles.goTo("mapta");
        Game.hold(Game.UP, 25);
        assertEquals("the guard blocks the way", 300, MainCanvas.gameState.offsetY);
        Battles.fireUntil("the boss battle", new Game.Condition() {
            public boolean holds() {
                return Game.scene() instanceof BattleScene;
            }
        });
        BattleScene battle = Battles.waitForBattle();
        assertTrue(battle.hasLeader);
        Battles.killAll(battle);
        Battles.leave(battle);
        Game.waitFor("the guard's script to go on", new Game.Condition() {
            public boolean holds() {
                return ItemSelector.current.key.equals("cou6-1");
            }
        });
        Battles.fireUntil("his last words", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.peekHistory().equals(ImageAssets.code12);
            }
        });
        assertTrue(MainCanvas.world.playerName.indexOf("g10,") >= 0);
        assertTrue(MainCanvas.world.playerName.indexOf("g8,") >= 0);
        assertEquals(MainCanvas.world.bossAchievementPoints, MainCanvas.world.achScore1);

        Game.walkInto("mapcun1", Game.DOWN);
        Game.walkInto("mapta", Game.UP);
        Game.hold(Game.UP, 25);
        assertTrue("walked past the guard's place", MainCanvas.gameState.offsetY < 300);
    }
}
