/*
 * Checks that every paid offer changes nothing while Dialogs.paid is false, and grants its reward
 * once it is true. Each offer runs through a TaskRequest built and executed by send. state()
 * snapshots every field a reward could touch, so an unpaid run is proved harmless by comparing two
 * snapshots. The ship test reaches the same gate by walking onto the pier's exit instead of
 * sending an id.
 */
package stone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import billing.Dialogs;
import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.data.TaskRequest;
import stone.ui.Buff;
import stone.util.SaveManager;

public class PaidOffersTest {
    private static SaveManager world() {
        return MainCanvas.world;
    }


    /**
     * The endpoint and message are set to fixed one-character values so execute has both to work
     * with. The returned task's state is 1 for a refused offer and 0 for a granted one, as the
     * asserts below read it.
     */
    private static TaskRequest send(String id) {
        TaskRequest task = new TaskRequest(id, 1);
        task.endpoint = "?";
        task.message = "!";
        task.execute();
        return task;
    }

    /** The state every reward would change. */
    private static String state() {
        StringBuffer s = new StringBuffer();
        s.append(world().coins).append(' ').append(world().mapIndex).append(' ').append(world().level)
                .append(' ').append(world().chapter).append(' ').append(world().starCount).append(' ')
                .append(world().equippedSlot).append(' ').append(world().playerName).append(' ')
                .append(Game.field(world(), "equipData"));
        for (int i = 0; i < Party.active.size(); i++) {
            s.append(' ').append(((PlayerCharacter) Party.active.elementAt(i)).charLevel);
        }
        return s.toString();
    }

    /**
     * The ids sent by the unpaid loop; the paid half sends all but 20001 again.
     */
    private static final String[] OFFERS = { "10001", "100011", "10002", "10003", "10004", "10005",
            "10008", "90001", "20001", "30001" };

    @Test
    public void theShipIsOfferedAtItsExitAndRefusedUnpaid() {
        Game.newGame();
        Game.walkInto("mapcun1", Game.DOWN);
        Game.walk(Game.RIGHT, "the pier's column", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.gameState.offsetX >= 216;
            }
        });
        // While unpaid, walking down at the pier's column stops on the refusal message, and the
        // map, the coins and equipData stay as they were.
        Game.walk(Game.DOWN, "the refusal at the pier's exit", new Game.Condition() {
            public boolean holds() {
                return Game.messageShows(TaskRequest.settings[5]);
            }
        });
        assertEquals("mapcun1", MainCanvas.gameState.currentMap.key);
        assertTrue(Game.messageShows(TaskRequest.settings[5]));
        assertEquals(0, world().coins);
        assertEquals("", Game.field(world(), "equipData"));

        // paid (test code alone switches the stand-in), the same exit opens the ship
        Dialogs.paid = true;
        // Stepping up first leaves the exit, so walking down again triggers it afresh.
        Game.hold(Game.UP, 3);
        Game.walkInto("mapchuan1", Game.DOWN);
        Dialogs.paid = false;
        assertEquals(3000, world().coins);
        assertEquals(1, Game.count("g7"));
        // A record keyed "Map"/"mapchuan1" is restored from the save to show the ship map was
        // entered; sortOrder 1 is what the save holds for it.
        Buff ship = new Buff(MainCanvas.gameState);
        ship.parentKey = "Map";
        ship.key = "mapchuan1";
        world().restoreEntry(ship);
        assertEquals(1, ship.sortOrder);
    }

    @Test
    public void unpaidOffersGrantNothingAndPaidOnesGrantTheirReward() {
        Game.newGame();
        String before = state();
        for (int i = 0; i < OFFERS.length; i++) {
            assertEquals(OFFERS[i], 1, send(OFFERS[i]).state);
            assertEquals(OFFERS[i], before, state());
        }

        Dialogs.paid = true;
        assertEquals(0, send("10001").state);
        assertEquals(15000, world().coins);
        send("100011");
        assertEquals(22000, world().coins);
        send("10002");
        assertEquals(2, world().mapIndex);
        send("10003");
        assertEquals(2, world().level);
        send("10004");
        for (int i = 0; i < Party.active.size(); i++) {
            assertEquals(2, ((PlayerCharacter) Party.active.elementAt(i)).charLevel);
        }
        send("10005");
        assertEquals(3, world().chapter);
        send("10008");
        assertEquals(34000, world().coins);
        assertEquals(4, Game.count("g7"));
        assertEquals(4, Game.count("g8"));
        send("90001");
        assertEquals(1, world().starCount);
        send("30001");
        assertEquals(1, world().equippedSlot);
        assertEquals(35000, world().coins);
        Dialogs.paid = false;
    }
}
