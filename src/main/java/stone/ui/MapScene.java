package stone.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.data.BattleInfo;
import stone.data.Callback;
import stone.data.ItemFactory;
import stone.data.ItemSelector;
import stone.data.ItemStock;
import stone.data.MapLoader;
import stone.data.ShopItemLoader;
import stone.data.SkillEntry;
import stone.data.TaskRequest;
import stone.main.MainCanvas;
import stone.screen.InGameMenuScreen;
import stone.screen.ItemMenuScreen;
import stone.screen.ShopScreen;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.MusicPlayer;
import stone.util.SaveLoadTask;

/**
 * The overworld. A map is the text named by its key: the entry under that key is the map record
 * "Map#name#art#music#battle background#entryX|entryY#encounter rate#unlock task#boss drops#object
 * keys", and each object key names an ItemFactory record in the same text. An object's boxX,
 * boxY, boxWidth and boxHeight are its box in map pixels, type 6 makes it an
 * invisible zone that acts when the hero steps in, effect is the text its shop, night or unlock step
 * uses. conditions lists the courses during which it is on the map (empty: always); actions is its
 * script, '|'-separated steps run in order when the hero faces it and presses fire:
 * talk:file, need:item, give:item, course:key, shop, night, map:key[:x:y], boss:enemy, gone, stop
 * (the steps before it are dropped for good).
 */
public final class MapScene implements Scene {
    /** The hero's top-left on the map, his facing (0 up, 1 down, 2 left, 3 right) and the view. */
    public int offsetX = 0;
    public int offsetY = 0;
    public int facing = 0;
    public int viewX = 0;
    public int viewY = 0;
    public SkillEntry hero = null;
    public Buff currentMap = null;
    public Buff mapData = null;
    public Buff layer = null;
    public InGameMenuScreen menu = null;
    public BattleInfo boss = null;
    public boolean bossPending = false;
    public String lastMapKey = "";

    private static final int STEP = 8;
    // the 16x32 walking sheet: rows of five walking frames, then pairs of idle frames
    private static final int[][] WALK = { { 0, 1, 2, 3, 4 }, { 5, 6, 7, 8, 9 }, { 10, 11, 12, 13, 14 },
            { 15, 16, 17, 18, 19 } };
    private static final int[][] IDLE = { { 20, 21 }, { 22, 23 }, { 24, 25 }, { 26, 27 } };

    private Image background = null;
    private int mapWidth = 240;
    private int mapHeight = 320;
    private int encounterRate = 0;
    private Vector objects = new Vector(8);
    private SpriteLayer sprites = new SpriteLayer();
    private AnchoredSprite heroSprite = null;

    private boolean loading = false;
    private boolean busy = true;
    private int walkDir = -1;
    private int walked = 0;
    private int targetX = -1;
    private int targetY = -1;
    private Callback targetObject = null;
    private Callback standingIn = null;

    private Callback actor = null;
    private String[] steps = null;
    private int step = 0;
    private String bossKey = "";
    private String pendingMap = "";
    private int pendingX = -1;
    private int pendingY = -1;

    private TalkBox talkBox = null;
    private ShopScreen shop = null;
    private ItemMenuScreen itemMenu = null;
    private TaskRequest offer = null;
    private boolean offerSent = false;

    public MapScene() {
    }

