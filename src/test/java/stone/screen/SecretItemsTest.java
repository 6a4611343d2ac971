/*
 * Tests the secret-item list that the right soft key opens on the map. The tests check which rows
 * carry marks, which row is refused outside battle, which rows raise a billing prompt, and the
 * level cap on the level-up row. Each test reaches the list through open(), which also clears
 * billing.Dialogs.lastPrompt, so a prompt check sees only prompts raised after that point.
 */
package stone.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import stone.data.TaskRequest;
import stone.main.Game;
import stone.main.MainCanvas;
import stone.util.GameUtil;
import stone.util.ImageAssets;

/** 独门秘笈 (ItemMenuScreen(1)), opened with the right soft key on the map. */
public class SecretItemsTest {
    /**
     * Asserts that the right soft key pushed code1 onto the history, then reads the private
     * itemMenu field of the game state by reflection.
     */
    private static ItemMenuScreen open() {
        Game.onMap();
        // Cleared first, so waitForPrompt cannot be satisfied by a prompt left over from an
        // earlier test.
        billing.Dialogs.lastPrompt = "";
        Game.press(Game.SOFT_RIGHT);
        assertEquals(ImageAssets.code1, MainCanvas.peekHistory());
        return (ItemMenuScreen) Game.field(MainCanvas.gameState, "itemMenu");
    }

    /**
     * Polls until the last billing prompt equals prompt exactly; the label names the wait if it
     * times out.
     */
    private static void waitForPrompt(final String prompt) {
        Game.waitFor("the offer " + prompt, new Game.Condition() {
            public boolean holds() {
                return billing.Dialogs.lastPrompt.equals(prompt);
            }
        });
    }

    @Test
    public void listWithMarksRefusesBattleItemsAndOffersTheRest() {
        Game.onMap();
        // mapIndex is written after reaching the map and before open(), so the list is drawn with
        // map 2 in place.
        MainCanvas.world.mapIndex = 2;
        Image panel = (Image) Game.field(open(), "menuImage");
        assertTrue(Game.textAt(panel, "双倍经验[已激活]", 8, 52, 160));
        assertTrue(Game.textAt(panel, "双倍金币", 8, 70, 160));
        assertTrue(Game.textAt(panel, "原地复活[限战斗中使用]", 8, 124, 160));
        // Five downs from the first row reach the battle-only entry; fire there shows the refusal
        // and changes no coins.
        for (int i = 0; i < 5; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows("只能在战斗中使用!"));
        for (int i = 0; i < 5; i++) {
            Game.press(Game.UP);
        }
        // Coins are read before the first row's offer so the assertion after the refusal proves
        // the offer took nothing.
        int coins = MainCanvas.world.coins;
        Game.press(Game.FIRE);
        waitForPrompt("购买金币");
        // The refusal text is settings[7], awaited rather than asserted at once because it appears
        // only after the prompt.
        Game.waitFor("the refusal", new Game.Condition() {
            public boolean holds() {
                return Game.messageShows(TaskRequest.settings[7]);
            }
        });
        assertEquals(coins, MainCanvas.world.coins);
        // The right soft key closes the list: GameUtil.isActive turns false and code12 is back on
        // top of the history.
        Game.press(Game.SOFT_RIGHT);
        assertFalse(GameUtil.isActive);
        assertEquals(ImageAssets.code12, MainCanvas.peekHistory());
    }

    @Test
    public void activationsArePromptedAsSuchAndLevelUpStopsAt19() {
        open();
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        waitForPrompt("激活双倍经验");
        for (int i = 0; i < 3; i++) {
            Menus.role(i).charLevel = 19;
        }
        // Cleared again, so the final empty-prompt check proves that the capped level-up row
        // raised no offer.
        billing.Dialogs.lastPrompt = "";
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows(GameUtil.replaceAll(TaskRequest.settings[6], "[level]", "19"), "19"));
        Game.frames(3);
        assertEquals("", billing.Dialogs.lastPrompt);
    }
}
