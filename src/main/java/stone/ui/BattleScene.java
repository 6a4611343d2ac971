/*
 * Runs one battle between the active party and up to three enemies, where each unit acts when its
 * charging gauge fills, and draws the field, a status panel and a turn banner. The constructor
 * builds off-screen buffers and calls initBattle, which spawns the enemies, works out rewards and
 * creates the role and enemy sprites. updateTurn charges the gauges: a full hero gauge starts the
 * BattleScreen held in MainCanvas.soundPlayer, while a full enemy gauge picks a skill and a target
 * and calls startAction. startAction fills shared target arrays and sets battleReady, and each
 * drawFrame call then moves a phase machine through movement, effects, floating results and
 * clean-up in finishAction, which calls checkBattleEnd. update shows the victory messages and
 * polls the revival dialogs, and exitBattle restores the party and leaves the scene.
 */
package stone.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import stone.data.BattleInfo;
import stone.data.ShopItemLoader;
import stone.data.ItemDef;
import stone.data.ItemInfo;
import stone.data.ItemLoader;
import stone.data.ItemSelector;
import stone.data.ItemStock;
import stone.data.LevelManager;
import stone.data.MapLoader;
import stone.data.Party;
import stone.data.PlayerCharacter;
import stone.data.TaskRequest;
import stone.screen.BattleScreen;
import stone.screen.FailureScreen;
import stone.screen.StoryScreen;
import stone.util.Creature;
import stone.util.GameData;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.MusicPlayer;
import stone.util.SaveLoadTask;
import stone.util.TextRenderer;
import stone.main.MainCanvas;

/**
 * Much of the state it reads and writes lives in statics outside the class: MainCanvas (world,
 * history, soundPlayer, dialogOpen) and Party.active.
 */
public final class BattleScene implements Scene {

    public int offsetX = 0;

    public int offsetY = 0;

    /**
     * Battle background, drawn every frame and also the source of the strip copied under the turn
     * banner.
     */
    private Image bgImage = null;

    private Image dataBgImage = null;

    /**
     * Digit frames 7 pixels wide and numHeight tall, used by drawNumber for the HP and MP figures
     * on the panel.
     */
    private Sprite numSprite;

    /**
     * Strip of 7x10 frames for floating damage: 0 to 9 are digits, 10 is + and 11 is -.
     */
    private Image hpNumImage;

    /**
     * Items granted on a boss win; each entry's first comma field is an item key and the second
     * its display name.
     */
    private String bossDrops = "";

    /**
     * Enemy count the current enemy sprites were built for; refreshEnemySprites rebuilds them when
     * enemyList's size differs from it.
     */
    private int enemyCount = 0;

    /**
     * Screen y at which battleBuffer, the status panel, is drawn.
     */
    private int drawY = 0;

    private int bufferWidth = 0;

    private int bufferHeight = 0;

    private int textBufferHeight = 16;

    private int padding = 8;

    /**
     * 1 or 2; selects where exitBattle goes next.
     */
    private int sceneType = 0;

    /**
     * Row 0 holds the x and row 1 the y of each party slot; row 2 is set to 1, 2, 0 in the
     * constructor.
     */
    private int[][] rolePositions = new int[3][3];

    /**
     * Same layout as rolePositions, with one column per enemyList entry.
     */
    private int[][] enemyPositions;

    /**
     * Status panel as shown: a copy of dataBuffer with the gauge fills that updateTurn paints on
     * top.
     */
    private Image battleBuffer = null;

    /**
     * Status panel without gauge fills; only drawRoleBars rebuilds it.
     */
    private Image dataBuffer = null;

    /**
     * 80x16 turn banner that holds the acting unit's name.
     */
    private Image textBuffer = null;

    public Graphics graphics;

    private Graphics battleGraphics;

    private Graphics dataGraphics;

    private Graphics textGraphics;

    /**
     * Unit holding the turn; its itemInfo carries the chosen skill, and finishAction zeroes its
     * gauge.
     */
    public Creature currentUnit = null;

    /**
     * Living enemies; an entry's index is the suffix of its enemy_ sprite name and the value
     * stored in row 3 of targets.
     */
    public Vector enemyList = new Vector(3);

    private int spawnCount = 0;

    /**
     * Experience from ordinary enemies, scaled by world.mapIndex on victory.
     */
    private int totalExp;

    /**
     * Experience from the leader enemy, added before the same scaling.
     */
    private int bonusExp;

    /**
     * Gold from ordinary enemies, scaled by world.level on victory.
     */
    private int totalGold;

    private int bonusGold = 0;

    /**
     * Set only by checkBattleEnd on victory; it switches role images, stops gauge charging and
     * chooses the exit path.
     */
    private boolean won = false;

    /**
     * Asks updateTurn to redraw the whole panel first; set after a revival.
     */
    private boolean needRedraw = false;

    /**
     * MessageBox taken from MainCanvas; every battle text goes through its renderText.
     */
    private MessageBox messageBox;

    /**
     * Yes/no dialog taken from MainCanvas and polled by update.
     */
    private YesNoDialog netHandler;

    /**
     * Holds every sprite on the field, looked up by name: role_i, enemy_i, num_i, point_i and
     * actionlayadd.
     */
    public SpriteLayer layerManager;

    /**
     * Scratch reference to whichever sprite a method is working on; most methods overwrite it, so
     * it never carries meaning between calls.
     */
    public AnchoredSprite currentSprite;

    /**
     * Fixed boss for this battle, or null for a random encounter; it decides the music, the forced
     * enemy count, the drops and the achievement scores.
     */
    private BattleInfo mapEnemy;

    /**
     * Pending revival request; while it is set, render checks it through updateDialog and dispose
     * executes it.
     */
    private TaskRequest resurrectDialog;

    /**
     * Loop object created by initHelper and unlinked in exitBattle.
     */
    private GameLoop turnLoop;

    private int unitWidth = 80;

    private int unitPadding = 3;

    /**
     * Image shown while a unit walks to or from its target, cut into frames goImageWidth wide.
     */
    private Image goImage;

    private int goImageWidth = 46;

    private int numHeight;

    /**
     * For each role, the x and y of its HP number and HP bar as last drawn; sized from the party
     * when the scene is built.
     */
    private int[][][] attackPositions = new int[Party.active.size()][4][2];

    /**
     * True while drawRoleBars is rewriting battleBuffer, so drawFrame skips the panel for that
     * frame.
     */
    private boolean drawing = false;

    /**
     * Stun length in updateTurn units of 100 per tick, set by the most recent stun on any unit.
     */
    private int stunLength = 0;

    /**
     * -1 while no action runs; otherwise one of the phase values below, which only move forward
     * during an action, with kind 8 specials starting at phaseDamage.
     */
    private int phase = -1;

    private int phaseMoveIn = 1;

    private int phaseMoveAction = 2;

    private int phaseHit = 3;

    private int phaseStartAction = 4;

    private int phaseApply = 5;

    private int phaseDamage = 6;

    private int phaseFinish = 7;

    /**
     * True from startAction until the end of finishAction; it blocks new actions and makes update
     * idle.
     */
    public boolean battleReady = false;

    boolean battleEnded = false;

    /**
     * SIDE_HERO or SIDE_ENEMY for the running action, 0 between actions.
     */
    public int side = 0;

    public int SIDE_HERO = 1;

    public int SIDE_ENEMY = 2;

    /**
     * One of the ACTION_ constants for the running action, 0 between actions.
     */
    public int actionType = 0;

    public int ACTION_ATTACK = 1;

    public int ACTION_HEAL = 2;

    public int ACTION_SKILL = 3;

    public int ACTION_ITEM = 4;

    public int ACTION_SPECIAL = 5;

    /**
     * Set to batchOne by each startAction and back to 0 by finishAction.
     */
    private int batchMode = 0;

    private int batchOne = 1;

    /**
     * Party index of the hero whose gauge last filled.
     */
    private int triggerIndex = -1;

    /**
     * enemyList index of the enemy whose gauge last filled.
     */
    private int enemyTriggerIndex = -1;

    /**
     * Actor's index in actorList; with actorPositions it gives the actor's home spot.
     */
    private int actorIndex = -1;

    /**
     * Index in targetList of the chosen target, or of the second target for an area action.
     */
    private int targetSlot = -1;

    /**
     * Actor columns: rows 0 to 2 come from the position table and row 3 holds the index in
     * actorList.
     */
    private int[][] actionTargets;

    /**
     * Target columns in the same layout; row 3 is the targetList index that every sprite lookup,
     * damage step and removal uses.
     */
    int[][] targets;

    /**
     * Position tables for the acting side and the target side, with row 3 left at 0.
     */
    private int[][] actorPositions;

    private int[][] targetPositions;

    private Image[] effectImages;

    private Image[] resultImages;

    /**
     * Row 0 holds the value showDamageNumbers displays for each target; row 3 is zeroed for
     * attacks and heals.
     */
    private int[][] damageValues;

    /**
     * Number of actor columns.
     */
    private int listCount = 0;

    /**
     * Number of targets; also how many num_ sprites isNumAnimDone checks.
     */
    int selectedCount = 0;

    /**
     * Party.active or enemyList itself, not a copy, depending on who acts; targetList is chosen
     * the same way.
     */
    private Vector actorList = new Vector(3);

    public Vector targetList = new Vector(3);

    Creature currentTarget;

    private ItemDef selectedItem;

    /**
     * Image showTargetMarker gives the actor when it returns to rest; released in finishAction.
     */
    Image attackSprite;

    /**
     * Cast image played on the actor before its effect.
     */
    Image hitSprite;

    /**
     * Effect animation strip for the current skill.
     */
    Image effectSprite;

    /**
     * Per-target images restored after a hit or heal reaction.
     */
    Image[] attackFrames;

    /**
     * Per-target hit or heal reaction images.
     */
    Image[] hitFrames;

    boolean imagesLoaded = false;

    private int spriteX = 0;

    private int spriteY = 0;

    private int tempX = 0;

    private int tempY = 0;

    /**
     * Point where the skill's effect plays, computed in phaseMoveIn.
     */
    private int effectX = 0;

    private int effectY = 0;

    Creature actor;

    private Creature targetCreature;

    /**
     * Sprite name of the actor, role_i or enemy_i, set in phaseMoveIn.
     */
    private String actorName = "";

    /**
     * Name of the temporary effect sprite, removed once the effect ends.
     */
    private String effectName = "";

    /**
     * Stage of a mover's walk: 1 while walking, 2 once arrived.
     */
    private int animStage = 0;

    /**
     * Lets runDamageAnim restore a ranged attacker's pose only on its first call in phaseApply.
     */
    private boolean frameDone = false;

    /**
     * Row 0 holds the enemyList index behind each point sprite and row 1 is 0; pointCount counts
     * the rows in use.
     */
    private int[][] pointTargets;

    private int pointCount;

    private Creature tempCreature;

    /**
     * End-of-battle messages, each a String[] of the text and the second argument passed to
     * renderText.
     */
    private Vector messages = new Vector(5);

    /**
     * Index of the message update shows next; -1 before the first.
     */
    private int messageIndex = 0;

    /**
     * True when mapEnemy joined the enemy list.
     */
    public boolean hasLeader = false;

    // one digit per weighted slot, used to pick the hero an enemy attacks
    private String turnCode = "";

    /**
     * Living roles, counted by refreshRoleSprites.
     */
    private int aliveCount = 0;

    private int bannerX;

    /**
     * True while no unit holds the turn; drawFrame then hides the banner, and checkBattleEnd sets
     * it again so charging resumes.
     */
    public boolean turnOver = false;

