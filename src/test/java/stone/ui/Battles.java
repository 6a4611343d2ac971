package stone.ui;

import billing.Dialogs;
import stone.data.ItemSelector;
import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.main.Game;
import stone.main.MainCanvas;
import stone.util.ImageAssets;
import stone.util.SaveLoadTask;

/** Drives battles through the game for the battle tests: the keys a player presses, the waits. */
final class Battles {
    private Battles() {
    }

    /** A random encounter on the current map, as the map starts it. */
    static BattleScene encounter() {
        return start("battle_npc");
    }

    static BattleScene start(String action) {
        MainCanvas.loadingScene.nextLine();
        MainCanvas.setScene(MainCanvas.loadingScene);
        new SaveLoadTask(action, "");
        return waitForBattle();
    }

    static BattleScene waitForBattle() {
        Game.waitFor("the battle", new Game.Condition() {
            public boolean holds() {
                return Game.scene() instanceof BattleScene && ((BattleScene) Game.scene()).turnOver;
            }
        });
        return (BattleScene) Game.scene();
    }

    /**
     * Waits for a hero's command menu, drawn to the end on the battle thread (BattleScreen.start
     * pushes code8 before it draws); null when the battle has ended instead.
     */
    static PlayerCharacter turn(final BattleScene battle) {
        Game.waitFor("a hero's turn", new Game.Condition() {
            public boolean holds() {
                return MainCanvas.peekHistory().equals(ImageAssets.code8) && !battle.battleReady
                        && Game.field(MainCanvas.soundPlayer, "needsRedraw").equals(Boolean.FALSE)
                        || battle.battleEnded;
            }
        }, 60000);
        return battle.battleEnded ? null : (PlayerCharacter) battle.currentUnit;
    }

    /** Waits for the given hero's turn; the heroes before him defend. */
    static void turnOf(BattleScene battle, PlayerCharacter hero) {
        while (turn(battle) != hero) {
            command(3);
        }
    }

    /** Wins the battle with the paid kill-all and presses back to the map. */
    static void end(BattleScene battle) {
        killAll(battle);
        leave(battle);
        Game.waitForMap();
    }

    static PlayerCharacter hero(int i) {
        return (PlayerCharacter) Party.active.elementAt(i);
    }

    /** Command 0 on the first enemy. */
    static void attack() {
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
    }

    /** The first spell of the magic list, on its first target. */
    static void magic() {
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
    }

    /** Command n of the menu (0 attack .. 6 secret), chosen with the down key. */
    static void command(int n) {
        for (int i = 0; i < n; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /** Waits for the action under way to end. */
    static void settle(final BattleScene battle) {
        Game.waitFor("the action to end", new Game.Condition() {
            public boolean holds() {
                return !battle.battleReady;
            }
        });
    }

    /** Presses through the end messages until the battle scene is left. */
    static void leave(BattleScene battle) {
        for (int i = 0; i < 20 && Game.scene() == battle; i++) {
            Game.press(Game.FIRE);
        }
    }

    /** Presses fire until the condition holds (a talk read through, a script run on). */
    static void fireUntil(String what, Game.Condition condition) {
        for (int i = 0; i < 40; i++) {
            if (condition.holds()) {
                return;
            }
            Game.press(Game.FIRE);
        }
        Game.waitFor(what, condition);
    }

    /** Ends the current course and selects key, as a script's course step does. */
    static void course(String key) {
        ItemSelector.current.sortOrder = 2;
        MainCanvas.world.saveEntry(ItemSelector.current);
        ItemSelector.select(key);
        ItemSelector.current.sortOrder = 1;
        MainCanvas.world.saveEntry(ItemSelector.current);
    }

    /** Leaves for the map named key behind the loading screen, as an exit does. */
    static void goTo(String key) {
        MainCanvas.loadingScene.nextLine();
        MainCanvas.setScene(MainCanvas.loadingScene);
        new SaveLoadTask("switchmap", key);
        Game.waitForMap();
    }

    /**
     * On a hero's turn: the secret list (right soft key), up to its kill-all (10007), bought with
     * billing answering paid for this purchase alone. Waits for the battle to end (if it has not).
     */
    static void killAll(final BattleScene battle) {
        if (turn(battle) == null) {
            return;
        }
        Game.press(Game.SOFT_RIGHT);
        for (int i = 0; i < 3; i++) {
            Game.press(Game.UP);
        }
        Dialogs.paid = true;
        try {
            Game.press(Game.FIRE);
            Game.waitFor("the battle to end", new Game.Condition() {
                public boolean holds() {
                    return battle.battleEnded;
                }
            });
        } finally {
            Dialogs.paid = false;
        }
    }
}