    /**
     * Builds the map named key. fresh puts the hero at its entry point (or where the exit that led
     * here said); otherwise he keeps offsetX/offsetY, which a load or a battle restored.
     */
    public final void enterMap(String key, boolean fresh, boolean fromBattle) {
        this.loading = true;
        this.busy = true;
        String text = GameUtil.loadText(key);
        String[] fields = GameUtil.splitString(GameUtil.readKeyValue(text, key), "#");
        Buff map = new Buff(this);
        map.key = key;
        map.parentKey = fields[0];
        map.category = fields[1];
        this.background = GameUtil.loadImage(fields[2]);
        this.mapWidth = this.background.getWidth();
        this.mapHeight = this.background.getHeight();
        map.musicName = fields[3];
        map.backgroundName = fields[4];
        this.encounterRate = Integer.parseInt(fields[6]);
        map.bossDrops = fields[8];
        MainCanvas.world.restoreEntry(map);

        this.objects.removeAllElements();
        this.sprites.sprites.removeAllElements();
        if (fields[9].length() > 0) {
            String[] keys = GameUtil.splitString(fields[9], "|");
            for (int i = 0; i < keys.length; i++) {
                Callback object = ItemFactory.createItem(text, keys[i], 16, 32, 0);
                this.objects.addElement(object);
                if (object.type != 6) {
                    AnchoredSprite sprite = new AnchoredSprite(this.sprites, object.image, 16, 32, object.key);
                    sprite.setFrameSequence(object.frameIndexes);
                    sprite.placeAt(object.boxX + object.boxWidth / 2 - 8, object.boxY + object.boxHeight - 32);
                    sprite.animRepeat = 3;
                    sprite.playFrame(-1);
                    this.sprites.add(sprite);
                }
            }
        }
        if (fresh) {
            if (this.pendingX >= 0) {
                this.offsetX = this.pendingX;
                this.offsetY = this.pendingY;
            } else {
                String[] entry = GameUtil.splitString(fields[5], "|");
                this.offsetX = Integer.parseInt(entry[0]);
                this.offsetY = Integer.parseInt(entry[1]);
            }
        }
        this.pendingX = -1;
        this.pendingY = -1;
        this.heroSprite = new AnchoredSprite(this.sprites, GameUtil.loadImage(this.hero.imageName), 16, 32, "hero");
        this.heroSprite.animRepeat = 2;
        this.sprites.add(this.heroSprite);
        this.walkDir = -1;
        this.targetObject = null;
        this.targetX = -1;
        this.standingIn = this.under(this.offsetX, this.offsetY, true);
        this.updatePresence();
        this.face(this.facing, false);
        this.follow();
        this.currentMap = map;
        this.mapData = map;
        this.layer = map;
        this.loading = false;
    }

    /**
     * Starts the session on the map after a new game, a load or a change of map: the map alone on
     * the history, no overlay open, its music.
     */
    public final void initHelper() {
        this.resetInput();
        MusicPlayer.playForScreen(this.layer.musicName, true);
    }

    /** The map is left for a battle: remember it and take no more input. */
    public final void suspend() {
        this.busy = true;
        this.walkDir = -1;
        this.lastMapKey = this.currentMap.key;
    }

    /**
     * Back from a battle that was won or escaped. A boss that was engaged has been beaten: its
     * object's script goes on after its boss step.
     */
    public final void resumeMap() {
        this.resetInput();
        MusicPlayer.playForScreen(this.layer.musicName, true);
        if (this.boss != null && this.boss.engaged) {
            this.boss = null;
            this.bossPending = false;
            this.actor = this.find(this.bossKey);
            if (this.actor != null) {
                this.runSteps();
            }
        }
    }

    /** The shop has closed. */
    public final void resume() {
        this.shop = null;
        this.runSteps();
    }

    public final String saveSummary() {
        return this.currentMap.category;
    }

    /** A speaker on this map, or null. */
    public final Labeled lookup(String key) {
        return this.find(key);
    }

    /** The talk of the current step has ended: the script goes on. */
    public final void endTalk() {
        this.talkBox = null;
        this.runSteps();
    }

    /** The supply pack was offered before a boss: the boss battle starts. */
    public final void handleTrigger() {
        if (this.bossPending) {
            this.startTask("battle_boss", "");
        }
    }

    public final void update() {
        if (this.busy || this.currentMap == null) {
            return;
        }
        if (this.menu != null && MainCanvas.searchHistory(ImageAssets.code4) > 0) {
            this.menu.handleInput();
            return;
        }
        if (this.shop != null) {
            this.shop.update();
            return;
        }
        if (this.itemMenu != null && MainCanvas.searchHistory(ImageAssets.code1) > 0) {
            this.itemMenu.update();
            return;
        }
        if (this.talkBox != null) {
            this.talkBox.requestAdvance();
            return;
        }
        if (!MainCanvas.peekHistory().equals(ImageAssets.code12) || this.actor != null) {
            return;
        }
        boolean tap = GameUtil.selectedIndex == 2;
        if (GameUtil.leftSoftKey || tap && MainCanvas.isInBox()) {
            // opened before it is handed to the tick, which drops a menu that is not open
            this.walkDir = -1;
            InGameMenuScreen opened = new InGameMenuScreen();
            opened.initScreen();
            this.menu = opened;
        } else if (GameUtil.rightSoftKey || tap && MainCanvas.isInButtonBox()) {
            this.walkDir = -1;
            ItemMenuScreen shown = new ItemMenuScreen(1);
            shown.show();
            this.itemMenu = shown;
        } else if (GameUtil.actionType >= 1 && GameUtil.actionType <= 4) {
            this.targetX = -1;
            this.targetObject = null;
            this.walkDir = GameUtil.actionType - 1;
            this.face(this.walkDir, true);
        } else if (GameUtil.actionType == 5) {
            Callback object = this.faced();
            if (object != null) {
                this.act(object);
            }
        } else if (tap) {
            int x = GameUtil.pointerX + this.viewX;
            int y = GameUtil.pointerY + this.viewY;
            this.targetObject = this.objectAt(x, y);
            this.targetX = x - 8;
            this.targetY = y - 24;
        }
    }