    /**
     * sceneType picks the exit path in exitBattle, mapEnemy is the fixed boss or null, and
     * bossDrops lists the items granted on a boss win. The status panel is 240x80 and drawn at y
     * 240. initBattle has to run last because it draws into the buffers created here.
     */
    public BattleScene(int sceneType, BattleInfo mapEnemy, String bossDrops) {
        this.sceneType = sceneType;
        this.layerManager = new SpriteLayer();
        this.netHandler = MainCanvas.yesNoDialog;
        this.messageBox = MainCanvas.graphicsManager;
        // The BattleScreen is bound to this scene and installed globally; updateTurn starts it on
        // a hero turn, and exitBattle clears it.
        MainCanvas.soundPlayer = new BattleScreen(this);
        this.mapEnemy = mapEnemy;
        this.bossDrops = bossDrops;
        this.drawY = 240;
        this.bufferWidth = 240;
        this.bufferHeight = 80;
        this.unitWidth = 80;
        this.unitPadding = 3;
        this.numHeight = 10;
        this.numSprite = new Sprite(GameUtil.loadImage("/u/num_data"), 7, this.numHeight);
        this.dataBgImage = GameUtil.loadImage("/u/data_bg");
        this.hpNumImage = GameUtil.loadImage("/u/num_hp");
        this.goImage = GameUtil.loadImage("/u/go");
        this.dataBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.battleBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.textBuffer = Image.createImage(80, 16);
        this.battleGraphics = this.battleBuffer.getGraphics();
        this.dataGraphics = this.dataBuffer.getGraphics();
        this.textGraphics = this.textBuffer.getGraphics();
        this.rolePositions[2][0] = 1;
        this.rolePositions[2][1] = 2;
        this.rolePositions[2][2] = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        // Centres the 80-pixel name banner. For example a screenWidth of 240 gives an offset of
        // 80.
        this.bannerX = (GameData.screenWidth - 80) / 2;
        this.initBattle();
    }

    /**
     * Must run before the battle can end, because exitBattle dereferences turnLoop to unlink it
     * from this scene.
     */
    public final void initHelper() {
        this.turnLoop = new GameLoop(this);
    }

    /**
     * Redraws the whole status panel into dataBuffer, one 80-pixel column per active role with
     * name, portrait, gauge bar, HP and MP figures and bars, then copies it into battleBuffer.
     * emptyGauge true leaves the gauge bar empty, since updateTurn paints the fill onto
     * battleBuffer itself. The drawing flag stops drawFrame from showing battleBuffer while it is
     * half drawn.
     */
    private void drawRoleBars(boolean emptyGauge) {
        this.drawing = true;
        this.dataGraphics.drawImage(this.dataBgImage, 0, 0, 0);

        for (int i = 0; i < Party.active.size(); ++i) {
            PlayerCharacter role = (PlayerCharacter) Party.active.elementAt(i);
            int left = this.unitWidth * i;
            int nameX = left + this.unitPadding + 10;
            int nameY = this.unitPadding + 3;
            TextRenderer.drawTextLine(role.name, nameX, nameY, 0, this.dataGraphics);
            int iconX = left + (this.unitWidth - this.unitPadding - role.sprite.getWidth());
            int iconY = this.unitPadding;
            this.dataGraphics.drawImage(role.sprite, iconX, iconY, 0);
            // Bars are 50 pixels plus a 2-pixel frame, centred in the column: (80 - 52) / 2 = 14,
            // so the second role's bars start at x 94.
            int barX = left + (this.unitWidth - 50 - 2) / 2;
            int barY = iconY + (role.sprite.getHeight() + 1);
            GameUtil.drawHpBar(barX, barY, this.dataGraphics);
            if (!emptyGauge) {
                GameUtil.drawColorBars(GameUtil.colorPaletteC, barX + 1, barY + 1, role.atbGauge, this.dataGraphics);
            }

            barY += 6;
            drawNumber(this.numSprite, role.getHp(), this.dataGraphics, barX, barY, false);
            // attackPositions[i][0] gets the corner of the HP figure and [i][1] the corner of the
            // HP bar.
            this.attackPositions[i][0][0] = barX;
            this.attackPositions[i][0][1] = barY;
            barY += this.numHeight + 1;
            GameUtil.drawHpBar(barX, barY, this.dataGraphics);
            this.attackPositions[i][1][0] = barX;
            this.attackPositions[i][1][1] = barY;
            int fill;
            int maxHp = role.stats[12];
            if (maxHp > 0) {
                // The fill is a percentage scaled to the 50-pixel bar in integer steps: 30 of 120
                // HP gives 25%, then 50 * 25 / 100 = 12 pixels. A zero maximum gives an empty bar
                // instead of a division by zero.
                fill = 50 * (role.getHp() * 100 / maxHp) / 100;
            } else {
                fill = 0;
            }

            GameUtil.drawColorBars(GameUtil.colorPaletteA, barX + 1, barY + 1, fill, this.dataGraphics);
            barY += 6;
            drawNumber(this.numSprite, role.getMp(), this.dataGraphics, barX, barY, false);
            barY += this.numHeight + 1;
            GameUtil.drawHpBar(barX, barY, this.dataGraphics);
            int maxMp = role.stats[13];
            if (maxMp > 0) {
                fill = 50 * (role.getMp() * 100 / maxMp) / 100;
            } else {
                fill = 0;
            }

            GameUtil.drawColorBars(GameUtil.colorPaletteB, barX + 1, barY + 1, fill, this.dataGraphics);
        }

        // Copying into battleBuffer here replaces any gauge fills updateTurn drew there.
        this.battleGraphics.drawImage(this.dataBuffer, 0, 0, 0);
        this.needRedraw = false;
        this.drawing = false;
    }

    /**
     * Advances the battle clock by one tick: it ages buffs, charges gauges, paints them onto
     * battleBuffer and lets at most one unit take the turn. It starts by assuming no one is ready
     * (turnOver true, currentUnit null) and clears turnOver when a gauge reaches 50.
     */
    public final void updateTurn() {
        int turnSide = -1;
        Creature enemy = null;
        if (this.needRedraw) {
            this.drawRoleBars(true);
        }

        this.turnOver = true;
        this.currentUnit = null;
        boolean anyAlive = false;
        long now = System.currentTimeMillis();
        // Restores the panel without gauge fills before the loop paints the current ones.
        this.battleGraphics.drawImage(this.dataBuffer, 0, 0, 0);

        for (int i = 0; i < Party.active.size(); ++i) {
            PlayerCharacter role = (PlayerCharacter) Party.active.elementAt(i);
            // Dead roles (level 3) neither charge nor age buffs, and after a win nothing charges.
            if (role.level != 3 && !this.won) {
                anyAlive = true;
                if (role.buffDuration > 0) {
                    // Buff time grows by 100 per tick, so the 3000 set by applyEffects lasts 30
                    // ticks; after that every statBonus is subtracted back out and zeroed.
                    role.buffElapsed += 100;
                    if (role.buffElapsed >= role.buffDuration) {
                        role.buffDuration = 0;
                        role.buffElapsed = 0;

                        for (int k = 0; k < 14; ++k) {
                            role.stats[k] = role.stats[k] - role.statBonus[k];
                            role.statBonus[k] = 0;
                        }
                    }
                }

                int left = this.unitWidth * i;
                // A gauge moves only once staminaLimit milliseconds have passed since the unit's
                // last step, so a lower staminaLimit charges faster.
                if (now - role.timeStamp >= role.staminaLimit) {
                    role.timeStamp = now;
                    // Steps of 2 go up to 48, and the last step tops up to exactly 50, so from 0 a
                    // gauge needs 25 steps. A gauge already at 50 gains 0, so a full hero not
                    // picked now is picked on a later step.
                    if (2 < 50 - role.atbGauge) {
                        role.atbGauge += 2;
                    } else {
                        role.atbGauge += 50 - role.atbGauge;
                        // Only the first role to fill in this call takes the turn; turnOver is the
                        // guard.
                        if (this.turnOver) {
                            this.currentUnit = role;
                            this.triggerIndex = i;
                            turnSide = this.SIDE_HERO;
                            this.turnOver = false;
                        }
                    }
                }

                int barX = left + (this.unitWidth - 50 - 2) / 2;
                int barY = this.unitPadding + role.sprite.getHeight() + 1;
                GameUtil.drawColorBars(GameUtil.colorPaletteC, barX + 1, barY + 1, role.atbGauge, this.battleGraphics);
            }
        }

        // With every role dead, or after a win, enemies are not charged and the method stops with
        // turnOver false.
        if (!anyAlive) {
            this.turnOver = false;
            return;
        }

        for (int i = 0; i < this.enemyList.size(); ++i) {
            // A stunned enemy's stunTime grows by 100 per call until it passes
            // stunLength, so a stunLength of 4000 holds it for about 40 calls. stunLength
            // is shared, so the last stun applied sets the length for every stunned enemy.
            if ((enemy = (BattleInfo) this.enemyList.elementAt(i)).stunned) {
                enemy.stunTime += 100;
                this.currentSprite = this.layerManager.findByName("enemy_" + i);
                if (enemy.stunTime > this.stunLength) {
                    enemy.stunned = false;
                    this.currentSprite.frameQueued = true;
                } else {
                    this.currentSprite.frameQueued = false;
                }
            }

            // A stunned enemy skips charging, so its gauge stays frozen while the stun lasts.
            if (now - enemy.timeStamp >= enemy.staminaLimit && !enemy.stunned) {
                enemy.timeStamp = now;
                // At 48 or more the enemy's gauge fills to 50, the enemy claims the turn and the
                // loop stops, so later enemies are not charged in this call. This overwrites
                // currentUnit and turnSide even when a hero was chosen above.
                if (2 >= 50 - enemy.atbGauge) {
                    enemy.atbGauge += 50 - enemy.atbGauge;
                    this.enemyTriggerIndex = i;
                    turnSide = this.SIDE_ENEMY;
                    this.currentUnit = enemy;
                    this.turnOver = false;
                    break;
                }

                enemy.atbGauge += 2;
            }
        }

        // A unit has the turn: the background strip under the banner is copied in first, then the
        // name is centred, so a name 36 pixels wide starts at (80 - 36) / 2 = 22.
        if (!this.turnOver) {
            String name = this.currentUnit.name;
            this.textGraphics.drawRegion(this.bgImage, this.bannerX, 0, 80, 16, 0, 0, 0, 0);
            TextRenderer.drawStyledText(name, name, 1, (80 - TextRenderer.measureText(name)) / 2, 2, 2, this.textGraphics);
            if (turnSide == this.SIDE_HERO) {
                // A hero turn hands control to the BattleScreen; the hero's action arrives later
                // through startAction.
                MainCanvas.soundPlayer.start();
                return;
            }

            if (turnSide == this.SIDE_ENEMY) {
                ItemInfo skill = null;
                boolean useSpecial = false;
                String[] skills = GameUtil.splitString(enemy.skills, "");
                // Entry 0 of skills is the default skill. With a 50% roll, a random later entry
                // is used instead if the enemy can afford its MP and HP cost. The first comma
                // field of each entry is the item id.
                if (GameUtil.rollChance(50) && skills.length > 1
                        && (skill = ItemLoader.parseItem(GameUtil.splitString(skills[GameUtil.randomInt(1, skills.length - 1)], ",")[0])).mpCost <= enemy.getMp()
                        && skill.hpCost <= enemy.getHp()) {
                    useSpecial = true;
                }

                // An unaffordable special skill found above is replaced here, since skill is
                // reassigned whenever useSpecial stays false.
                if (!useSpecial && 0 < skills.length) {
                    skill = ItemLoader.parseItem(GameUtil.splitString(skills[0], ",")[0]);
                }

                // turnCode weights the target by party slot: with all three roles alive it is
                // 0000011222, so slot 0 is hit with chance 5/10, slot 1 with 2/10 and slot 2 with
                // 3/10, and a dead role adds no digits.
                int pick = GameUtil.randomInt(0, this.turnCode.length() - 1);
                int target = Integer.parseInt(this.turnCode.substring(pick, pick + 1));
                this.startAction(this.SIDE_ENEMY, this.ACTION_ATTACK, skill, null, target);
            }
        }
    }

