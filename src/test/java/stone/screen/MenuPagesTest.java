/*
 * Opens each page of the in-game menu through Menus.open and drives it with key presses and taps.
 * Results are read from the members' fields, the bag counts, the menu's private fields and the
 * pixels of its drawn panel. Tap points are built from the panel's origin at (34,38).
 */
package stone.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import stone.main.Game;
import stone.main.MainCanvas;
import stone.util.ImageAssets;
import stone.util.TextRenderer;

/** One walk through each page of the in-game menu, after a new game. */
public class MenuPagesTest {
    @Test
    public void rolePageSwitchesRoleByKeyAndTab() {
        InGameMenuScreen menu = Menus.open(0);
        // State 2 is the page's browsing state, with the first role selected.
        assertEquals(2, Game.intField(menu, "state"));
        assertEquals(0, Game.intField(menu, "roleIndex"));
        // right of the portrait's first 48-px frame
        assertTrue(Game.textAt(Menus.panel(menu), "经验值:0/30", 68, 38, 100));
        // 物攻 of 卡拉蒙: 30 of his own, 10 from the sword he starts with
        assertTrue(Game.textAt(Menus.panel(menu), "物攻:30+10", 83, 135, 80));
        Game.press(Game.RIGHT);
        assertEquals(1, Game.intField(menu, "roleIndex"));
        assertTrue(Game.textAt(Menus.panel(menu), "魔攻:30+10", 83, 169, 80));
        // x = 34+14+2*48+10 = 156 falls within the third portrait frame, so the tap selects role
        // 2.
        Game.tap(34 + 14 + 2 * 48 + 10, 38 + 14);
        assertEquals(2, Game.intField(menu, "roleIndex"));
        // Right from the last role wraps to the first.
        Game.press(Game.RIGHT);
        assertEquals(0, Game.intField(menu, "roleIndex"));
    }

    @Test
    public void equipmentPageTakesOffAndPutsOnTheSword() {
        InGameMenuScreen menu = Menus.open(1);
        // the body slot's row ends in the armour's name, right-aligned at 164
        assertTrue(Game.textAt(Menus.panel(menu), "试练盔甲", 116, 88, 48));
        // Down moves to the weapon slot; the two fires take the sword off, so it goes back to the
        // bag and stat 8 drops from 40 to 30.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals("", Menus.role(0).equipped[1]);
        assertEquals(1, Game.count("ga1"));
        assertEquals(30, Menus.role(0).stats[8]);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // State 4 is the fitting list, which holds the single sword that suits this role and slot.
        assertEquals(4, Game.intField(menu, "state"));
        assertEquals(1, ((Vector) Game.field(menu, "subItems")).size());
        Game.press(Game.FIRE);
        assertEquals("ga1", Menus.role(0).equipped[1]);
        assertEquals(0, Game.count("ga1"));
        assertEquals(40, Menus.role(0).stats[8]);
    }

    @Test
    public void magicPageHealsOneMemberAndSaysWhyItRefuses() {
        InGameMenuScreen menu = Menus.open(2);
        Menus.role(1).setHp(10);
        Menus.role(2).setMp(50);
        // Left moves to the skill list and down to the healing skill; the popup then picks the
        // member to heal.
        Game.press(Game.LEFT);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Menus.popupOpen(menu));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        // HP goes from 10 to 90 and the caster's MP from 50 to 40.
        assertEquals(90, Menus.role(1).getHp());
        assertEquals(40, Menus.role(2).getMp());
        assertTrue(Game.messageShows("艾琳 补充完成!", "艾琳"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows("无法使用该魔法,布鲁的等级还未到3级."));
        // A refused skill closes the popup and costs no MP.
        assertFalse(Menus.popupOpen(menu));
        assertEquals(40, Menus.role(2).getMp());
    }

    @Test
    public void goodsPageTabTappedAndPotionUsedOnOne() {
        InGameMenuScreen menu = Menus.open(3);
        Menus.role(0).setHp(20);
        int potions = Game.count("g1");
        // the left edge of the second tab (补充)
        Game.tap(34 + 52, 38 + 14);
        assertEquals(1, Game.intField(menu, "goodsType"));
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        // The first fire picks the potion and the second applies it to the first member, raising
        // HP from 20 to 120.
        assertEquals(120, Menus.role(0).getHp());
        assertEquals(potions - 1, Game.count("g1"));
        assertTrue(Game.messageShows("卡拉蒙 补充完成!", "卡拉蒙"));
    }

    @Test
    public void taskPageShowsTheCurrentCourse() {
        InGameMenuScreen menu = Menus.open(4);
        // The expected page is the background plus the wrapped quest text at (14,36), 144 px wide.
        Image expected = Image.createImage(172, 204);
        Graphics g = expected.getGraphics();
        g.drawImage(ImageAssets.backImage, 0, 0, 0);
        TextRenderer.drawWrappedText("到树林东南边的村庄,找村长打听黑暗之塔的事。", "", 14, 36, 144, 2, g);
        int[] want = new int[172 * 168];
        int[] got = new int[172 * 168];
        // Only rows 36 to 203 (168 rows of 172 px) are compared, the area below the page's top
        // band.
        expected.getRGB(want, 0, 172, 0, 36, 172, 168);
        Menus.panel(menu).getRGB(got, 0, 172, 0, 36, 172, 168);
        assertTrue(java.util.Arrays.equals(want, got));
        // Two soft-right presses leave the page and then the menu, back to the map (code12).
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(ImageAssets.code12, MainCanvas.peekHistory());
    }
}
