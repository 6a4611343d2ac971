package stone.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import stone.data.ItemSelector;
import stone.ui.MapScene;
import stone.ui.TimedScene;
import stone.util.ImageAssets;

public class MapObjectsTest {
    private static MapScene map() {
        return MainCanvas.gameState;
    }

    private static void waitForTop(String code) {
        Game.waitForTop(code);
        Game.frames(2);
    }

    /** The village, with the view at (0,76) as the hero arrives. */
    private static void toVillage() {
        Game.newGame();
        Game.walkInto("mapcun1", Game.DOWN);
    }

    /** Taps the object named key where the map shows it. */
    private static void tapObject(String key) {
        stone.data.Callback object = (stone.data.Callback) map().lookup(key);
        Game.tap(object.boxX + 8 - map().viewX, object.boxY + 8 - map().viewY);
    }


    @Test
    public void theEldersTalkMovesTheQuestOn() {
        toVillage();
        String before = ItemSelector.getCurrentItemNpcLabel();
        tapObject("elder");
        waitForTop(ImageAssets.code2);
        Object talk = Game.field(map(), "talkBox");
        Image portrait = (Image) Game.field(talk, "portrait");
        assertNotNull(portrait);
        assertEquals(96, portrait.getWidth());
        Game.finishTalk();

        assertEquals("cou2", ItemSelector.current.key);
        assertEquals(1, Game.count("g9"));
        assertTrue(!ItemSelector.getCurrentItemNpcLabel().equals(before));
        // the elder's script went on past its stop: his next talk is the short one, and the save
        // section keeps it
        assertEquals("talk:elder2_g", Game.field(map(), "objects") == null ? "" : elder().actions);
        assertTrue(MainCanvas.world.itemData.indexOf("cou2|1") >= 0);
        Game.press(Game.FIRE);
        waitForTop(ImageAssets.code2);
        Game.finishTalk();
        assertEquals("cou2", ItemSelector.current.key);
        assertEquals(1, Game.count("g9"));
    }

    private static stone.data.Callback elder() {
        return (stone.data.Callback) map().lookup("elder");
    }

    @Test
    public void theShopBuysAndSellsForCoins() {
        toVillage();
        tapObject("seller");
        waitForTop(ImageAssets.code2);
        Game.finishTalk();
        waitForTop(ImageAssets.code3);
        assertEquals(0, MainCanvas.world.coins);

        // no coins: buying the first good offers the paid coins, which are refused
        Game.press(Game.FIRE);
        Game.frames(5);
        assertEquals(0, MainCanvas.world.coins);
        assertEquals(5, Game.count("g1"));

        // the sell tab: one potion brings half its cost
        Game.press(Game.RIGHT);
        sell();
        assertEquals(12, MainCanvas.world.coins);
        assertEquals(4, Game.count("g1"));
        sell();
        sell();
        assertEquals(36, MainCanvas.world.coins);

        // back to the buy tab: the potion costs 25
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        waitForTop(ImageAssets.code6);
        Game.press(Game.SOFT_LEFT);
        assertEquals(11, MainCanvas.world.coins);
        assertEquals(3, Game.count("g1"));
        assertEquals(ImageAssets.code3, MainCanvas.peekHistory());

        // closing gives the map back
        Game.press(Game.SOFT_RIGHT);
        waitForTop(ImageAssets.code12);
        assertEquals(null, Game.field(map(), "shop"));
    }

    private static void sell() {
        Game.press(Game.FIRE);
        waitForTop(ImageAssets.code6);
        Game.press(Game.SOFT_LEFT);
        waitForTop(ImageAssets.code3);
    }

    @Test
    public void questItemsAndOnlyOneItemsAreRefused() {
        toVillage();
        tapObject("elder");
        waitForTop(ImageAssets.code2);
        Game.finishTalk(); // the elder gives g9
        tapObject("seller");
        waitForTop(ImageAssets.code2);
        Game.finishTalk();
        waitForTop(ImageAssets.code3);
        Game.press(Game.RIGHT);
        // the bag: g1, g2, g9: the quest item cannot be sold
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        waitForTop(ImageAssets.code9); // 任务物品不能买卖!
        assertEquals(1, Game.count("g9"));
        assertEquals(0, MainCanvas.world.coins);
        // the key that closes the message moves the selection: sell five potions, buy the
        // amulet (30), then it cannot be bought a second time
        Game.press(Game.UP);
        Game.press(Game.UP);
        for (int i = 0; i < 5; i++) {
            sell();
        }
        assertEquals(60, MainCanvas.world.coins);
        Game.press(Game.LEFT);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.DOWN); // the amulet is the fourth good
        }
        Game.press(Game.FIRE);
        waitForTop(ImageAssets.code6);
        Game.press(Game.SOFT_LEFT);
        assertEquals(30, MainCanvas.world.coins);
        assertEquals(1, Game.count("g11"));
        Game.press(Game.FIRE);
        waitForTop(ImageAssets.code9); // 该物品只能拥有一个!
        assertEquals(30, MainCanvas.world.coins);
        assertEquals(1, Game.count("g11"));
    }

    @Test
    public void theInnkeepersNightEndsBackOnTheMap() {
        toVillage();
        tapObject("keeper");
        waitForTop(ImageAssets.code2);
        while (!(Game.scene() instanceof TimedScene)) {
            Game.press(Game.FIRE);
        }
        Game.waitForMap();
        assertEquals("mapcun1", map().currentMap.key);
    }
}
