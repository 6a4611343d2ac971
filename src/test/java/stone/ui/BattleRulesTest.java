package stone.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stone.data.BattleInfo;
import stone.data.MapLoader;
import stone.data.PlayerCharacter;
import stone.main.Game;
import stone.main.MainCanvas;
import stone.util.ImageAssets;

public class BattleRulesTest {
    /** Every enemy: 1000 HP (no blow ends the battle), the given dodge, no crit, defence 10. */
    private static void toughen(BattleScene battle, int dodge) {
        for (int i = 0; i < battle.enemyList.size(); i++) {
            BattleInfo enemy = (BattleInfo) battle.enemyList.elementAt(i);
            enemy.stats[12] = 1000;
            enemy.setHp(1000);
            enemy.stats[6] = dodge;
            enemy.stats[7] = 0;
            enemy.stats[9] = 10;
        }
    }

    private static int hpOfFirstEnemy(BattleScene battle) {
        return ((BattleInfo) battle.enemyList.elementAt(0)).getHp();
    }

    /**
     * Damage is (power + attack - defence) * 80..120 %: a sure dodge (the target's dodge above
     * 100) leaves the target untouched, a sure crit (the attacker's crit above 100, the target's
     * none) doubles it.
     */
    @Test
    public void aSureDodgeTakesNothingAndTheAttackersCritDoubles() {
        Game.newGame();
        BattleScene battle = Battles.encounter();
        toughen(battle, 101);
        Battles.turnOf(battle, Battles.hero(0));
        Battles.attack();
        Battles.settle(battle);
        assertEquals(1000, hpOfFirstEnemy(battle));

        toughen(battle, 0);
        PlayerCharacter hero = Battles.hero(1);
        hero.stats[7] = 101;
        int base = 10 + hero.stats[8] - 10;
        Battles.turnOf(battle, hero);
        Battles.attack();
        Battles.settle(battle);
        int damage = 1000 - hpOfFirstEnemy(battle);
        assertTrue("crit damage " + damage + " from base " + base,
                damage >= base * 80 * 2 / 100 && damage <= base * 120 * 2 / 100);
        Battles.end(battle);
    }

    /** A spell without the MP for it is refused, the list stays open; with MP it is cast, paid. */
    @Test
    public void aSpellWithoutMpIsRefusedAndWithMpItCosts() {
        Game.newGame();
        BattleScene battle = Battles.encounter();
        toughen(battle, 0);
        PlayerCharacter hero = Battles.hero(0);
        Battles.turnOf(battle, hero);
        hero.setMp(0);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertTrue(Game.messageShows("该技能无法使用.魔法值不够."));
        assertNull("no target pointer", battle.layerManager.findByName("point_0"));
        assertEquals(ImageAssets.code8, MainCanvas.peekHistory());

        hero.setMp(20);
        Game.press(Game.FIRE);
        assertNotNull(battle.layerManager.findByName("point_0"));
        Game.press(Game.FIRE);
        Battles.settle(battle);
        assertEquals("the heavy slash costs 5 MP", 15, hero.getMp());
        Battles.end(battle);
    }

    /** No escape from a boss: the attempt fails, the hero's turn is spent, the battle goes on. */
    @Test
    public void anEscapeFromABossFailsAndSpendsTheTurn() {
        Game.newGame();
        MainCanvas.gameState.boss = MapLoader.parseMap("enb_1");
        MainCanvas.gameState.boss.isLeader = true;
        BattleScene battle = Battles.start("battle_boss");
        PlayerCharacter hero = Battles.turn(battle);
        Battles.command(4);
        assertTrue(Game.messageShows("逃跑失败."));
        assertTrue("the gauge starts again", hero.atbGauge < 50);
        assertFalse(battle.battleEnded);
        Battles.end(battle);
    }

    /** A tap on the OK icon (bottom left) confirms the highlighted command like the fire key. */
    @Test
    public void theOkTapConfirmsTheCommand() {
        Game.newGame();
        BattleScene battle = Battles.encounter();
        Battles.turn(battle);
        Game.tap(10, 310);
        assertTrue(Game.messageShows("选择或点击敌人."));
        assertNotNull(battle.layerManager.findByName("point_0"));
        Game.press(Game.FIRE);
        Battles.end(battle);
    }

    /**
     * The battle shop sells a potion at its price into the bag, and the goods command drinks it:
     * 100 HP back, one fewer in the bag.
     */
    @Test
    public void theShopSellsAPotionAndTheGoodsCommandUsesIt() {
        Game.newGame();
        MainCanvas.world.coins = 100;
        BattleScene battle = Battles.encounter();
        PlayerCharacter hero = Battles.hero(0);
        Battles.turnOf(battle, hero);
        Battles.command(5);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals(75, MainCanvas.world.coins);
        assertTrue(MainCanvas.world.playerName.indexOf("g1,体力药水,6,") >= 0);

        hero.setHp(10);
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Battles.settle(battle);
        assertEquals(110, hero.getHp());
        assertTrue(MainCanvas.world.playerName.indexOf("g1,体力药水,5,") >= 0);

        // with nothing in the bag, fire on the empty goods list picks nothing and the list stays
        MainCanvas.world.playerName = "";
        Battles.turnOf(battle, hero);
        Battles.command(2);
        Game.press(Game.FIRE);
        assertEquals(2, Game.intField(MainCanvas.soundPlayer, "phase"));
        Game.press(Game.SOFT_RIGHT);
        Battles.end(battle);
    }

    /**
     * A second heal on a hero whose attack buff is still in force renews the buff instead of
     * stacking it, so taking the buff off leaves his attack as it was.
     */
    @Test
    public void aSecondHealRenewsTheBuffInsteadOfStackingIt() {
        Game.newGame();
        BattleScene battle = Battles.encounter();
        toughen(battle, 0);
        PlayerCharacter healer = Battles.hero(2);
        PlayerCharacter target = Battles.hero(0);
        int attack = target.stats[8];
        for (int i = 0; i < 2; i++) {
            Battles.turnOf(battle, healer);
            Battles.magic();
            Battles.settle(battle);
            target.buffDuration = Integer.MAX_VALUE;
            assertTrue("the buff is in force", target.statBonus[8] > 0);
            assertEquals(attack, target.stats[8] - target.statBonus[8]);
        }
        Battles.end(battle);
    }

    /**
     * A win pays the enemies' exp to the living heroes alone (a level-up at 30) and gold between
     * the sums of their least and most gold.
     */
    @Test
    public void aWinPaysTheLivingHeroesAndGold() {
        Game.newGame();
        int coins = MainCanvas.world.coins;
        BattleScene battle = Battles.encounter();
        PlayerCharacter fallen = Battles.hero(2);
        fallen.setHp(0);
        fallen.level = 3;
        int least = 0;
        int most = 0;
        for (int i = 0; i < battle.enemyList.size(); i++) {
            BattleInfo enemy = (BattleInfo) battle.enemyList.elementAt(i);
            least += enemy.goldMin;
            most += enemy.goldMax;
        }
        Battles.end(battle);
        assertEquals(2, Battles.hero(0).charLevel);
        assertEquals(2, Battles.hero(1).charLevel);
        assertEquals(1, fallen.charLevel);
        assertEquals(0, fallen.exp);
        int gold = MainCanvas.world.coins - coins;
        assertTrue("gold " + gold + " in " + least + ".." + most, gold >= least && gold <= most);
    }
}
