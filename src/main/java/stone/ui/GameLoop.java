/*
 * Drives a battle on its own thread, started by the constructor, polling about every 50 ms: it
 * refreshes the battle's graphics reference, calls updateTurn while turnOver is set and exits once
 * battleEnded is true.
 */
package stone.ui;

import stone.main.MainCanvas;

public final class GameLoop implements Runnable {
    Thread thread;
    BattleScene battle;

    public GameLoop(BattleScene battle) {
        this.battle = battle;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        try {
            while (true) {
                battle.graphics = MainCanvas.graphicsContext;
                long loopTime = System.currentTimeMillis();

                if (battle.battleEnded) {
                    return;
                }

                if (battle.turnOver) {
                    battle.updateTurn();
                }

                // Keep each iteration at least 50 ms long
                long diff;
                if ((diff = System.currentTimeMillis() - loopTime) < 50L) {
                    Thread.sleep(50L - diff);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