    /**
     * Prepares one action for the phase machine in drawFrame. It picks the actor and target lists
     * and their position tables by side and actionType, fills actionTargets and targets, sizes the
     * result arrays and sets battleReady. slot is the index in the target list; ACTION_SKILL
     * ignores it and targets the actor. Exceptions are printed, not thrown.
     */
    public final void startAction(int side, int actionType, ItemInfo skill, ItemDef item, int slot) {
        try {
            // Only one action runs at a time; a call while one is in progress is dropped until
            // finishAction clears battleReady.
            if (this.battleReady) {
                return;
            }

            this.actionTargets = null;
            this.targets = null;
            this.batchMode = this.batchOne;
            this.side = side;
            this.actionType = actionType;
            this.selectedItem = item;
            this.phase = this.phaseMoveIn;
            if (this.side == this.SIDE_HERO && this.actionType == this.ACTION_ATTACK) {
                this.targetSlot = slot;
                this.actorIndex = this.triggerIndex;
                // copyFirstColumns leaves row 3 at 0; only actionTargets and targets carry a
                // source index in row 3.
                this.actorPositions = copyFirstColumns(this.rolePositions, 3);
                this.targetPositions = copyFirstColumns(this.enemyPositions, this.enemyCount);
                this.actorList = Party.active;
                this.targetList = this.enemyList;
            } else if (this.side == this.SIDE_HERO && this.actionType == this.ACTION_HEAL) {
                this.targetSlot = slot;
                this.actorIndex = this.triggerIndex;
                this.actorPositions = copyFirstColumns(this.rolePositions, 3);
                this.targetPositions = copyFirstColumns(this.rolePositions, 3);
                this.actorList = Party.active;
                this.targetList = Party.active;
            } else if (this.side == this.SIDE_HERO && this.actionType == this.ACTION_ITEM) {
                this.targetSlot = slot;
                this.actorIndex = this.triggerIndex;
                this.actorPositions = copyFirstColumns(this.rolePositions, 3);
                this.targetPositions = copyFirstColumns(this.rolePositions, 3);
                this.actorList = Party.active;
                this.targetList = Party.active;
            } else if (this.side == this.SIDE_HERO && this.actionType == this.ACTION_SPECIAL) {
                // Kind 8 sets every enemy's HP to zero and replaces each one that has a point
                // image with its point sprite, then goes straight to the points phase.
                if (item.kind == 8) {
                    this.targetSlot = slot;
                    this.actorIndex = this.triggerIndex;
                    this.actorPositions = copyFirstColumns(this.rolePositions, 3);
                    this.targetPositions = copyFirstColumns(this.rolePositions, 3);
                    this.actorList = Party.active;
                    this.targetList = this.enemyList;
                    // Every enemy is a target and targets[3][i] = i, so the loop below visits the
                    // enemy indices in order.
                    this.selectedCount = this.targetList.size();
                    this.targets = new int[4][this.selectedCount];

                    for (int i = 0; i < this.selectedCount; ++i) {
                        this.targets = copyColumn(this.targets, this.targetPositions, i, i);
                    }

                    // pointTargets is sized for every enemy, then pointCount restarts at 0 as the
                    // write cursor; here every enemy takes a row, even one with no point image.
                    this.pointCount = this.enemyList.size();
                    this.pointTargets = new int[2][this.pointCount];
                    this.pointCount = 0;

                    for (int i = 0; i < this.targets[0].length; ++i) {
                        BattleInfo enemy = (BattleInfo) this.enemyList.elementAt(this.targets[3][i]);
                        this.layerManager.removeByName("enemy_" + this.targets[3][i]);
                        enemy.setHp(0);
                        updateUnitStatus(enemy);
                        this.pointTargets[0][this.pointCount] = this.targets[3][i];
                        this.pointTargets[1][this.pointCount] = 0;
                        if (enemy.pointImage.length() > 0) {
                            Image image = GameUtil.loadImage(enemy.pointImage);
                            this.currentSprite = new AnchoredSprite(this.layerManager, image, GameUtil.parseFileIndex(enemy.pointImage), image.getHeight(), "point_" + this.targets[3][i]);
                            this.currentSprite.setAnchor(1, 2);
                            this.currentSprite.placeAt(this.enemyPositions[0][this.targets[3][i]], this.enemyPositions[1][this.targets[3][i]]);
                            this.currentSprite.playFrame(1);
                            this.layerManager.add(this.currentSprite);
                        }
                        ++this.pointCount;
                    }

                    // Entering phaseDamage with battleReady set skips movement and effects;
                    // checkPointsDone waits for the point sprites, and finishAction then removes
                    // the dead enemies.
                    this.phase = this.phaseDamage;
                    this.battleReady = true;
                }
            } else if (this.side == this.SIDE_HERO && this.actionType == this.ACTION_SKILL) {
                this.batchMode = this.batchOne;
                this.actorIndex = this.triggerIndex;
                this.targetSlot = this.triggerIndex;
                this.actorPositions = copyFirstColumns(this.rolePositions, 3);
                this.targetPositions = this.actorPositions;
                this.actorList = Party.active;
                this.targetList = this.actorList;
            } else if (this.side == this.SIDE_ENEMY && this.actionType == this.ACTION_ATTACK) {
                this.targetSlot = slot;
                this.actorIndex = this.enemyTriggerIndex;
                this.targetPositions = copyFirstColumns(this.rolePositions, 3);
                this.actorPositions = copyFirstColumns(this.enemyPositions, this.enemyCount);
                this.actorList = this.enemyList;
                this.targetList = Party.active;
            }

            // batchMode is set to batchOne at the top of every call, so this branch runs: the
            // actor's itemInfo becomes skill and a single actor column is built at actorIndex,
            // with row 3 holding actorIndex.
            if (this.batchMode == this.batchOne) {
                this.currentUnit.itemInfo = skill;
                this.listCount = 1;
                this.actionTargets = new int[4][this.listCount];
                this.actionTargets = copyColumn(this.actionTargets, this.actorPositions, 0, this.actorIndex);
            } else if (this.batchMode == this.batchOne) {
                this.listCount = this.actorList.size();
                this.actionTargets = new int[4][this.listCount];

                for (int i = 0; i < this.listCount; ++i) {
                    ((Creature) this.actorList.elementAt(i)).itemInfo = skill;
                    this.actionTargets = copyColumn(this.actionTargets, this.actorPositions, i, i);
                }
            }

            // Skill scope 1 targets the unit at targetSlot; scope 2 targets everyone in
            // targetList.
            if (skill != null && skill.scope == 1) {
                this.selectedCount = 1;
                this.targets = new int[4][this.selectedCount];
                this.targets = copyColumn(this.targets, this.targetPositions, 0, this.targetSlot);
            } else if (skill != null && skill.scope == 2) {
                this.selectedCount = this.targetList.size();
                this.targets = new int[4][this.selectedCount];

                for (int i = 0; i < this.selectedCount; ++i) {
                    this.targets = copyColumn(this.targets, this.targetPositions, i, i);
                }

                // For an area action targetSlot becomes 1 when there are several targets, so
                // targetCreature below is the second unit; a lone target uses 0.
                this.targetSlot = this.selectedCount > 1 ? 1 : 0;
            } else if (this.actionType == this.ACTION_SKILL) {
                this.selectedCount = 1;
                this.targets = new int[4][this.selectedCount];
                this.targets = copyColumn(this.targets, this.targetPositions, 0, this.targetSlot);
            }

            // Items of kind 2 or 7 override the skill's targeting. actionTargets then shares
            // the same array as targets.
            if (this.selectedItem != null && (this.selectedItem.kind == 2
                    || this.selectedItem.kind == 7)) {
                if (this.selectedItem.scope == 1) {
                    this.targets = new int[4][1];
                    this.targets = copyColumn(this.targets, this.targetPositions, 0, this.targetSlot);
                    this.selectedCount = 1;
                    this.listCount = this.selectedCount;
                    this.actionTargets = this.targets;
                } else if (this.selectedItem.scope == 2) {
                    this.selectedCount = this.targetList.size();
                    this.targets = new int[4][this.selectedCount];

                    for (int i = 0; i < this.selectedCount; ++i) {
                        this.targets = copyColumn(this.targets, this.targetPositions, i, i);
                    }

                    this.targetSlot = this.selectedCount > 1 ? 1 : 0;
                    this.listCount = this.selectedCount;
                    this.actionTargets = this.targets;
                }
            }

            // resultImages follows the actor count, while effectImages and damageValues follow the
            // target count; applyEffects fills damageValues row 0 and showDamageNumbers reads it.
            this.resultImages = null;
            this.resultImages = new Image[this.listCount];
            this.effectImages = null;
            this.effectImages = new Image[this.selectedCount];
            this.damageValues = null;
            this.damageValues = new int[4][this.selectedCount];
            // actorIndex and targetSlot start at -1, and a negative value leaves these fields
            // unchanged.
            if (this.actorIndex >= 0) {
                this.actor = (Creature) this.actorList.elementAt(this.actorIndex);
            }

            if (this.targetSlot >= 0) {
                this.targetCreature = (Creature) this.targetList.elementAt(this.targetSlot);
            }

            // drawFrame holds in phaseMoveIn until imagesLoaded becomes true; this class only ever
            // clears it, so it is set from outside, and the ImageLoader created here receives this
            // scene.
            this.imagesLoaded = false;
            new ImageLoader(this);
            this.battleReady = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies rows 0 to 2 of column sourceIndex into column destIndex of dest and stores
     * sourceIndex in row 3, so the copy remembers which list entry it came from. It writes into
     * dest and returns the same array; for example copyColumn(t, pos, 0, 2) puts pos[0][2],
     * pos[1][2], pos[2][2] and 2 into t's first column.
     */
    private static int[][] copyColumn(int[][] dest, int[][] source, int destIndex, int sourceIndex) {
        dest[0][destIndex] = source[0][sourceIndex];
        dest[1][destIndex] = source[1][sourceIndex];
        dest[2][destIndex] = source[2][sourceIndex];
        dest[3][destIndex] = sourceIndex;
        return dest;
    }

    /**
     * Builds a new 4-row table from the first count columns of rows 0 to 2 of grid, leaving row 3
     * at 0; grid needs at least three rows and count columns.
     */
    private static int[][] copyFirstColumns(int[][] grid, int count) {
        int[][] copy = new int[4][count];

        for (int i = 0; i < count; ++i) {
            copy[0][i] = grid[0][i];
            copy[1][i] = grid[1][i];
            copy[2][i] = grid[2][i];
            copy[3][i] = 0;
        }

        return copy;
    }

    /**
     * Runs during phaseHit: it waits for the actor's cast or walk to finish, then switches to
     * phaseStartAction and starts the effect animation and the targets' hit reaction.
     */
    private void startAttackAnim() {
        // Movers (useType 2) have already reached the target in phaseMoveAction, so nothing is
        // left to wait for.
        if (this.actor.itemInfo.useType == 2) {
            this.phase = this.phaseStartAction;
        } else if (this.actionType == this.ACTION_ATTACK) {
            this.currentSprite = this.layerManager.findByName(this.actorName);
            if (!this.currentSprite.frameQueued) {
                this.phase = this.phaseStartAction;
            }
        } else if (this.actionType == this.ACTION_HEAL
                && !this.currentSprite.frameQueued) {
            this.phase = this.phaseStartAction;
        }

        if (this.phase == this.phaseStartAction) {
            if (this.actionType == this.ACTION_ATTACK) {
                // A ranged attack plays its effect on a new sprite named actionlayadd at the
                // effect point; a mover plays it on its own sprite where it stands.
                if (this.actor.itemInfo.useType == 1) {
                    this.effectName = "actionlayadd";
                    this.currentSprite = new AnchoredSprite(this.layerManager,
                            ImageAssets.arrowLeftImage,
                            ImageAssets.arrowLeftImage.getWidth(),
                            ImageAssets.arrowLeftImage.getHeight(),
                            this.effectName);
                    this.currentSprite.setAnchor(1, 2);
                    this.currentSprite.placeAt(this.effectX, this.effectY + 1);
                    this.layerManager.add(this.currentSprite);
                } else {
                    this.currentSprite = this.layerManager.findByName(this.actorName);
                }

                // The effect sits 10 pixels below the sprite's current draw position, in frames as
                // wide as GameUtil.parseFileIndex reads from the item's imageName. A ranged effect
                // repeats animLoops times; a mover's runs with animLoops 0.
                int x = this.currentSprite.getDrawX();
                int y = this.currentSprite.getDrawY() + 10;
                this.currentSprite.setImage(this.effectSprite, GameUtil.parseFileIndex(this.actor.itemInfo.imageName), this.effectSprite.getHeight());
                this.currentSprite.setAnchor(1, 2);
                if (this.actor.itemInfo.useType == 1) {
                    this.currentSprite.animLoops = this.actor.itemInfo.animLoops;
                } else {
                    this.currentSprite.animLoops = 0;
                }

                this.currentSprite.placeAt(x, y);
                this.currentSprite.playFrame(2);

                // Each target's sprite switches to hitFrames[i], is placed 3 pixels left of where
                // it stood, is given a draw position 3 pixels right and is set animating with
                // setAnimation(-1, 6); a sprite that cannot be found is skipped.
                for (int i = 0; i < this.selectedCount; ++i) {
                    this.tempCreature = (Creature) this.targetList.elementAt(this.targets[3][i]);
                    if (this.side == this.SIDE_HERO) {
                        this.currentSprite = this.layerManager.findByName("enemy_" + this.targets[3][i]);
                    } else if (this.side == this.SIDE_ENEMY) {
                        this.currentSprite = this.layerManager.findByName("role_" + this.targets[3][i]);
                    }

                    if (this.currentSprite != null) {
                        int hitX = this.currentSprite.getDrawX();
                        int hitY = this.currentSprite.getDrawY();
                        this.currentSprite.setImage(this.hitFrames[i], this.hitFrames[i].getWidth(), this.hitFrames[i].getHeight());
                        this.currentSprite.placeAt(hitX - 3, hitY);
                        this.currentSprite.setDrawPosition(hitX + 3, hitY);
                        this.currentSprite.setAnimation(-1, 6);
                    }
                }
            } else if (this.actionType == this.ACTION_HEAL) {
                // A heal always plays on a new effect sprite at the effect point, repeating
                // animLoops times.
                this.effectName = "actionlayadd";
                this.currentSprite = new AnchoredSprite(this.layerManager,
                        this.effectSprite,
                        GameUtil.parseFileIndex(this.actor.itemInfo.imageName),
                        this.effectSprite.getHeight(),
                        this.effectName);
                this.currentSprite.setAnchor(1, 2);
                this.currentSprite.animLoops = this.actor.itemInfo.animLoops;
                this.currentSprite.placeAt(this.effectX, this.effectY + 1);
                this.currentSprite.playFrame(1);
                this.layerManager.add(this.currentSprite);
            }
        }

    }

    /**
     * Runs during phaseStartAction. Attacks and heals wait for their effect sprite to finish,
     * remove it and move to phaseApply; items and skills, whose results were already shown in
     * phaseMoveIn, wait for those numbers and go straight to phaseFinish. On entering phaseApply
     * it resets the target sprites, applies the effects, redraws the panel and starts the floating
     * results.
     */
    private void runActionEffects() {
        if (this.actionType == this.ACTION_ATTACK) {
            if (this.actor.itemInfo.useType == 1) {
                this.currentSprite = this.layerManager.findByName(this.effectName);
            } else {
                this.currentSprite = this.layerManager.findByName(this.actorName);
            }

            // A sprite that cannot be found keeps the phase waiting.
            if (this.currentSprite != null && !this.currentSprite.frameQueued) {
                this.phase = this.phaseApply;
                this.layerManager.removeByName(this.effectName);
            }
        } else if (this.actionType == this.ACTION_HEAL) {
            if (!this.currentSprite.frameQueued) {
                this.phase = this.phaseApply;
                this.layerManager.removeByName(this.effectName);
                // For heals the actor returns to its resting pose right away.
                this.showTargetMarker();
            }
        } else if (this.actionType == this.ACTION_ITEM) {
            if (this.isNumAnimDone()) {
                this.phase = this.phaseFinish;
            }
        } else if (this.actionType == this.ACTION_SKILL && this.isNumAnimDone()) {
            this.phase = this.phaseFinish;
        }

        if (this.phase == this.phaseApply) {
            this.frameDone = false;
            if (this.actionType == this.ACTION_ATTACK) {
                // Each attacked target leaves its hit reaction for attackFrames[i], framed by the
                // width from its idleImage name, at its stored home position.
                for (int i = 0; i < this.selectedCount; ++i) {
                    if (this.side == this.SIDE_HERO) {
                        this.currentSprite = this.layerManager.findByName("enemy_" + this.targets[3][i]);
                        this.currentTarget = (Creature) this.enemyList.elementAt(this.targets[3][i]);
                    } else if (this.side == this.SIDE_ENEMY) {
                        this.currentSprite = this.layerManager.findByName("role_" + this.targets[3][i]);
                        this.currentTarget = (Creature) Party.active.elementAt(this.targets[3][i]);
                    }

                    this.currentSprite.paused = true;
                    this.currentSprite.setImage(this.attackFrames[i],
                            GameUtil.parseFileIndex(this.currentTarget.idleImage),
                            this.attackFrames[i].getHeight());
                    this.currentSprite.animating = false;
                    this.currentSprite.placeAt(this.targets[0][i], this.targets[1][i]);
                    this.currentSprite.playFrame(-1);
                }
            } else if (this.actionType == this.ACTION_HEAL) {
                for (int i = 0; i < this.selectedCount; ++i) {
                    this.tempCreature = (Creature) this.targetList.elementAt(this.targets[3][i]);
                    // Dead party members do not play the heal reaction.
                    if (this.tempCreature.level != 3) {
                        AnchoredSprite roleSprite = this.layerManager.findByName("role_" + this.targets[3][i]);
                        this.spriteX = roleSprite.getDrawX();
                        this.spriteY = roleSprite.getDrawY();
                        roleSprite.setImage(this.hitFrames[i],
                                GameUtil.parseFileIndex(this.tempCreature.healedImage),
                                this.hitFrames[i].getHeight());
                        roleSprite.placeAt(this.spriteX, this.spriteY);
                        roleSprite.paused = false;
                        roleSprite.playFrame(1);
                    }
                }
            }

            // The order matters: applyEffects fills damageValues before drawRoleBars shows the new
            // HP and MP and before showDamageNumbers reads the values.
            this.applyEffects();
            this.drawRoleBars(false);
            this.showDamageNumbers();
            // A mover turns back: its sprite takes goImage, is lifted 10 pixels, and animStage 1
            // tells runDamageAnim to walk it home.
            if (this.actor != null && this.actor.itemInfo.useType == 2) {
                this.currentSprite = this.layerManager.findByName(this.actorName);
                int x = this.currentSprite.getDrawX();
                int y = this.currentSprite.getDrawY();
                this.currentSprite.setImage(this.goImage, this.goImageWidth, this.goImage.getHeight());
                this.currentSprite.placeAt(x, y - 10);
                this.currentSprite.playFrame(2);
                this.animStage = 1;
            }

        }
    }

    /**
     * Runs during phaseApply. It returns the actor and healed targets to their resting poses while
     * the floating results play; once isNumAnimDone reports all of them gone, it moves to
     * phaseDamage after a hero attack and to phaseFinish otherwise.
     */
    private void runDamageAnim() {
        // Evaluated before the pose updates; the call also removes number sprites that have
        // finished.
        boolean numbersDone = this.isNumAnimDone();
        if (this.actionType == this.ACTION_ATTACK) {
            if (this.actor.itemInfo.useType == 2) {
                this.currentSprite = this.layerManager.findByName(this.actorName);
                if (!this.currentSprite.frameQueued) {
                    // Stage 1 walks the mover back to its column in actorPositions, 10 pixels up;
                    // stage 2, once that walk ends, restores its resting pose.
                    if (this.animStage == 2) {
                        this.showTargetMarker();
                    } else if (this.animStage == 1) {
                        this.currentSprite.placeAt(this.actorPositions[0][this.actorIndex], this.actorPositions[1][this.actorIndex] - 10);
                        this.currentSprite.playFrame(2);
                        this.animStage = 2;
                    }
                }
            } else if (this.actor.itemInfo.useType == 1 && !this.frameDone) {
                this.showTargetMarker();
            }
        } else if (this.actionType == this.ACTION_HEAL) {
            for (int i = 0; i < this.selectedCount; ++i) {
                // Each healed target goes back to its idle frames once its heal reaction ends.
                this.currentSprite = this.layerManager.findByName("role_" + this.targets[3][i]);
                if (!this.currentSprite.frameQueued) {
                    int y = this.currentSprite.getDrawY();
                    int x = this.currentSprite.getDrawX();
                    this.currentTarget = (Creature) Party.active.elementAt(this.targets[3][i]);
                    this.currentSprite.setImage(this.attackFrames[i],
                            GameUtil.parseFileIndex(this.currentTarget.idleImage),
                            this.attackFrames[0].getHeight());
                    this.currentSprite.placeAt(x, y);
                    this.currentSprite.paused = true;
                    this.currentSprite.playFrame(-1);
                }
            }
        }

        this.frameDone = true;
        if (numbersDone) {
            // After a hero attack, enemies it killed that have a pointImage are swapped for point
            // sprites. The first loop counts them to size pointTargets and the second fills it,
            // reusing pointCount as the write index; with none, pointCount is 0 and
            // checkPointsDone finishes at once.
            if (this.side == this.SIDE_HERO
                    && this.actionType == this.ACTION_ATTACK) {
                this.pointTargets = null;
                this.pointCount = 0;
                this.phase = this.phaseDamage;

                for (int i = 0; i < this.targets[0].length; ++i) {
                    BattleInfo enemy = (BattleInfo) this.enemyList.elementAt(this.targets[3][i]);
                    if (enemy.level == 3 && enemy.pointImage.length() > 0) {
                        ++this.pointCount;
                    }
                }

                this.pointTargets = new int[2][this.pointCount];
                this.pointCount = 0;

                for (int i = 0; i < this.targets[0].length; ++i) {
                    BattleInfo enemy = (BattleInfo) this.enemyList.elementAt(this.targets[3][i]);
                    if (enemy.level == 3 && enemy.pointImage.length() > 0) {
                        this.pointTargets[0][this.pointCount] = this.targets[3][i];
                        this.pointTargets[1][this.pointCount] = 0;
                        this.layerManager.removeByName("enemy_" + this.targets[3][i]);
                        Image image = GameUtil.loadImage(enemy.pointImage);
                        this.currentSprite = new AnchoredSprite(this.layerManager,
                                image,
                                GameUtil.parseFileIndex(enemy.pointImage),
                                image.getHeight(),
                                "point_" + this.targets[3][i]);
                        this.currentSprite.setAnchor(1, 2);
                        this.currentSprite.placeAt(this.enemyPositions[0][this.targets[3][i]], this.enemyPositions[1][this.targets[3][i]]);
                        this.currentSprite.playFrame(1);
                        this.layerManager.add(this.currentSprite);
                        ++this.pointCount;
                    }
                }
                return;
            }

            this.phase = this.phaseFinish;
        }

    }

    /**
     * Runs during phaseDamage. It scans the point sprites in order, removes each one whose
     * animation has ended and stops at the first still playing; only when none is playing, or none
     * is left, does the phase move to phaseFinish.
     */
    private void checkPointsDone() {
        boolean done = true;

        for (int i = 0; i < this.pointCount; ++i) {
            this.currentSprite = this.layerManager.findByName("point_" + this.pointTargets[0][i]);
            if (this.currentSprite != null) {
                if (this.currentSprite.frameQueued) {
                    done = false;
                    break;
                }

                this.layerManager.removeByName("point_" + this.pointTargets[0][i]);
            }
        }

        if (done) {
            this.phase = this.phaseFinish;
        }

    }

    /**
     * Closes the action: it removes dead enemies, rebuilds the sprites and the panel, resets the
     * actor's gauge, drops every per-action array and image, checks for the end of the battle and
     * clears battleReady last.
     */
    private void finishAction() {
        this.refreshRoleSprites(false);
        this.phase = -1;

        // Targets are visited from last to first because row 3 of targets holds ascending list
        // indices, and removing the highest first keeps the lower ones valid. Only a hero attack
        // or special removes enemies, and only those at level 3.
        for (int i = this.selectedCount - 1; i >= 0; --i) {
            Creature target = (Creature) this.targetList.elementAt(this.targets[3][i]);
            if (this.side == this.SIDE_HERO
                    && (this.actionType == this.ACTION_ATTACK
                    || this.actionType == this.ACTION_SPECIAL)
                    && target.level == 3) {
                this.enemyList.removeElementAt(this.targets[3][i]);
            }
        }

        // enemyList may have shrunk, so refreshEnemySprites renames the remaining sprites to match
        // their new indices.
        this.refreshEnemySprites();
        this.currentTarget = null;
        // The acting unit starts charging from zero again.
        this.currentUnit.atbGauge = 0;
        this.drawRoleBars(false);

        for (int i = 0; i < this.listCount; ++i) {
            this.resultImages[i] = null;
        }

        this.resultImages = null;

        for (int i = 0; i < this.selectedCount; ++i) {
            this.effectImages[i] = null;
        }

        this.effectImages = null;
        this.selectedItem = null;
        this.actor = null;
        this.listCount = 0;
        this.selectedCount = 0;
        this.side = 0;
        this.actionType = 0;
        this.batchMode = 0;
        this.pointTargets = null;
        this.attackSprite = null;
        this.hitSprite = null;
        this.effectSprite = null;
        this.attackFrames = null;
        this.hitFrames = null;
        // checkBattleEnd runs before battleReady is cleared, so no new action can start while the
        // end of the battle is being decided.
        this.checkBattleEnd();
        this.battleReady = false;
    }

    /**
     * Returns the actor's sprite to its home spot in actorPositions with image attackSprite,
     * framed by the width from the actor's idleImage name, paused and with frameQueued set. The
     * actor is found in Party.active or enemyList by side, and currentTarget is reused to hold it.
     */
    private void showTargetMarker() {
        this.currentSprite = this.layerManager.findByName(this.actorName);
        if (this.side == this.SIDE_HERO) {
            this.currentTarget = (Creature) Party.active.elementAt(this.actorIndex);
        } else if (this.side == this.SIDE_ENEMY) {
            this.currentTarget = (Creature) this.enemyList.elementAt(this.actorIndex);
        }

        this.currentSprite.setImage(this.attackSprite,
                GameUtil.parseFileIndex(this.currentTarget.idleImage),
                this.attackSprite.getHeight());
        this.currentSprite.placeAt(this.actorPositions[0][this.actorIndex], this.actorPositions[1][this.actorIndex]);
        this.currentSprite.paused = true;
        this.currentSprite.frameQueued = true;
        this.currentSprite.playFrame(-1);
    }

    /**
     * Turns damageValues row 0 into floating results above each target. For attacks 0 shows the
     * avoid image, 1 the fail image and 2 nothing, matching the negated dodge, miss and stun codes
     * from applyEffects. A negative value is damage dealt and is drawn as digits. Items show the
     * supply image, heals show supply or the up image for a_lo_1 and a_lo_2, and ACTION_SKILL
     * shows the defense image.
     */
    private void showDamageNumbers() {
        for (int i = 0; i < this.selectedCount; ++i) {
            this.currentTarget = (Creature) this.targetList.elementAt(this.targets[3][i]);
            int result = this.damageValues[0][i];
            Image image;
            if (this.actionType == this.ACTION_ATTACK && result == 0) {
                image = ImageAssets.getAvoidImage();
            } else if (this.actionType == this.ACTION_ATTACK && result == 1) {
                image = ImageAssets.getFailImage();
            } else if (this.actionType != this.ACTION_ATTACK || result != 2) {
                if (this.actionType == this.ACTION_ITEM) {
                    image = ImageAssets.getSupplyImage();
                } else if (this.actionType == this.ACTION_HEAL) {
                    image = !this.currentUnit.itemInfo.key.equals("a_lo_1") && !this.currentUnit.itemInfo.key.equals("a_lo_2") ? ImageAssets.getSupplyImage() : ImageAssets.getUpImage();
                } else if (this.actionType == this.ACTION_SKILL) {
                    image = ImageAssets.getDefenseImage();
                } else {
                    image = null;
                }
            } else {
                image = null;
            }

            this.effectImages[i] = image;
            if (this.effectImages[i] != null
                    || this.damageValues[0][i] < 0) {
                // Hero attacks float over the enemy sprite; every other case floats over a role
                // sprite.
                if (this.side != this.SIDE_ENEMY
                        && this.actionType != this.ACTION_HEAL
                        && this.actionType != this.ACTION_ITEM
                        && this.actionType != this.ACTION_SKILL) {
                    if (this.side == this.SIDE_HERO) {
                        this.currentSprite = this.layerManager.findByName("enemy_" + this.targets[3][i]);
                    }
                } else {
                    this.currentSprite = this.layerManager.findByName("role_" + this.targets[3][i]);
                }

                int x = this.currentSprite.getDrawX();
                int y = this.currentSprite.y;
                int bottom = this.currentSprite.getDrawY();
                this.currentSprite = null;
                // Damage uses the hpNumImage frames: for 37 damage the value is -37, giving frames
                // 11, 3 and 7, and x moves left by 3 * 7 / 2 = 10 to centre the 21-pixel row.
                if (this.damageValues[0][i] < 0) {
                    this.currentSprite = new AnchoredSprite(this.layerManager, this.hpNumImage, 7, 10, "num_" + i);
                    String digits = String.valueOf(Math.abs(this.damageValues[0][i]));
                    String displayText = this.damageValues[0][i] >= 0 ? "+" + digits : "-" + digits;
                    int[] frames = new int[displayText.length()];

                    for (int k = 0; k < displayText.length(); ++k) {
                        String symbol = displayText.substring(k, k + 1);
                        int frame;
                        if (symbol.equals("+")) {
                            frame = 10;
                        } else if (symbol.equals("-")) {
                            frame = 11;
                        } else {
                            frame = Integer.parseInt(symbol);
                        }

                        frames[k] = frame;
                    }

                    this.currentSprite.setAnchor(0, 1);
                    this.currentSprite.setFrameSequence(frames);
                    this.currentSprite.paintAsRow = true;
                    x -= frames.length * 7 / 2;
                } else {
                    this.currentSprite = new AnchoredSprite(this.layerManager, this.effectImages[i], this.effectImages[i].getWidth(), this.effectImages[i].getHeight(), "num_" + i);
                    this.currentSprite.setAnchor(1, 1);
                }

                // Each result is placed 22 pixels below the sprite's y, given a draw position 22
                // pixels above it and a stopY one pixel below the sprite's draw y; isNumAnimDone
                // waits for these num_ sprites.
                this.currentSprite.animStep = 2;
                this.currentSprite.placeAt(x, y + 22);
                this.currentSprite.setDrawPosition(x, y - 22);
                this.currentSprite.stopY = bottom + 1;
                this.currentSprite.setAnimation(1, 3);
                this.layerManager.add(this.currentSprite);
            }
        }

    }

    /**
     * Reports whether every num_ sprite for the current targets has stopped animating, removing
     * each finished one along the way; with none left, or with selectedCount 0, it returns true.
     */
    private boolean isNumAnimDone() {
        boolean done = true;

        for (int i = 0; i < this.selectedCount; ++i) {
            this.currentSprite = this.layerManager.findByName("num_" + i);
            if (this.currentSprite != null) {
                if (!this.currentSprite.animating) {
                    this.layerManager.removeByName("num_" + i);
                } else {
                    done = false;
                }
            }
        }

        return done;
    }

    /**
     * Applies the current action to game state and records in damageValues row 0 what each target
     * will show.
     */
    private void applyEffects() {
        int damage = 0;
        if (this.actionType == this.ACTION_ATTACK
                || this.actionType == this.ACTION_HEAL) {
            // Attacks and heals pay the skill's cost through ItemLoader.consumeCost; when an enemy
            // acts, world coins also rise by the skill's coinCost.
            ItemLoader.consumeCost(this.currentUnit, this.currentUnit.itemInfo);
            if (this.side == this.SIDE_ENEMY) {
                MainCanvas.world.setCoins(MainCanvas.world.coins + this.currentUnit.itemInfo.coinCost);
            }
        }

        if (this.actionType == this.ACTION_ATTACK) {
            for (int i = 0; i < this.selectedCount; ++i) {
                Creature target = (Creature) this.targetList.elementAt(this.targets[3][i]);
                this.damageValues[3][i] = 0;
                // calcType 1 pits the attacker's stats[8] against the target's stats[9], and
                // calcType 2 with calcSub 0 pits stats[10] against stats[11]; both use the
                // attacker's stats[7] as crit chance and the target's stats[6] as dodge chance.
                if (this.currentUnit.itemInfo.calcType == 1) {
                    damage = calcDamage(this.currentUnit.itemInfo.power, this.currentUnit.stats[8], target.stats[9], this.currentUnit.stats[7], target.stats[6]);
                } else if (this.currentUnit.itemInfo.calcType == 2) {
                    if (this.currentUnit.itemInfo.calcSub == 0) {
                        damage = calcDamage(this.currentUnit.itemInfo.power, this.currentUnit.stats[10], target.stats[11], this.currentUnit.stats[7], target.stats[6]);
                        // a_ka_1 has a 15% chance to stun for 4000, that is 40 ticks of
                        // updateTurn; a_le_1 has a 15% chance to add 200 to the target's
                        // attackBonus.
                        if (this.currentUnit.itemInfo.key.equals("a_ka_1")) {
                            if (GameUtil.rollChance(15)) {
                                target.stunned = true;
                                target.stunTime = 0;
                                this.stunLength = 4000;
                            }
                        } else if (this.currentUnit.itemInfo.key.equals("a_le_1")
                                && GameUtil.rollChance(15)) {
                            target.attackBonus += 200;
                        }
                    } else if (this.currentUnit.itemInfo.calcSub == 1) {
                        // calcSub 1 deals no damage: on a roll of the skill's chance it stuns with
                        // stunLength set to the skill's power and reports -2, and otherwise it
                        // reports -1. The target sprite's frameQueued is cleared at once, as
                        // updateTurn keeps it while the stun lasts.
                        if (GameUtil.rollChance(this.currentUnit.itemInfo.chance)) {
                            target.stunned = true;
                            target.stunTime = 0;
                            this.stunLength = this.currentUnit.itemInfo.power;
                            this.currentSprite = this.layerManager.findByName((this.side == this.SIDE_HERO ? "enemy_" : "role_") + this.targets[3][i]);
                            this.currentSprite.frameQueued = false;
                            damage = -2;
                        } else {
                            damage = -1;
                        }
                    }
                }

                // The result is stored negated, so damage dealt becomes negative and the codes 0,
                // -1 and -2 become 0, 1 and 2 for showDamageNumbers.
                this.damageValues[0][i] = -damage;
                if (damage > 0) {
                    // Damage is capped at the target's remaining HP, so 35 against 20 HP removes
                    // 20 and leaves 0; a hero adds the HP actually removed to world.rank.
                    int dealt = target.getHp() >= damage ? damage : target.getHp();
                    target.setHp(target.getHp() - dealt);
                    if (this.side == this.SIDE_HERO) {
                        MainCanvas.world.rank += dealt;
                    }

                    updateUnitStatus(target);
                }
            }
        } else if (this.actionType == this.ACTION_HEAL) {
            for (int i = 0; i < this.selectedCount; ++i) {
                Creature target = (Creature) this.targetList.elementAt(this.targets[3][i]);
                this.damageValues[3][i] = 0;
                ItemLoader.applyHeal(target, this.currentUnit.itemInfo);
                // The shown value is the skill's power, not the HP actually restored.
                this.damageValues[0][i] = this.currentUnit.itemInfo.power;
                if (this.currentUnit.itemInfo.key.equals("a_lo_2")) {
                    // The buff is 10% of the current stat, rounded down: 57 gives 5. It is kept in
                    // statBonus so expiry in updateTurn and exitBattle can subtract exactly that
                    // amount. A buff still in force is taken off first, so a second cast renews it.
                    target.stats[9] -= target.statBonus[9];
                    target.stats[11] -= target.statBonus[11];
                    target.statBonus[9] = target.stats[9] * 10 / 100;
                    target.statBonus[11] = target.stats[11] * 10 / 100;
                    target.stats[9] += target.statBonus[9];
                    target.stats[11] += target.statBonus[11];
                    target.buffDuration = 3000;
                    target.buffElapsed = 0;
                } else if (this.currentUnit.itemInfo.key.equals("a_lo_1")) {
                    target.stats[8] -= target.statBonus[8];
                    target.stats[10] -= target.statBonus[10];
                    target.statBonus[8] = target.stats[8] * 10 / 100;
                    target.statBonus[10] = target.stats[10] * 10 / 100;
                    target.stats[8] += target.statBonus[8];
                    target.stats[10] += target.statBonus[10];
                    target.buffDuration = 3000;
                    target.buffElapsed = 0;
                }

                updateUnitStatus(target);
            }
        } else if (this.actionType == this.ACTION_ITEM) {
            // Each target gets the item's bonus, but ItemStock.consume is called once after the
            // loop, so an area item costs a single use.
            for (int i = 0; i < this.selectedCount; ++i) {
                Creature target = (Creature) this.targetList.elementAt(this.targets[3][i]);
                ItemStock.applyBonus(this.selectedItem, target);
                updateUnitStatus(target);
            }

            ItemStock.consume(this.selectedItem.key);
        }

        if (this.actionType == this.ACTION_ATTACK) {
            // After an attack the role sprites are refreshed, so a hero that was hit shows its
            // hurt or dead image.
            this.refreshRoleSprites(false);
        }

    }

    // 0 = dodged, -1 = no damage, otherwise the damage dealt
    private static int calcDamage(int power, int attack, int defense, int critChance, int dodgeChance) {
        int multiplier = 1;
        int damage;
        if (GameUtil.rollChance(dodgeChance)) {
            damage = 0;
        } else {
            if (GameUtil.rollChance(critChance)) {
                multiplier = 2;
            }

            // Damage is (power + attack - defense) scaled by a random 80 to 120 percent and
            // doubled on a crit: power 20, attack 30, defense 10 and a roll of 100 give 40, or 80
            // on a crit. A result of zero or less is replaced by GameUtil.randomInt(-5, 10), and
            // if that is not positive either the result is -1, so 0 comes only from a dodge.
            damage = (power + attack - defense) * GameUtil.randomInt(80, 120) * multiplier / 100;
            if (damage <= 0 && (damage = GameUtil.randomInt(-5, 10)) <= 0) {
                damage = -1;
            }
        }

        return damage;
    }

    /**
     * level here is a health state, not the role's charLevel: 3 at zero HP, 2 at or below 20% of
     * stats[12], 1 otherwise. For example with a max of 150, 30 HP or less gives 2. Dead units
     * also lose their gauge.
     */
    private static void updateUnitStatus(Creature unit) {
        if (unit.getHp() <= 0) {
            unit.level = 3;
            unit.atbGauge = 0;
        } else if (unit.getHp() <= unit.stats[12] * 20 / 100) {
            unit.level = 2;
        } else {
            unit.level = 1;
        }

    }

    /**
     * Called after each action. It ends the battle at once when a dialog is open, queues rewards
     * and messages when no enemies remain, starts the revival request when the whole party is
     * dead, and otherwise sets turnOver so the gauges charge again.
     */
    public final void checkBattleEnd() {
        // With MainCanvas.dialogOpen set the battle ends with no rewards; won is still false, so
        // exitBattle returns to the map for sceneType 2 and goes to FailureScreen for sceneType 1.
        if (MainCanvas.dialogOpen) {
            this.battleEnded = true;
            this.exitBattle();
            return;
        }

        // An empty enemy list is the win path: won is set true here, and from this point on
        // update and exitBattle read it as the victory flag.
        if (this.enemyList.size() == 0) {
            this.won = true;
            this.battleEnded = true;
            this.drawRoleBars(true);
            this.refreshRoleSprites(false);
            this.drawFrame(true);
            // messageIndex -1 makes update's first increment show messages[0].
            this.messageIndex = -1;
            if (this.mapEnemy != null) {
                if (this.mapEnemy.key.equals("enb_1")) {
                    MainCanvas.world.achScore1 = MainCanvas.world.bossAchievementPoints;
                } else if (this.mapEnemy.key.equals("enb_2")) {
                    MainCanvas.world.achScore2 = MainCanvas.world.bossAchievementPoints;
                } else if (this.mapEnemy.key.equals("enb_3")) {
                    MainCanvas.world.achScore3 = MainCanvas.world.bossAchievementPoints;
                } else if (this.mapEnemy.key.equals("enb_4")) {
                    MainCanvas.world.achScore4 = MainCanvas.world.bossAchievementPoints;
                } else if (this.mapEnemy.key.equals("enb_5")) {
                    MainCanvas.world.achScore5 = MainCanvas.world.bossAchievementPoints;
                }
            }

            this.messages.removeAllElements();
            // Every surviving role gets the same experience, scaled by world.mapIndex, so totalExp
            // 12, bonusExp 0 and mapIndex 3 give 36 each; dead roles get nothing.
            int exp = (this.totalExp + this.bonusExp) * MainCanvas.world.mapIndex;

            for (int i = 0; i < Party.active.size(); ++i) {
                PlayerCharacter role = (PlayerCharacter) Party.active.elementAt(i);
                if (role.level != 3) {
                    LevelManager.addExp(role, exp);
                    // Each message is a String[] split at #: element 0 is the text and element 1
                    // the second argument update passes to renderText.
                    String text = role.name + "获得" + exp + "经验值.";
                    text = text + "#" + role.name;
                    this.messages.addElement(GameUtil.splitString(text, "#"));
                    if (LevelManager.levelUp(role)) {
                        text = role.name + "升到" + role.charLevel + "级了.";
                        text = text + "#";
                        text = text + role.name + "|" + role.charLevel;
                        this.messages.addElement(GameUtil.splitString(text, "#"));
                    }
                }
            }

            // Gold is bonusGold plus totalGold times world.level, for example 5 + 8 * 2 = 21;
            // nothing is added or announced when it is 0.
            int gold = this.bonusGold + this.totalGold * MainCanvas.world.level;
            if (gold > 0) {
                String text = "获得" + gold + "金币.";
                text = text + "#" + gold;
                this.messages.addElement(GameUtil.splitString(text, "#"));
                MainCanvas.world.coins += gold;
            }

            // Drops apply only to boss battles: each entry's first comma field is the item key,
            // stocked once, and the second is shown in its message.
            if (this.mapEnemy != null && this.bossDrops.length() > 0) {
                String[] drops = GameUtil.splitString(this.bossDrops, "");

                for (int i = 0; i < drops.length; ++i) {
                    String[] parts = GameUtil.splitString(drops[i], ",");
                    ItemStock.addCount(parts[0], 1);
                    String text = "获得 " + parts[1] + " ." + "#" + parts[1];
                    this.messages.addElement(GameUtil.splitString(text, "#"));
                }
            }

            // The victory text is shown first; update then steps through messages and calls
            // exitBattle after the last one.
            this.messageBox.renderText("胜利了!", "", true, false);
            MusicPlayer.playForScreen("win", false);
            return;
        }

        boolean anyAlive = false;

        for (int i = 0; i < Party.active.size(); ++i) {
            PlayerCharacter role = (PlayerCharacter) Party.active.elementAt(i);
            if (role.level != 3) {
                anyAlive = true;
            }
        }

        if (!anyAlive) {
            MusicPlayer.playForScreen("failure", false);
            this.resurrectDialog = null;
            // A TaskRequest with id 10006 and type 5 asks whether to revive; update matches the
            // same id when the yes/no dialog answers, and updateDialog acts on the request's
            // state.
            this.resurrectDialog = new TaskRequest(String.valueOf(10006), 5);
            this.resurrectDialog.endpoint = "全体阵亡,是否复活?";
            this.resurrectDialog.reset();
            return;
        }

        this.turnOver = true;
    }

    /**
     * Ends the battle as a loss: with won false, exitBattle goes to FailureScreen.
     */
    private void onTeamWipe() {
        this.battleEnded = true;
        this.won = false;
        this.messageBox.renderText("全体阵亡!", "", true, false);
    }

    /**
     * Builds a new encounter from the chapter data in ShopItemLoader.current: it picks and places
     * the enemies, works out rewards, resets the party's gauges and states, creates every sprite,
     * draws the panel and starts the music.
     */
    private void initBattle() {
        this.graphics = MainCanvas.graphicsContext;
        this.bgImage = GameUtil.loadImage(MainCanvas.gameState.mapData.backgroundName);
        this.won = false;
        this.battleEnded = false;
        MainCanvas.dialogOpen = false;
        // The battle is the history's base layer: update shows the end messages while 7 is on top.
        MainCanvas.clearHistory();
        MainCanvas.pushHistory(ImageAssets.code7);
        this.hasLeader = false;
        this.turnOver = true;
        this.enemyList.removeAllElements();
        // The enemy count is one random character of enemyCountTable at index 0 to 9, so the table
        // needs at least 10 digits; boss battles whose chapter key appears in the
        // chap3,chap4,chap5 string always get 3.
        int pick = GameUtil.randomInt(0, 9);
        this.spawnCount = Integer.parseInt(ShopItemLoader.current.enemyCountTable.substring(pick, pick + 1));
        if (this.mapEnemy != null && "chap3,chap4,chap5".indexOf(ShopItemLoader.current.key) >= 0) {
            this.spawnCount = 3;
        }

        if (this.spawnCount > 3) {
            this.spawnCount = 3;
        }

        // The boss takes one of the slots, so a count of 3 means the boss plus two random enemies.
        if (this.mapEnemy != null) {
            this.enemyList.addElement(this.mapEnemy);
            --this.spawnCount;
            this.hasLeader = true;
        }

        String[] enemyIds = GameUtil.splitString(ShopItemLoader.current.enemyIds, "|");

        // Random enemies are drawn from the |-separated enemyIds, and the same id can be drawn
        // more than once.
        for (int i = 0; i < this.spawnCount; ++i) {
            this.enemyList.addElement(MapLoader.parseMap(enemyIds[GameUtil.randomInt(0, enemyIds.length - 1)]));
        }

        // When others are present the boss moves to index 1, the second spot in the two- and
        // three-enemy formations below.
        if (this.mapEnemy != null && this.enemyList.size() > 1) {
            this.enemyList.setElementAt(this.enemyList.elementAt(1), 0);
            this.enemyList.setElementAt(this.mapEnemy, 1);
        }

        this.spawnCount = this.enemyList.size();
        // Row 0 is x and row 1 is y; one, two and three enemies each get a fixed formation.
        this.enemyPositions = new int[3][this.enemyList.size()];
        if (this.enemyList.size() == 1) {
            this.enemyPositions[0][0] = 44;
            this.enemyPositions[1][0] = 179;
        } else if (this.enemyList.size() == 2) {
            this.enemyPositions[0][0] = 44;
            this.enemyPositions[1][0] = 154;
            this.enemyPositions[0][1] = 69;
            this.enemyPositions[1][1] = 204;
        } else if (this.enemyList.size() == 3) {
            this.enemyPositions[0][0] = 34;
            this.enemyPositions[1][0] = 144;
            this.enemyPositions[0][1] = 84;
            this.enemyPositions[1][1] = 174;
            this.enemyPositions[0][2] = 54;
            this.enemyPositions[1][2] = 209;
        }

        // rewards only while no party member has reached the chapter level
        boolean underLevel = true;

        for (int i = 0; i < Party.active.size(); ++i) {
            PlayerCharacter role = (PlayerCharacter) Party.active.elementAt(i);
            if (role.charLevel >= ShopItemLoader.current.minLevel) {
                underLevel = false;
                break;
            }
        }

        this.totalExp = 0;
        this.bonusExp = 0;
        this.totalGold = 0;
        this.bonusGold = 0;

        for (int i = 0; i < this.enemyList.size(); ++i) {
            BattleInfo enemy = (BattleInfo) this.enemyList.elementAt(i);
            enemy.atbGauge = 0;
            enemy.posX = this.enemyPositions[0][i];
            enemy.posY = this.enemyPositions[1][i];
            enemy.setHp(enemy.stats[12]);
            enemy.setMp(enemy.stats[13]);
            // The leader's reward always counts, through bonusExp and bonusGold. Other enemies pay
            // full rewards only while every role is below the chapter's minLevel; otherwise their
            // stats[8] and stats[10] drop to 20% (50 becomes 10) and the rewards are reset to 1
            // experience and no gold.
            if (enemy.isLeader) {
                this.bonusExp = enemy.expReward;
                this.bonusGold = GameUtil.randomInt(enemy.goldMin, enemy.goldMax);
            } else if (underLevel) {
                this.totalExp += enemy.expReward;
                this.totalGold += GameUtil.randomInt(enemy.goldMin, enemy.goldMax);
            } else {
                enemy.stats[8] = enemy.stats[8] * 20 / 100;
                enemy.stats[10] = enemy.stats[10] * 20 / 100;
                this.totalGold = 0;
                this.totalExp = 1;
            }
        }

        // enemyCount is still 0 here, so this builds the enemy sprites unless the list is empty.
        this.refreshEnemySprites();
        if (Party.active.size() == 1) {
            this.rolePositions[0][0] = 204;
            this.rolePositions[1][0] = 198;
        } else if (Party.active.size() == 2) {
            this.rolePositions[0][0] = 184;
            this.rolePositions[1][0] = 184;
            this.rolePositions[0][1] = 214;
            this.rolePositions[1][1] = 214;
        } else if (Party.active.size() == 3) {
            this.rolePositions[0][0] = 184;
            this.rolePositions[1][0] = 158;
            this.rolePositions[0][1] = 204;
            this.rolePositions[1][1] = 188;
            this.rolePositions[0][2] = 224;
            this.rolePositions[1][2] = 218;
        }

        for (int i = 0; i < Party.active.size(); ++i) {
            PlayerCharacter role = (PlayerCharacter) Party.active.elementAt(i);
            role.atbGauge = 0;
            updateUnitStatus(role);
            // Each role gets a placeholder sprite named role_i, and refreshRoleSprites(true) then
            // loads its real image and places it.
            this.currentSprite = new AnchoredSprite(this.layerManager,
                    ImageAssets.arrowLeftImage,
                    ImageAssets.arrowLeftImage.getWidth(),
                    ImageAssets.arrowLeftImage.getHeight(),
                    "role_" + i);
            this.layerManager.add(this.currentSprite);
        }

        this.refreshRoleSprites(true);
        this.drawRoleBars(true);
        this.playBattleMusic();
    }

    /**
     * Updates each role_i sprite to the image for its state and rebuilds turnCode and aliveCount.
     * An image is loaded only when the state differs from the one cached in the sprite's dirty
     * field: 1 idle, 2 hurt, 3 dead, 5 victory pose. A state change sets force, which then stays
     * set for the remaining roles in the loop, so they are repositioned too.
     */
    private void refreshRoleSprites(boolean force) {
        this.aliveCount = 0;
        boolean fullImage = false;
        String imageName = "";
        this.turnCode = "";

        for (int i = 0; i < Party.active.size(); ++i) {
            Creature role = (PlayerCharacter) Party.active.elementAt(i);
            this.currentSprite = this.layerManager.findByName("role_" + i);
            if (role.level != 3) {
                ++this.aliveCount;
                // Slot weights for enemy targeting: five digits for slot 0, two for slot 1 and
                // three for slot 2.
                if (i == 0) {
                    this.turnCode += "00000";
                } else if (i == 1) {
                    this.turnCode += "11";
                } else if (i == 2) {
                    this.turnCode += "222";
                }
            }

            int state = -1;
            if (this.won && (role.level == 1
                    || role.level == 2)) {
                imageName = role.defendImage;
                fullImage = true;
                state = 5;
            } else if (role.level == 1) {
                imageName = role.idleImage;
                fullImage = false;
                state = 1;
            } else if (role.level == 2) {
                imageName = role.hurtImage;
                fullImage = false;
                state = 2;
            } else if (role.level == 3) {
                imageName = role.deadImage;
                fullImage = true;
                state = 3;
            }

            if (this.currentSprite.dirty != state) {
                Image image = GameUtil.loadImage(imageName);
                // Victory and dead images are one frame as wide as the file; idle and hurt images
                // are strips cut at the width GameUtil.parseFileIndex reads from the name.
                if (fullImage) {
                    this.currentSprite.setImage(image, image.getWidth(), image.getHeight());
                } else {
                    this.currentSprite.setImage(image, GameUtil.parseFileIndex(imageName), image.getHeight());
                }

                this.currentSprite.dirty = state;
                force = true;
            }

            if (force) {
                this.currentSprite.setAnchor(1, 2);
                this.currentSprite.placeAt(this.rolePositions[0][i], this.rolePositions[1][i]);
                // Living roles during the battle start paused on frame i modulo the party size, so
                // different roles begin on different frames.
                if (!this.won && (role.level == 1 || role.level == 2)) {
                    this.currentSprite.paused = true;
                    this.currentSprite.setFrame(i % Party.active.size());
                    this.currentSprite.playFrame(-1);
                }
            }
        }

    }

    private void playBattleMusic() {
        // Boss battles, those with a mapEnemy, loop their own track.
        if (this.mapEnemy != null) {
            MusicPlayer.playForScreen("battleboss", true);
        } else {
            MusicPlayer.playForScreen("battle", true);
        }

    }

    /**
     * Rebuilds every enemy_i sprite when enemyList's size has changed since the last build, so
     * sprite names again equal list indices after a removal. Positions come from each enemy's posX
     * and posY, so survivors keep their places; with an unchanged size nothing happens.
     */
    private void refreshEnemySprites() {
        if (this.enemyCount != this.enemyList.size()) {
            this.enemyCount = this.enemyList.size();
            this.enemyPositions = new int[3][this.enemyCount];
            this.layerManager.removeById(1);

            for (int i = 0; i < this.enemyList.size(); ++i) {
                BattleInfo enemy = (BattleInfo) this.enemyList.elementAt(i);
                this.enemyPositions[0][i] = enemy.posX;
                this.enemyPositions[1][i] = enemy.posY;
                Image image = GameUtil.loadImage(enemy.idleImage);
                int frameWidth = GameUtil.parseFileIndex(enemy.idleImage);
                this.currentSprite = new AnchoredSprite(this.layerManager, image, frameWidth, image.getHeight(), "enemy_" + i);
                this.currentSprite.setAnchor(1, 2);
                this.currentSprite.placeAt(this.enemyPositions[0][i], this.enemyPositions[1][i]);
                // Frame i modulo the enemy count staggers the idle animations.
                this.currentSprite.setFrame(i % this.enemyList.size());
                this.currentSprite.playFrame(-1);
                this.currentSprite.paused = true;
                this.currentSprite.animStep = 1;
                // A stunned enemy is rebuilt with frameQueued false, matching what updateTurn sets
                // while it stays stunned.
                if (enemy.stunned) {
                    this.currentSprite.frameQueued = false;
                }

                this.layerManager.add(this.currentSprite);
            }

        }
    }

    /**
     * Handles flow while no action runs and does nothing during one. With code7 on top of the
     * history it shows the end-of-battle messages one per call, or exits after a loss; when
     * searchHistory returns a positive value for code8 it forwards input to the BattleScreen, and
     * for code6 it polls the yes/no dialog.
     */
    public final void update() {
        if (!this.battleReady) {
            if (MainCanvas.peekHistory().equals(ImageAssets.code7)) {
                if (this.battleEnded && !MainCanvas.dialogOpen) {
                    if (this.won) {
                        ++this.messageIndex;
                        if (this.messageIndex < this.messages.size()) {
                            String[] message = (String[]) this.messages.elementAt(this.messageIndex);
                            this.messageBox.renderText(message[0], message[1], true, false);
                        } else {
                            this.exitBattle();
                        }
                    } else {
                        this.exitBattle();
                    }
                }
            } else if (MainCanvas.searchHistory(ImageAssets.code8) > 0) {
                MainCanvas.soundPlayer.handleInput();
            } else if (MainCanvas.searchHistory(ImageAssets.code6) > 0) {
                this.netHandler.update();
                // Result 0 on the revival question sends the revival request and shows a waiting
                // message; result 1 ends the battle as a loss. Resetting result to -1 makes each
                // answer act only once.
                if (this.netHandler.result == 0) {
                    if (this.netHandler.name.equals(String.valueOf(10006))) {
                        this.messageBox.renderText("全体复活中,请稍等...", "", false, false);
                        this.resurrectDialog = null;
                        this.resurrectDialog = new TaskRequest(this.netHandler.name, 5);
                        this.resurrectDialog.reset();
                    }
                } else if (this.netHandler.result == 1) {
                    this.onTeamWipe();
                }

                this.netHandler.result = -1;
            }

        }
    }

    /**
     * Draws one frame, which also advances the action phases, then the BattleScreen, and while a
     * revival request is pending checks its state; it always returns false.
     */
    public final boolean render(Graphics g) {
        this.graphics = g;
        this.drawFrame(false);
        if (MainCanvas.soundPlayer != null) {
            MainCanvas.soundPlayer.paint();
        }

        if (this.resurrectDialog != null) {
            this.updateDialog();
        }

        return false;
    }

    /**
     * State 0 restores every role to full HP and MP with an empty gauge, redraws the panel through
     * needRedraw and updateTurn and restarts the music; state 1 ends the battle as a loss. Any
     * other state keeps the request, so it is checked again on the next frame.
     */
    private void updateDialog() {
        if (this.resurrectDialog.state == 0) {
            this.messageBox.renderText("全体复活成功!", "", true, true);

            for (int i = 0; i < Party.active.size(); ++i) {
                Creature role = (PlayerCharacter) Party.active.elementAt(i);
                role.atbGauge = 0;
                role.setHp(role.stats[12]);
                role.setMp(role.stats[13]);
                updateUnitStatus(role);
            }

            this.refreshRoleSprites(false);
            this.needRedraw = true;
            this.updateTurn();
            this.playBattleMusic();
            this.resurrectDialog = null;
        } else if (this.resurrectDialog.state == 1) {
            this.onTeamWipe();
            this.resurrectDialog = null;
        }
    }

    public final void show() {
    }

    /**
     * Paints the background, turn banner, sprites and status panel, and while battleReady is set
     * runs the handler for the current phase, in the order phaseMoveIn, phaseMoveAction, phaseHit,
     * phaseStartAction, phaseApply, phaseDamage, phaseFinish. Once the battle has ended only force
     * draws, as checkBattleEnd does once. Exceptions are printed and the rest of the frame is
     * skipped.
     */
    private void drawFrame(boolean force) {
        try {
            if (!this.battleEnded || force) {
                this.graphics.drawImage(this.bgImage, 0, 0, 0);
                // The banner shows only while a unit holds the turn.
                if (!this.turnOver) {
                    this.graphics.drawImage(this.textBuffer, this.bannerX, 0, 0);
                }

                if (this.battleReady) {
                    if (this.phase == this.phaseMoveIn) {
                        if (this.imagesLoaded) {
                            if (this.actionType == this.ACTION_ATTACK
                                    || this.actionType == this.ACTION_HEAL) {
                                if (this.side == this.SIDE_HERO) {
                                    this.actorName = "role_" + this.actorIndex;
                                } else if (this.side == this.SIDE_ENEMY) {
                                    this.actorName = "enemy_" + this.actorIndex;
                                }
                            }

                            // Skills and items skip movement: their results show at once, items
                            // are also applied here, and runActionEffects waits for the numbers
                            // before finishing.
                            if (this.actionType == this.ACTION_SKILL) {
                                this.showDamageNumbers();
                                this.phase = this.phaseStartAction;
                            } else if (this.actionType == this.ACTION_ITEM) {
                                this.applyEffects();
                                this.showDamageNumbers();
                                this.phase = this.phaseStartAction;
                            } else {
                                // The effect point is the single target's position, or for scope 2
                                // the centre of the targets' bounding box: x 34, 84, 54 and y 144,
                                // 174, 209 give (59, 176).
                                if (this.actor.itemInfo.scope == 1) {
                                    this.effectX = this.targetPositions[0][this.targetSlot];
                                    this.effectY = this.targetPositions[1][this.targetSlot];
                                } else if (this.actor.itemInfo.scope == 2) {
                                    // aim at the centre of all targets
                                    int minX = Integer.MAX_VALUE;
                                    int maxX = 0;
                                    int minY = Integer.MAX_VALUE;
                                    int maxY = 0;

                                    for (int i = 0; i < this.targetList.size(); ++i) {
                                        this.currentTarget = (Creature) this.targetList.elementAt(i);
                                        this.tempX = this.targetPositions[0][i];
                                        if (this.tempX < minX) {
                                            minX = this.tempX;
                                        }

                                        this.tempX = this.targetPositions[0][i];
                                        if (this.tempX > maxX) {
                                            maxX = this.tempX;
                                        }

                                        this.tempY = this.targetPositions[1][i];
                                        if (this.tempY < minY) {
                                            minY = this.tempY;
                                        }

                                        if (this.tempY > maxY) {
                                            maxY = this.tempY;
                                        }
                                    }

                                    this.effectX = minX + Math.abs(maxX - minX) / 2;
                                    this.effectY = minY + Math.abs(maxY - minY) / 2;
                                }

                                // The skill's offsetX and offsetY then shift the point.
                                this.effectX += this.actor.itemInfo.offsetX;
                                this.effectY += this.actor.itemInfo.offsetY;
                                // A mover switches to goImage, lifts 10 pixels and starts stage 1
                                // of its walk; an enemy mover aims half the target hero's
                                // frameWidth to the left of the point.
                                if (this.actor.itemInfo.useType == 2) {
                                    if (this.side != this.SIDE_HERO && this.side == this.SIDE_ENEMY) {
                                        this.effectX -= ((PlayerCharacter) this.targetCreature).frameWidth / 2;
                                    }

                                    this.currentSprite = this.layerManager.findByName(this.actorName);
                                    int x = this.currentSprite.getDrawX();
                                    int y = this.currentSprite.getDrawY();
                                    this.currentSprite.setImage(this.goImage, this.goImageWidth, this.goImage.getHeight());
                                    this.currentSprite.paused = false;
                                    this.currentSprite.placeAt(x, y - 10);
                                    this.currentSprite.playFrame(2);
                                    this.animStage = 1;
                                }

                                this.phase = this.phaseMoveAction;
                            }
                        }
                    } else if (this.phase == this.phaseMoveAction) {
                        // A mover first walks to the effect point in stage 1, and phaseHit begins
                        // once that walk ends in stage 2; ranged users go to phaseHit at once.
                        if (this.actor.itemInfo.useType == 2) {
                            if (this.currentSprite == null || !this.currentSprite.frameQueued) {
                                if (this.animStage == 1) {
                                    this.currentSprite.placeAt(this.effectX, this.effectY + 1 - 10);
                                    this.currentSprite.playFrame(2);
                                    this.animStage = 2;
                                } else if (this.animStage == 2) {
                                    this.phase = this.phaseHit;
                                }
                            }
                        } else if (this.actor.itemInfo.useType == 1) {
                            this.phase = this.phaseHit;
                        }

                        // Ranged attackers and healers then play the cast image hitSprite on their
                        // own sprite, and startAttackAnim waits for it to end.
                        if (this.phase == this.phaseHit && (this.actionType == this.ACTION_ATTACK
                                && this.actor.itemInfo.useType == 1 || this.actionType == this.ACTION_HEAL)) {
                            this.currentSprite = this.layerManager.findByName(this.actorName);
                            this.currentSprite.paused = false;
                            this.spriteX = this.currentSprite.getDrawX();
                            this.spriteY = this.currentSprite.getDrawY();
                            this.currentSprite.setImage(this.hitSprite, GameUtil.parseFileIndex(this.actor.itemInfo.spriteName), this.hitSprite.getHeight());
                            this.currentSprite.setAnchor(1, 2);
                            this.currentSprite.placeAt(this.spriteX, this.spriteY);
                            this.currentSprite.playFrame(2);
                        }
                    } else if (this.phase == this.phaseHit) {
                        this.startAttackAnim();
                    } else if (this.phase == this.phaseStartAction) {
                        this.runActionEffects();
                    } else if (this.phase == this.phaseApply) {
                        this.runDamageAnim();
                    } else if (this.phase == this.phaseDamage) {
                        this.checkPointsDone();
                    } else if (this.phase == this.phaseFinish) {
                        this.finishAction();
                    }
                }

                // The panel is skipped while drawRoleBars is rewriting battleBuffer.
                this.layerManager.updateAndPaint(this.graphics, 0, 0);
                if (!this.drawing) {
                    this.graphics.drawImage(this.battleBuffer, 0, this.drawY, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Paints the digits of value's absolute value with sprite, 7 pixels apart and starting one
     * pixel right of x, so 125 draws at x+1, x+8 and x+15.
     */
    private static void drawNumber(Sprite sprite, int value, Graphics graphics, int x, int y, boolean high) {
        String displayText = String.valueOf(Math.abs(value));

        for (int i = 0; i < displayText.length(); ++i) {
            int drawX = x + i * 7 + 1;
            String digit = displayText.substring(i, i + 1);
            int frame;
            if (digit.equals("+")) {
                frame = 10;
            } else if (digit.equals("-")) {
                frame = 11;
            } else {
                frame = Integer.parseInt(digit);
            }

            sprite.setFrame(frame);
            sprite.setPosition(drawX, y);
            sprite.paint(graphics);
        }

    }

    /**
     * Leaves the battle: it strips every role's remaining buff, raises dead roles to 1 HP,
     * releases the scene's images, buffers and sprites, clears battleFlag and picks the next scene
     * from sceneType and won. turnLoop must be set, so initHelper has to have run first.
     */
    private void exitBattle() {
        for (int i = 0; i < Party.active.size(); ++i) {
            Creature role = (PlayerCharacter) Party.active.elementAt(i);

            for (int k = 0; k < 14; ++k) {
                role.stats[k] -= role.statBonus[k];
                role.statBonus[k] = 0;
            }

            role.buffDuration = 0;
            role.buffElapsed = 0;
            if (role.getHp() <= 0) {
                role.setHp(1);
            }
        }

        this.enemyList.removeAllElements();
        this.dataBgImage = null;
        this.numSprite = null;
        this.hpNumImage = null;
        this.dataBuffer = null;
        this.battleBuffer = null;
        this.battleGraphics = null;
        this.dataGraphics = null;
        this.graphics = null;
        this.messageBox = null;
        this.netHandler = null;
        MainCanvas.soundPlayer = null;
        this.layerManager.sprites.removeAllElements();
        this.layerManager = null;
        this.currentSprite = null;
        this.mapEnemy = null;
        this.bossDrops = null;
        this.resurrectDialog = null;
        this.turnLoop.battle = null;
        this.turnLoop = null;
        this.goImage = null;
        System.gc();
        MainCanvas.world.battleFlag = 0;
        if (this.sceneType == 1) {
            if (this.won) {
                // A won sceneType 1 battle goes to StoryScreen when ItemSelector.current's key
                // equals GameData.areaIdAlt; other wins return to the map through the loading
                // scene and a returnmap SaveLoadTask, and losses go to FailureScreen.
                if (ItemSelector.current.key.equals(GameData.areaIdAlt)) {
                    MainCanvas.clearHistory();
                    MainCanvas.setScene(new StoryScreen());
                    return;
                }

                MainCanvas.loadingScene.nextLine();
                MainCanvas.setScene(MainCanvas.loadingScene);
                new SaveLoadTask("returnmap", "");
                return;
            }

            if (!this.won) {
                MainCanvas.clearHistory();
                MainCanvas.setScene(new FailureScreen());
            }
        } else if (this.sceneType == 2) {
            // For sceneType 2 an open dialog counts like a win and returns to the map.
            if (this.won || MainCanvas.dialogOpen) {
                MainCanvas.loadingScene.nextLine();
                MainCanvas.setScene(MainCanvas.loadingScene);
                new SaveLoadTask("returnmap", "");
                return;
            }

            MainCanvas.clearHistory();
            MainCanvas.setScene(new FailureScreen());
        }

    }

    public final void hide() {
    }

    public final void dispose() {
        // A pending revival request is run first. Otherwise the command screen is updated if it
        // is showing.
        if (this.resurrectDialog != null) {
            this.resurrectDialog.execute();
            return;
        }

        if (MainCanvas.searchHistory(ImageAssets.code8) > 0
                && MainCanvas.soundPlayer != null) {
            MainCanvas.soundPlayer.update();
        }

    }
}
