package stone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import stone.data.Callback;
import stone.data.ItemFactory;
import stone.data.ItemSelector;
import stone.data.ItemStock;
import stone.data.LevelManager;
import stone.data.Monster;
import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.data.ShopItemLoader;
import stone.data.TaskRequest;
import stone.main.Game;
import stone.main.MainCanvas;
import stone.ui.Buff;
import stone.ui.MapScene;

/** The rules saving and loading rest on: locked and empty slots, what a slot keeps, the sections. */
public class SaveRulesTest {
    @BeforeClass
    public static void onTheFirstMap() {
        Game.newGame();
    }

    @Test
    public void aLockedSlotOffersThePaidActivationAndStaysLockedWhenUnpaid() {
        assertEquals(1, MainCanvas.world.chapter);
        SaveSteps.openSlots(SaveSteps.SAVE);
        Game.press(Game.DOWN); // slot 2: <未激活>
        Game.press(Game.FIRE);
        Game.waitFor("the refusal", new Game.Condition() {
            public boolean holds() {
                return Game.messageShows(TaskRequest.settings[15]); // 开启存档位置未成功!
            }
        });
        assertEquals(TaskRequest.settings[14], billing.Dialogs.lastPrompt); // 是否开启全部存档位置?
        assertEquals(1, MainCanvas.world.chapter);
        assertEquals("", MainCanvas.world.slots[1]);
        SaveSteps.closeMenu();
    }

