/*
 * Plays a new game from the title screen to the first map and checks the party it starts with.
 * Answering the music question and firing on the carousel leads into the intro scene. Fire then
 * skips the crawl and pages the cutscene until the map scene is on top. After that, the map key,
 * the current quest entry, each member's level and worn items, and the bag string held in
 * playerName are compared with fixed values.
 */
package stone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.data.ItemSelector;
import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.screen.StartSequenceScreen;

public class NewGameTest {
    @Test
    public void startGameRunsTheIntroIntoTheFirstMapWithTheParty() {
        Game.title();
        Game.press(Game.SOFT_LEFT); // music: yes, then the carousel on 开始游戏
        Game.press(Game.FIRE);
        Game.waitFor("the intro", new Game.Condition() {
            public boolean holds() {
                return Game.scene() instanceof StartSequenceScreen;
            }
        });
        Game.frames(5);
        Game.press(Game.FIRE); // skips the crawl
        // the cutscene's two dialogues page on fire until the loading screen hands over the map
        long end = System.currentTimeMillis() + 60000;
        while (!(MainCanvas.gameState != null && Game.scene() == MainCanvas.gameState)
                && System.currentTimeMillis() < end) {
            Game.press(Game.FIRE);
            Game.frames(3);
        }
        Game.waitForMap();

        assertEquals("mapshu2", MainCanvas.gameState.currentMap.key);
        assertEquals("cou1", ItemSelector.current.key);
        assertEquals(3, Party.active.size());
        // Row i holds the two items member i wears, in slot 1 and slot 3.
        String[][] worn = { { "ga1", "ga2" }, { "gb1", "gb2" }, { "gc1", "gc2" } };
        for (int i = 0; i < 3; i++) {
            PlayerCharacter member = (PlayerCharacter) Party.active.elementAt(i);
            assertEquals(1, member.charLevel);
            assertEquals(worn[i][0], member.equipped[1]);
            assertEquals(worn[i][1], member.equipped[3]);
            assertTrue(member.getHp() > 0);
        }
        // the starting equipment left the bag, the potions stayed
        assertEquals("g1,体力药水,5,2,-1,25|g2,魔法药水,5,2,-1,25", MainCanvas.world.playerName);
    }
}
