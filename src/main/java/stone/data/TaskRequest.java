/*
 * Sends a request for a task record through Dialogs.sendRequest and applies that task's reward
 * when the request succeeds. The two-argument constructor loads the task's '#' fields into a
 * Progress record and marks the request pending and running. execute sends it once, sets state,
 * grants the reward chosen by the numeric task key, and clears running. reset allows another
 * execute on the same object.
 */
package stone.data;

import billing.Dialogs;
import stone.main.MainCanvas;
import stone.ui.BattleScene;
import stone.ui.Buff;
import stone.ui.MapScene;
import stone.ui.MessageBox;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.Record;

public final class TaskRequest implements Runnable {
    private static byte[] encodedData = {115, 109, 115, 44, 115, 109, 115, 58, 47, 47,
        44, 49, 48, 48, 56, 54, 44, 49, 121, 44, 49, 48,
        48, 56, 54, 44, 50, 121};
    /**
     * The '#'-split fields of text "009", filled by init.
     */
    public static String[] settings;
    private int mode = 0;
    public static String status = "";
    /**
     * -1 before or during a send, 0 after success, 1 after failure.
     */
    public int state = -1;
    private MessageBox handler;
    public boolean done = false;
    public boolean running = false;
    private boolean pending = false;
    private Progress request;
    public String endpoint = "";
    public String message = "";
    private static TaskRequest instance = new TaskRequest();

    public static void init() {
        settings = GameUtil.splitString(GameUtil.loadText("009"), "#");
        GameUtil.splitString(new String(encodedData), ",");
    }

    public TaskRequest(String taskId, int mode) {
        this.handler = MainCanvas.graphicsManager;
        this.mode = mode;
        TaskRequest self = instance;
        Progress record =new Progress(self);
        String script, fields[];

        // With fewer than five fields the Progress record keeps its defaults, including its key.
        if ((fields = GameUtil.splitString(script = GameUtil.loadText(taskId), "#")).length >= 5) {
            record.key = taskId;
            record.parentKey = fields[0];
            record.category = fields[1];
            // fields[3] is parsed only so that a non-number throws; fields[2] is not read.
            Integer.parseInt(fields[3]);
            record.count = Integer.valueOf(fields[4]);
        }

        this.request = record;
        this.pending = true;
        this.running = true;
    }

    public TaskRequest() {
    }

    /**
     * Re-arms execute but leaves done and running as they are.
     */
    public final void reset() {
        this.state = -1;
        this.pending = true;
    }

    public final void run() {
    }

    public final void execute() {
        boolean success = false;
        // Does nothing unless pending, so each constructor call or reset allows exactly one send.
        if (this.pending) {
            this.state = -1;
            this.pending = false;
            success = Dialogs.sendRequest(MainCanvas.midlet,
                MainCanvas.midlet.config, this.endpoint, "8501", this.request.key, "1",
                this.request.count, false);
            if (success) {
                // The key is passed to markSent only after a successful send.
                Dialogs.markSent(this.request.key, 0);
            }
            if (success) {
                success = true;
                this.state = 0;
                TaskRequest task = this;
                int taskId;
                // The reward is chosen by the numeric task key. A key not listed here still counts
                // as success, but grants nothing.
                if ((taskId = Integer.parseInt(task.request.key)) == 10001) {
                    MainCanvas.world.setCoins(MainCanvas.world.coins + 15000);
                } else if (taskId == 100011) {
                    MainCanvas.world.setCoins(MainCanvas.world.coins + 7000);
                } else if (taskId == 10002) {
                    MainCanvas.world.mapIndex = 2;
                } else if (taskId == 10003) {
                    MainCanvas.world.level = 2;
                } else if (taskId == 10004) {
                    LevelManager.levelUpAll();
                } else if (taskId == 10005) {
                    MainCanvas.world.chapter = 3;
                    MainCanvas.world.saveMainRecord();
                } else if (taskId == 10007) {
                    // Closes and frees the battle menu, resets history, then starts a battle action
                    // with a kind-8 item. Requires inputHandler to be non-null, and it is cleared
                    // before the call.
                    if (MainCanvas.soundPlayer != null) {
                        MainCanvas.soundPlayer.close();
                        MainCanvas.soundPlayer.dispose();
                        MainCanvas.soundPlayer = null;
                    }
                    MainCanvas.history.removeAllElements();
                    MainCanvas.pushHistory(ImageAssets.code7);
                    ItemStock self = ItemStock.instance;
                    ItemDef item = new ItemDef(self);
                    item.kind = 8;
                    BattleScene battle = MainCanvas.inputHandler;
                    MainCanvas.inputHandler = null;
                    battle.startAction(battle.SIDE_HERO, battle.ACTION_SPECIAL, null, item, 0);
                } else if (taskId == 10008) {
                    MainCanvas.world.setCoins(MainCanvas.world.coins + 12000);
                    ItemStock.addCount("g7", 4);
                    ItemStock.addCount("g8", 4);
                } else if (taskId == 90001) {
                    MainCanvas.world.starCount = 1;
                } else if (taskId == 20001) {
                    // Saves a Map entry keyed mapchuan1 with sortOrder 1, then adds 3000 coins and
                    // one g7.
                    MapScene self = MainCanvas.gameState;
                    Record r =new Buff(self);
                    r.parentKey = "Map";
                    if (taskId == 20001) {
                        r.key = "mapchuan1";
                    }
                    r.sortOrder = 1;
                    MainCanvas.world.saveEntry(r);
                    MainCanvas.world.coins += 3000;
                    ItemStock.addCount("g7", 1);
                } else if (taskId == 30001) {
                    MainCanvas.world.equippedSlot = 1;
                    MainCanvas.world.coins += 1000;
                }
            } else if (!success) {
                this.state = 1;
                success = false;
                // Modes 5 and 71 fail silently; any other mode shows message through the handler.
                if (this.mode != 5 && this.mode != 71) {
                    this.handler.renderText(this.message, "", true, true);
                }
            }
            TaskRequest task = this;
            if (success) {
                task.done = true;
            }
            // The handler is dismissed only for keys 10006 and 10007 or in mode 71, whether or not
            // the send succeeded.
            if (Integer.parseInt(task.request.key) != 10006 && Integer.parseInt(task.request.key) != 10007
                && task.mode != 71) {
                if (success && Integer.parseInt(task.request.key) == 10008 && task.mode == 7) {
                } else if (success) {
                }
            } else {
                task.handler.dismiss();
            }
            // In mode 71 with key 10008, the boss trigger runs whether or not the send succeeded.
            if (task.mode == 71 && Integer.parseInt(task.request.key) == 10008) {
                MainCanvas.gameState.bossPending = true;
                MainCanvas.gameState.handleTrigger();
            }
            // running goes false after every attempt, while done is set only after success.
            task.running = false;
        }
    }
}