    public final boolean render(Graphics g) {
        MainCanvas.clearScreen(g);
        if (this.loading || this.currentMap == null) {
            return false;
        }
        g.drawImage(this.background, -this.viewX, -this.viewY, 0);
        this.sprites.updateAndPaint(g, -this.viewX, -this.viewY);
        if (MainCanvas.peekHistory().equals(ImageAssets.code12)) {
            g.drawImage(ImageAssets.menuImage, 1, 307, 0);
            g.drawImage(ImageAssets.smsImage, 227, 307, 0);
        }
        if (this.menu != null && GameUtil.isVisible) {
            this.menu.paint();
        }
        if (this.shop != null) {
            this.shop.resume();
        }
        if (this.itemMenu != null && GameUtil.isActive) {
            this.itemMenu.onResume();
        }
        if (this.talkBox != null) {
            this.talkBox.render();
        }
        return true;
    }

    public final void show() {
        if (GameUtil.selectedIndex == 1) {
            this.walkDir = -1;
        }
    }

    public final void hide() {
    }

    /** The per-frame tick: the open overlay's own tick, a pending offer, the hero's walk. */
    public final void dispose() {
        if (this.busy || this.loading || this.currentMap == null) {
            return;
        }
        if (this.menu != null) {
            if (GameUtil.isVisible) {
                this.menu.update();
            } else {
                this.menu = null;
            }
        }
        if (this.shop != null) {
            this.shop.pause();
        }
        if (this.itemMenu != null) {
            if (GameUtil.isActive) {
                this.itemMenu.onPaint();
            } else {
                this.itemMenu = null;
            }
        }
        if (this.offer != null) {
            this.offerTick();
        }
        if (this.actor != null || !MainCanvas.peekHistory().equals(ImageAssets.code12)) {
            return;
        }
        if (this.walkDir >= 0 && GameUtil.hasPending) {
            this.walk(this.walkDir);
        } else if (this.targetX >= 0) {
            this.walkToTarget();
        } else if (this.heroSprite.getFrameSequenceLength() != 2) {
            this.face(this.facing, false);
        }
    }

    // ---------------------------------------------------------------- walking

    private void face(int dir, boolean walking) {
        this.facing = dir;
        this.heroSprite.setFrameSequence(walking ? WALK[dir] : IDLE[dir]);
        this.heroSprite.playFrame(-1);
    }

    /** One step; false when the edge or an object blocks it. */
    private boolean walk(int dir) {
        if (this.heroSprite.getFrameSequenceLength() != 5 || this.facing != dir) {
            this.face(dir, true);
        }
        int x = this.offsetX + (dir == 2 ? -STEP : dir == 3 ? STEP : 0);
        int y = this.offsetY + (dir == 0 ? -STEP : dir == 1 ? STEP : 0);
        if (x < 0 || y < 0 || x > this.mapWidth - 16 || y > this.mapHeight - 32 || this.under(x, y, false) != null) {
            return false;
        }
        this.offsetX = x;
        this.offsetY = y;
        this.follow();
        Callback zone = this.under(x, y, true);
        if (zone != this.standingIn) {
            this.standingIn = zone;
            if (zone != null) {
                this.walkDir = -1;
                this.targetX = -1;
                this.act(zone);
                return true;
            }
        }
        this.walked += STEP;
        if (this.walked >= 32) {
            this.walked = 0;
            if (this.encounterRate > 0 && ShopItemLoader.current != null
                    && ShopItemLoader.current.enemyIds.length() > 0 && GameUtil.rollChance(this.encounterRate)) {
                this.startTask("battle_npc", "");
            }
        }
        return true;
    }

