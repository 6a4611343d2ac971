package stone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import stone.main.Game;
import stone.main.MainCanvas;
import stone.ui.MapScene;

/** 保存游戏 and 读取游戏 in the in-game menu, with keys as a player uses them. */
public class SaveMenuTest {
    @BeforeClass
    public static void onTheFirstMap() {
        Game.newGame();
    }

    @Test
    public void saveIntoAFreeSlotAndLoadItBack() {
        MainCanvas.world.slots[0] = "";
        MainCanvas.world.coins = 500;
        SaveSteps.openSlots(SaveSteps.SAVE);
        Game.press(Game.FIRE);
        SaveSteps.waitForLabel(0, "");
        String label = MainCanvas.world.slots[0];
        assertTrue(label, label.startsWith("1.密林 ") && label.endsWith("\\卡拉蒙1级 艾琳1级\\布鲁1级 金币:500"));
        assertTrue(Game.messageShows("保存成功!"));
        SaveSteps.closeMenu();

        MainCanvas.world.coins = 1;
        MapScene before = MainCanvas.gameState;
        SaveSteps.openSlots(SaveSteps.LOAD);
        Game.press(Game.FIRE);
        assertEquals("loadrecord", MainCanvas.yesNoDialog.name);
        Game.press(Game.FIRE); // 是
        SaveSteps.waitForMap(before);
        assertEquals(500, MainCanvas.world.coins);
        // the loaded map starts clean: no menu, no overlay, and the keys walk the hero again
        assertEquals("[" + ImageAssets.code12 + "]", MainCanvas.history.toString());
        assertNull(MainCanvas.gameState.menu);
        assertFalse(GameUtil.isVisible);
        int x = MainCanvas.gameState.offsetX;
        Game.hold(Game.RIGHT, 3);
        assertTrue(MainCanvas.gameState.offsetX > x);
    }

    @Test
    public void aUsedSlotIsOverwrittenOnlyAfterTheQuestion() {
        MainCanvas.world.coins = 800;
        String old = MainCanvas.world.slots[0];
        new SaveLoadTask("save", "0");
        SaveSteps.waitForLabel(0, old);
        Game.press(Game.FIRE); // closes 保存成功!
        String saved = MainCanvas.world.slots[0];

        MainCanvas.world.coins = 900;
        SaveSteps.openSlots(SaveSteps.SAVE);
        Game.press(Game.FIRE);
        assertEquals("saverecord", MainCanvas.yesNoDialog.name);
        assertEquals("是否确定覆盖?", Game.field(MainCanvas.yesNoDialog, "title"));
        Game.press(Game.FIRE); // the cursor starts on 否
        Game.frames(25);
        assertEquals(saved, MainCanvas.world.slots[0]);

        Game.press(Game.FIRE);
        Game.press(Game.LEFT);
        Game.press(Game.FIRE); // 是
        SaveSteps.waitForLabel(0, saved);
        assertTrue(MainCanvas.world.slots[0], MainCanvas.world.slots[0].endsWith("金币:900"));
        SaveSteps.closeMenu();
    }
}