    @Test
    public void anEmptySlotIsNotLoaded() {
        MapScene map = MainCanvas.gameState;
        SaveSteps.openSlots(SaveSteps.LOAD);
        Game.press(Game.UP); // slot 3, never saved
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows("空存档,无法载入!"));
        assertFalse(MainCanvas.history.contains(ImageAssets.code6));
        SaveSteps.closeMenu();
        assertSame(map, MainCanvas.gameState);
    }

    private static String snapshot() {
        SaveManager w = MainCanvas.world;
        MapScene map = MainCanvas.gameState;
        StringBuffer s = new StringBuffer();
        s.append(map.currentMap.key + " " + map.offsetX + "," + map.offsetY + " facing " + map.facing + " hero "
                + map.hero.key + "\n");
        for (int i = 0; i < Party.active.size(); i++) {
            PlayerCharacter pc = (PlayerCharacter) Party.active.elementAt(i);
            s.append(pc.key + " level " + pc.charLevel + " hp " + pc.getHp() + " mp " + pc.getMp() + " exp " + pc.exp
                    + "/" + pc.expCap + " turn every " + pc.staminaLimit + " ms, worn");
            for (int j = 0; j < pc.equipped.length; j++) {
                s.append(" " + pc.equipped[j]);
            }
            for (int j = 0; j < 14; j++) {
                s.append((j == 0 ? " stats " : ",") + pc.stats[j]);
            }
            for (int j = 0; j < 14; j++) {
                s.append((j == 0 ? " from equipment " : ",") + pc.baseStats[j]);
            }
            s.append("\n");
        }
        s.append("inventory " + w.playerName + "\ncoins " + w.coins + " course " + ItemSelector.current.key + ":"
                + ItemSelector.current.sortOrder + " pending " + ItemSelector.pendingCode + " chapter "
                + ShopItemLoader.current.key + "\n");
        s.append("monsters " + w.monsterData + "\ncourses " + w.itemData + "\nnpcs " + w.skillData + "\nmaps "
                + w.equipData + "\n");
        s.append(w.difficulty + " " + w.mapIndex + " " + w.level + " " + w.equippedSlot + " " + w.achScore1 + " "
                + w.achScore5 + " " + w.achScore9 + " " + w.platformScore + " " + w.killEnemy + " "
                + w.uploadedScore + " " + w.sayGuideShown);
        return s.toString();
    }

    @Test
    public void everySavedValueComesBack() {
        SaveSteps.switchMap("mapcun1");
        Game.hold(Game.DOWN, 3);
        Game.press(Game.LEFT);
        SaveManager w = MainCanvas.world;
        w.coins = 1234;
        PlayerCharacter first = (PlayerCharacter) Party.active.elementAt(0);
        first.exp = first.expCap;
        LevelManager.levelUp(first);
        first.exp = 7;
        first.setHp(50);
        first.setMp(3);
        Party.unequip((PlayerCharacter) Party.active.elementAt(1), 3);
        ItemStock.addCount("g1", 2);
        ItemSelector.current.sortOrder = 2;
        w.saveEntry(ItemSelector.current);
        ItemSelector.select("cou2");
        ItemSelector.current.sortOrder = 1;
        w.saveEntry(ItemSelector.current);
        ItemSelector.pendingCode = "quest_2";
        Callback elder = ItemFactory.createItem(GameUtil.loadText("mapcun1"), "elder", 16, 32, 0);
        elder.actions = "talk:elder2_g";
        w.saveEntry(elder);
        Buff ship = new Buff(MainCanvas.gameState);
        ship.parentKey = "Map";
        ship.key = "mapchuan1";
        ship.sortOrder = 1;
        w.saveEntry(ship);
        Monster killed = new Monster();
        killed.parentKey = "Chapter";
        killed.key = "enb_1";
        killed.killCount = 2;
        w.saveEntry(killed);
        w.difficulty = 1;
        w.mapIndex = 2;
        w.level = 2;
        w.equippedSlot = 1;
        w.achScore1 = 120;
        w.achScore5 = 120;
        w.achScore9 = 9;
        w.platformScore = 10;
        w.killEnemy = 11;
        w.uploadedScore = 12;
        w.sayGuideShown = 1;
        String saved = snapshot();
        String old = w.slots[0];
        new SaveLoadTask("save", "0");
        SaveSteps.waitForLabel(0, old);
        Game.press(Game.FIRE); // closes 保存成功!

        Game.newGame();
        w.achScore1 = w.achScore5 = w.achScore9 = w.platformScore = w.killEnemy = w.uploadedScore = 0;
        MapScene map = MainCanvas.gameState;
        MainCanvas.loadingScene.nextLine();
        new SaveLoadTask("load", "0");
        SaveSteps.waitForMap(map);
        assertEquals(saved, snapshot());
        // the sections act on the loaded map: the elder goes on after his stop
        Vector objects = (Vector) Game.field(MainCanvas.gameState, "objects");
        for (int i = 0; i < objects.size(); i++) {
            Callback object = (Callback) objects.elementAt(i);
            if (object.key.equals("elder")) {
                assertEquals("talk:elder2_g", object.actions);
            }
        }
    }

    @Test
    public void saveEntryKeepsKeysThatShareAPrefixApart() {
        SaveManager w = MainCanvas.world;
        w.skillData = "";
        Callback tocun = ItemFactory.createItem(GameUtil.loadText("mapshu2"), "tocun", 16, 32, 0);
        Callback tocun2 = ItemFactory.createItem(GameUtil.loadText("mapta"), "tocun2", 16, 32, 0);
        Callback tocun3 = ItemFactory.createItem(GameUtil.loadText("mapchuan1"), "tocun3", 16, 32, 0);
        w.saveEntry(tocun);
        tocun2.sortOrder = 2;
        w.saveEntry(tocun2);
        tocun3.sortOrder = 2;
        w.saveEntry(tocun3);
        tocun.sortOrder = 1;
        w.saveEntry(tocun);
        assertEquals(1, ItemFactory.createItem(GameUtil.loadText("mapshu2"), "tocun", 16, 32, 0).sortOrder);
        assertEquals(2, ItemFactory.createItem(GameUtil.loadText("mapta"), "tocun2", 16, 32, 0).sortOrder);
        assertEquals(2, ItemFactory.createItem(GameUtil.loadText("mapchuan1"), "tocun3", 16, 32, 0).sortOrder);
    }
}