    /** A tap's walk: along x, then along y; a tapped object acts once the hero stands by it. */
    private void walkToTarget() {
        int dx = this.targetX - this.offsetX;
        int dy = this.targetY - this.offsetY;
        boolean moved = false;
        if (Math.abs(dx) >= STEP) {
            moved = this.walk(dx > 0 ? 3 : 2);
        }
        if (!moved && Math.abs(dy) >= STEP) {
            moved = this.walk(dy > 0 ? 1 : 0);
        }
        if (!moved && this.targetX >= 0) {
            this.targetX = -1;
            Callback object = this.targetObject;
            this.targetObject = null;
            if (object != null && this.near(object)) {
                this.face(this.directionTo(object), false);
                this.act(object);
            }
        }
    }

    private void follow() {
        this.viewX = Math.max(0, Math.min(this.offsetX + 8 - 120, this.mapWidth - 240));
        this.viewY = Math.max(0, Math.min(this.offsetY + 16 - 160, this.mapHeight - 320));
        this.heroSprite.placeAt(this.offsetX, this.offsetY);
    }

    // ---------------------------------------------------------------- objects

    private Callback find(String key) {
        for (int i = 0; i < this.objects.size(); i++) {
            Callback object = (Callback) this.objects.elementAt(i);
            if (object.key.equals(key)) {
                return object;
            }
        }
        return null;
    }

    /** On the map: not gone for good, and its courses (if any) hold the current one. */
    private boolean present(Callback object) {
        if (object.sortOrder == 2) {
            return false;
        }
        return object.conditions.length() == 0 || ItemSelector.current != null
                && GameUtil.containsDelimited(object.conditions, ItemSelector.current.key, "|");
    }

    private void updatePresence() {
        for (int i = 0; i < this.objects.size(); i++) {
            Callback object = (Callback) this.objects.elementAt(i);
            AnchoredSprite sprite = this.sprites.findByName(object.key);
            if (sprite != null) {
                sprite.visible = this.present(object);
            }
        }
    }

    private static boolean inside(Callback object, int x, int y, int w, int h) {
        return x < object.boxX + object.boxWidth && x + w > object.boxX && y < object.boxY + object.boxHeight
                && y + h > object.boxY;
    }

    /**
     * The object under the hero's feet standing at x, y: a solid one, or with zone an invisible
     * one (type 6).
     */
    private Callback under(int x, int y, boolean zone) {
        for (int i = 0; i < this.objects.size(); i++) {
            Callback object = (Callback) this.objects.elementAt(i);
            if ((object.type == 6) == zone && this.present(object) && inside(object, x + 2, y + 20, 12, 12)) {
                return object;
            }
        }
        return null;
    }

    private Callback objectAt(int x, int y) {
        for (int i = 0; i < this.objects.size(); i++) {
            Callback object = (Callback) this.objects.elementAt(i);
            if (object.type != 6 && this.present(object)
                    && inside(object, x, y, 1, 1) | inside(object, x, y + 24, 1, 1)) {
                return object;
            }
        }
        return null;
    }

    /** The object in front of the hero's feet. */
    private Callback faced() {
        int x = this.offsetX + (this.facing == 2 ? -12 : this.facing == 3 ? 12 : 0);
        int y = this.offsetY + (this.facing == 0 ? -12 : this.facing == 1 ? 12 : 0);
        return this.under(x, y, false);
    }

    private boolean near(Callback object) {
        return inside(object, this.offsetX - 10, this.offsetY + 10, 36, 32);
    }

