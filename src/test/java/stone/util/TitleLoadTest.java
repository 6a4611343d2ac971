package stone.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stone.main.Game;
import stone.main.MainCanvas;

/** 返回标题 from a saved game, then 读取游戏 in the title menu's load panel. */
public class TitleLoadTest {
    @Test
    public void theTitlesLoadPanelLoadsASavedGame() {
        Game.newGame();
        SaveSteps.switchMap("mapcun1");
        MainCanvas.world.coins = 640;
        new SaveLoadTask("save", "0");
        SaveSteps.waitForLabel(0, "");
        Game.press(Game.FIRE); // closes 保存成功!
        MainCanvas.world.coins = 3;

        Game.press(Game.SOFT_LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        for (int i = 0; i < 5; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE); // 返回标题: 是否返回标题?
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.title();
        Game.press(Game.RIGHT); // 读取游戏
        Game.press(Game.FIRE);
        Game.press(Game.FIRE); // slot 0
        assertEquals("loadrecordfrommenu", MainCanvas.yesNoDialog.name);
        Game.press(Game.FIRE); // 是
        SaveSteps.waitForMap(null);
        assertEquals("mapcun1", MainCanvas.gameState.currentMap.key);
        assertEquals(640, MainCanvas.world.coins);
        assertEquals("[" + ImageAssets.code12 + "]", MainCanvas.history.toString());
    }
}
