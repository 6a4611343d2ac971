/*
 * Checks the rules behind the menu pages: which items the equipment list offers, what the role
 * page adds from equipment, the order in which a skill is refused, which potions act on a dead
 * member, and how discarding the last item moves the selection. Tests that change the party or the
 * skills set them back at the end, since the game state lives in statics that outlast each test.
 */
package stone.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import stone.data.ItemStock;
import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.main.Game;
import stone.main.MainCanvas;

/** The rules the menu pages rest on. */
public class MenuRulesTest {
    /**
     * ItemStock.filter reads the bag string in playerName; type 1 with a slot and the role's
     * equipType gives the page's candidates.
     */
    private static Vector fitting(PlayerCharacter role, int slot) {
        // what the 装备 page's list holds for that role and slot (loadItemList(1, slot, equipType))
        return ItemStock.filter(MainCanvas.world.playerName, 1, slot, role.equipType, "");
    }

    @Test
    public void equipListHoldsTheSlotAndTheRolesGroupOnly() {
        Game.onMap();
        // Taking both swords off puts ga1 and gb1 in the bag, so each role's list shows only the
        // sword of its own group.
        Party.unequip(Menus.role(0), 1);
        Party.unequip(Menus.role(1), 1);
        Vector warrior = fitting(Menus.role(0), 1);
        assertEquals(1, warrior.size());
        assertEquals("ga1", ((String[]) warrior.elementAt(0))[0]);
        assertEquals("gb1", ((String[]) fitting(Menus.role(1), 1).elementAt(0))[0]);
        // Slot 3 offers nothing because the armour is still worn and the bag holds no other.
        assertEquals(0, fitting(Menus.role(0), 3).size());
        // Putting the swords back restores the starting equipment.
        Party.equip(Menus.role(0), ItemStock.loadRecord("ga1"));
        Party.equip(Menus.role(1), ItemStock.loadRecord("gb1"));
    }

    @Test
    public void rolePageShowsWhatEquipmentAdds() {
        Game.onMap();
        Party.unequip(Menus.role(0), 1);
        InGameMenuScreen menu = Menus.open(0);
        assertTrue(Game.textAt(Menus.panel(menu), "物攻:30", 83, 135, 80));
        // The page shows the new bonus only after it is left and opened again.
        Game.press(Game.SOFT_RIGHT);
        Party.equip(Menus.role(0), ItemStock.loadRecord("ga1"));
        Game.press(Game.FIRE);
        assertTrue(Game.textAt(Menus.panel(menu), "物攻:30+10", 83, 135, 80));
    }

    @Test
    public void magicRefusalsComeInOrderThenTheSkillCostsAndHealsAll() {
        InGameMenuScreen menu = Menus.open(2);
        PlayerCharacter priest = Menus.role(2);
        priest.setMp(0);
        MainCanvas.world.coins = 0;
        // The refusals come in order: level first, then MP, then coins. Each fix reveals the next
        // message.
        Game.press(Game.LEFT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows("无法使用该魔法,布鲁的等级还未到3级."));
        priest.charLevel = 3;
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows("无法使用该魔法,魔法值不够."));
        priest.setMp(50);
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows("无法使用该魔法,金币不够."));
        MainCanvas.world.coins = 100;
        for (int i = 0; i < 3; i++) {
            Menus.role(i).setHp(10);
        }
        // With all checks met, the first fire opens the popup and the second casts the skill: each
        // member goes from 10 to 70 HP, MP drops from 50 to 30 and coins from 100 to 50.
        Game.press(Game.FIRE);
        assertTrue(Menus.popupOpen(menu));
        Game.press(Game.FIRE);
        for (int i = 0; i < 3; i++) {
            assertEquals(70, Menus.role(i).getHp());
        }
        assertEquals(30, priest.getMp());
        assertEquals(50, MainCanvas.world.coins);
        // Resets the priest's level so later tests see the refusal for level again.
        priest.charLevel = 1;
    }

    @Test
    public void onlyTheRevivingPotionWorksOnTheDead() {
        Game.onMap();
        PlayerCharacter warrior = Menus.role(0);
        warrior.setHp(0);
        // g1 leaves a dead member at 0 HP, while g7 revives him to 60.
        ItemStock.applyBonus(ItemStock.loadRecord("g1"), warrior);
        assertEquals(0, warrior.getHp());
        ItemStock.applyBonus(ItemStock.loadRecord("g7"), warrior);
        assertEquals(60, warrior.getHp());
    }

    @Test
    public void aPotionForAllThenTheLastOneDiscarded() {
        Game.onMap();
        ItemStock.addCount("g8", 2);
        InGameMenuScreen menu = Menus.open(3);
        for (int i = 0; i < 3; i++) {
            Menus.role(i).setHp(10);
        }
        int others = Game.count("g1") + Game.count("g2");
        // The two fires use g8 on the whole party, taking each member from 10 to 90 HP and leaving
        // one g8.
        Game.press(Game.RIGHT);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        for (int i = 0; i < 3; i++) {
            assertEquals(90, Menus.role(i).getHp());
        }
        assertEquals(1, Game.count("g8"));
        // Discarding the last g8 removes its row; the other potions are untouched, and goodsIndex
        // is clamped to the new last row.
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows("丢弃成功!"));
        assertEquals(0, Game.count("g8"));
        assertEquals(others, Game.count("g1") + Game.count("g2"));
        Vector rows = (Vector) Game.field(menu, "subItems");
        assertEquals(rows.size() - 1, Game.intField(menu, "goodsIndex"));
    }

    @Test
    public void anEmptySkillListTakesNoConfirm() {
        Game.onMap();
        String skills = Menus.role(0).skills;
        // With an empty skill list, fire opens no popup and the page still takes key presses to
        // change role.
        Menus.role(0).skills = "";
        InGameMenuScreen menu = Menus.open(2);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertFalse(Menus.popupOpen(menu));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.intField(menu, "roleIndex"));
        Menus.role(0).skills = skills;
    }
}