    private int directionTo(Callback object) {
        int dx = object.boxX + object.boxWidth / 2 - (this.offsetX + 8);
        int dy = object.boxY + object.boxHeight / 2 - (this.offsetY + 26);
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx > 0 ? 3 : 2;
        }
        return dy > 0 ? 1 : 0;
    }

    // ---------------------------------------------------------------- scripts

    private void act(Callback object) {
        if (object.actions.length() == 0) {
            return;
        }
        this.walkDir = -1;
        this.actor = object;
        this.steps = GameUtil.splitString(object.actions, "|");
        this.step = 0;
        this.runSteps();
    }

    /**
     * Runs the actor's steps until one waits (a talk, the shop, an offer, a battle, a change of
     * map) or the script ends.
     */
    private void runSteps() {
        while (this.actor != null && this.step < this.steps.length) {
            String[] parts = GameUtil.splitString(this.steps[this.step++], ":");
            String verb = parts[0];
            String arg = parts.length > 1 ? parts[1] : "";
            if (verb.equals("talk")) {
                this.talkBox = new TalkBox();
                this.talkBox.mode = 3;
                this.talkBox.showWithCallback(arg, this.actor);
                this.talkBox.begin();
                return;
            } else if (verb.equals("need")) {
                if (MainCanvas.world.playerName.indexOf(arg + ",") < 0) {
                    break;
                }
            } else if (verb.equals("give")) {
                ItemStock.addCount(arg, 1);
                MainCanvas.graphicsManager.renderText("获得 " + ItemStock.loadRecord(arg).category, "", true, true);
            } else if (verb.equals("course")) {
                if (!ItemSelector.refresh(true)) {
                    break;
                }
                ItemSelector.current.sortOrder = 2;
                MainCanvas.world.saveEntry(ItemSelector.current);
                ItemSelector.select(arg);
                ItemSelector.current.sortOrder = 1;
                MainCanvas.world.saveEntry(ItemSelector.current);
            } else if (verb.equals("shop")) {
                this.shop = new ShopScreen();
                this.shop.open(this.actor.effect);
                return;
            } else if (verb.equals("night")) {
                String text = this.actor.effect;
                this.actor = null;
                MainCanvas.setScene(new TimedScene(text, ""));
                return;
            } else if (verb.equals("map")) {
                this.actor = null;
                this.pendingX = parts.length > 3 ? Integer.parseInt(parts[2]) : -1;
                this.pendingY = parts.length > 3 ? Integer.parseInt(parts[3]) : -1;
                this.changeMap(arg);
                return;
            } else if (verb.equals("boss")) {
                this.bossKey = this.actor.key;
                this.boss = MapLoader.parseMap(arg);
                this.boss.isLeader = true;
                this.offer("10008", 71, TaskRequest.settings[13], "");
                return;
            } else if (verb.equals("gone")) {
                this.actor.sortOrder = 2;
                MainCanvas.world.saveEntry(this.actor);
            } else if (verb.equals("stop")) {
                StringBuffer rest = new StringBuffer();
                for (int i = this.step; i < this.steps.length; i++) {
                    rest.append(this.steps[i]);
                    if (i + 1 < this.steps.length) {
                        rest.append("|");
                    }
                }
                this.actor.actions = rest.toString();
                MainCanvas.world.saveEntry(this.actor);
                break;
            }
        }
        this.actor = null;
        this.updatePresence();
    }

    /**
     * Leaves for the map named key behind the loading screen. A map with an unlock task that has
     * not been paid for (its Map record is not 1) offers that task first.
     */
    private void changeMap(String key) {
        String[] fields = GameUtil.splitString(GameUtil.readKeyValue(GameUtil.loadText(key), key), "#");
        Buff map = new Buff(this);
        map.parentKey = fields[0];
        map.key = key;
        MainCanvas.world.restoreEntry(map);
        if (fields[7].length() > 0 && map.sortOrder != 1) {
            this.pendingMap = key;
            this.offer(fields[7], 1, TaskRequest.settings[4], TaskRequest.settings[5]);
            return;
        }
        this.startTask("switchmap", key);
    }

    private void offer(String task, int mode, String prompt, String message) {
        this.offer = new TaskRequest(task, mode);
        this.offer.endpoint = prompt;
        this.offer.message = message;
        this.offer.reset();
        this.offerSent = false;
    }

    /** Sends the pending offer once; a paid unlock goes on to its map. */
    private void offerTick() {
        TaskRequest task = this.offer;
        if (!this.offerSent) {
            this.offerSent = true;
            task.execute();
        }
        if (task.state >= 0) {
            this.offer = null;
            if (this.pendingMap.length() > 0) {
                String key = this.pendingMap;
                this.pendingMap = "";
                if (task.state == 0) {
                    this.startTask("switchmap", key);
                }
            }
        }
    }

    /** Shows the loading screen and hands the map over to a SaveLoadTask. */
    private void startTask(String action, String argument) {
        this.busy = true;
        this.walkDir = -1;
        MainCanvas.loadingScene.nextLine();
        MainCanvas.setScene(MainCanvas.loadingScene);
        new SaveLoadTask(action, argument);
    }

    /** Clears what an earlier screen left: the map alone on the history, no overlay. */
    private void resetInput() {
        MainCanvas.clearHistory();
        MainCanvas.pushHistory(ImageAssets.code12);
        GameUtil.isVisible = false;
        GameUtil.isReady = false;
        GameUtil.isActive = false;
        GameUtil.isSelected = false;
        this.menu = null;
        this.shop = null;
        this.itemMenu = null;
        this.talkBox = null;
        this.actor = null;
        this.walkDir = -1;
        this.targetX = -1;
        this.busy = false;
    }
}
