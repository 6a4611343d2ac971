/*
 * Plays the new-game intro: a scrolling story crawl, then a forest scene in which three party
 * sprites and an NPC walk in while two dialogs play, ending with a switch to the loading scene and
 * a "newgame" SaveLoadTask. The constructor loads text "004", registers the three roles and the
 * NPC, and runs the layout step at once. Each render() call clears the screen, sets the scroll
 * step or paints the backdrop and sprites into frameBuffer, then calls updateState(), which moves
 * through the state values from stateLayout to stateExit. update() only skips the crawl or
 * advances an open dialog, and the end of the second dialog is detected in render().
 */
package stone.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.data.Callback;
import stone.data.Item;
import stone.data.ItemFactory;
import stone.data.ItemSelector;
import stone.data.SkillEntry;
import stone.data.SkillRegistry;
import stone.main.MainCanvas;
import stone.ui.AnchoredSprite;
import stone.ui.MessageBox;
import stone.ui.Scene;
import stone.ui.SpriteLayer;
import stone.ui.TalkBox;
import stone.util.GameData;
import stone.util.GameUtil;
import stone.util.ImageAssets;
import stone.util.MusicPlayer;
import stone.util.SaveLoadTask;
import stone.util.TextRenderer;

public final class StartSequenceScreen implements Scene {
    /**
     * Current step, compared with the state fields below, whose values 1 to 8 give the order of
     * the sequence.
     */
    private int state = 0;

    private int stateLayout = 1;

    private int stateScroll = 2;

    private int stateRoleIntro = 3;

    private int stateDialogTwo = 4;

    private int stateReveal = 5;

    private int stateIdle = 6;

    private int stateWaitRole = 7;

    private int stateExit = 8;

    /**
     * Story text from key "GameStart" with "crlf" tokens removed; drawn once into the crawl
     * buffer, after which render reuses the field for the skip hint.
     */
    private String introText;

    /**
     * A 240x320 region of /m/shu2 starting at y 35, drawn under the sprites every frame after the
     * crawl.
     */
    private Image backdropImage;

    /**
     * Holds the 216x400 crawl buffer first, then from the forest scene on a 240x320 frame that
     * render copies to the screen.
     */
    private Image frameBuffer;

    private Graphics frameGraphics;

    /**
     * Eight frame-index sequences; role sprites start on sequence 1 and the NPC on sequence 0, and
     * later steps switch to sequences 4, 5 and 1.
     */
    private int[][] frameSequences = {{0, 1, 2, 3, 4}, {5, 6, 7, 8, 9}, {10, 11, 12, 13, 14}, {15, 16, 17, 18, 19},
            {20, 21}, {22, 23}, {24, 25}, {26, 27}};

    private Callback npcSprite;

    /**
     * Set only after the constructor finishes and cleared on exit, so render runs updateState only
     * in between.
     */
    private boolean initialized;

    private TalkBox dialogPlayer;

    private MessageBox messageBox;

    /**
     * Three SkillEntry roles; the same Vector is stored in SkillRegistry.registry, so removing
     * roles later also changes the registry.
     */
    private Vector roleList;

    /**
     * Holds the three role sprites and the NPC; later steps look them up with findById(0),
     * findById(-1) and removeById.
     */
    private SpriteLayer spriteManager = new SpriteLayer();

    private AnchoredSprite currentSprite;

    private int[] roleFrameIndex;

    private int[] npcFrameIndex;

    /**
     * Indexed [stage][axis][role] with axis 0 as x and 1 as y; stage 0 goes to placeAt, stage 1 to
     * setDrawPosition, and stage 2 is set only for role 0. For example, role 2 gets (50, -20) and
     * then (135, 200).
     */
    private int[][][] rolePositions;

    /**
     * Same layout for the single NPC, whose stage 0 point is (110, 500), below the 320-pixel
     * screen.
     */
    private int[][][] npcPositions;

    /**
     * During the crawl, holds the per-frame step set by render; in the forest scene, a timer
     * raised by 100 per frame that is set to -1 once the first dialog has begun.
     */
    private int elapsedTime;

    private int bufferX;

    private int bufferHeight;

    /**
     * bufferX centers the buffer: (240 - 216) / 2 = 12.
     */
    private int bufferWidth;

    private int scrollStep;

    private int fastScrollStep;

    /**
     * Y at which the crawl buffer is drawn; in the forest scene it is reused as the timer limit
     * 3000.
     */
    private int scrollOffset;

    /** Initializes the intro scene with text buffers, sprites, and scroll state. */
    public StartSequenceScreen() {
        this.initialized = false;
        this.elapsedTime = 0;
        this.bufferX = 0;
        this.bufferHeight = 0;
        this.bufferWidth = 0;
        // The step the crawl moves up per frame, in pixels. scrollStep is used with no pending
        // input and fastScrollStep while input is pending or busy.
        this.scrollStep = 1;
        this.fastScrollStep = 5;
        this.scrollOffset = 0;
        this.dialogPlayer = new TalkBox();
        this.messageBox = MainCanvas.graphicsManager;
        this.backdropImage = Image.createImage(
                GameUtil.loadImage("/m/shu2"),
                0,
                35,
                240,
                320, 0
        );
        // currentText is a shared static. All reads from it, the three roles and npc_man, must
        // happen before it is cleared below.
        GameUtil.currentText = GameUtil.loadText("004");
        this.roleList = new Vector(3);
        this.introText = GameUtil.readKeyValue(GameUtil.currentText, "GameStart");
        this.introText = GameUtil.replaceAll(this.introText, "crlf", "");
        // Each role entry is built from its own key in the text.
        this.roleList.addElement(SkillRegistry.register(
                GameUtil.readKeyValue(GameUtil.currentText, "p_role1"),
                "p_role1"));
        this.roleList.addElement(SkillRegistry.register(GameUtil
                .readKeyValue(GameUtil.currentText, "p_role2"),
                "p_role2"));
        this.roleList.addElement(SkillRegistry.register(GameUtil
                .readKeyValue(GameUtil.currentText, "p_role3"),
                "p_role3"));
        SkillRegistry.registry = this.roleList;
        this.npcSprite = ItemFactory.createItem(GameUtil.currentText,
                                                        "npc_man", 0, 0, 0);
        // The NPC item is also added to MainCanvas.items.
        MainCanvas.items.addElement(this.npcSprite);
        GameUtil.currentText = null;
        this.state = this.stateLayout;
        this.rolePositions = new int[3][2][3];
        this.rolePositions[0][0][0] = 45;
        this.rolePositions[0][1][0] = 20;
        this.rolePositions[0][0][1] = 55;
        this.rolePositions[0][1][1] = 0;
        this.rolePositions[0][0][2] = 50;
        this.rolePositions[0][1][2] = -20;
        this.rolePositions[1][0][0] = 140;
        this.rolePositions[1][1][0] = 230;
        this.rolePositions[1][0][1] = 130;
        this.rolePositions[1][1][1] = 215;
        this.rolePositions[1][0][2] = 135;
        this.rolePositions[1][1][2] = 200;
        this.rolePositions[2][0][0] = 100;
        this.rolePositions[2][1][0] = 352;
        this.npcPositions = new int[3][2][1];
        this.npcPositions[0][0][0] = 110;
        this.npcPositions[0][1][0] = 500;
        this.npcPositions[1][0][0] = 110;
        this.npcPositions[1][1][0] = 260;
        this.npcPositions[2][0][0] = 100;
        this.npcPositions[2][1][0] = 352;
        this.roleFrameIndex = new int[3];
        this.roleFrameIndex[0] = 1;
        this.roleFrameIndex[1] = 1;
        this.roleFrameIndex[2] = 1;
        this.npcFrameIndex = new int[1];
        this.npcFrameIndex[0] = 0;
        // Running the layout step here, before initialized is set, means the first render already
        // finds the crawl buffer and stateScroll.
        updateState();
        this.initialized = true;
        // update lets the player skip the crawl only while this code is the top history entry.
        MainCanvas.pushHistory(ImageAssets.code11);
        // isEnabled gates the drawing part of render.
        GameUtil.isEnabled = true;
        MusicPlayer.playForScreen("gamestart", true);
    }

    /** Advances the intro sequence: it wraps text, scrolls, shows dialog,
     * animates roles, and eventually loads the map. */
    private void updateState() {
        // The layout step fills a 216x400 buffer with black; the crawl starts at y 304, the top of
        // the 16-pixel hint band.
        if (this.state == this.stateLayout) {
            this.bufferWidth = 216;
            this.bufferHeight = 400;
            this.scrollOffset = 304;
            this.bufferX = (240 - this.bufferWidth) / 2;
            this.frameBuffer = null;
            this.frameBuffer = Image.createImage(this.bufferWidth,
                    this.bufferHeight);
            this.frameGraphics = this.frameBuffer.getGraphics();
            this.frameGraphics.setColor(0);
            this.frameGraphics.fillRect(0, 0, this.bufferWidth,
                    this.bufferHeight);
            // The text is split on single backslashes; each piece is wrapped to the buffer width,
            // and lineY grows by what drawWrappedText returns plus a 16-pixel gap.
            String[] lines = GameUtil.splitString(this.introText, "\\");
            int lineY = 0;
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                lineY += TextRenderer.drawWrappedText(
                        lines[lineIndex], "", 0, lineY, this.bufferWidth,
                        0, this.frameGraphics);
                lineY += 16;
            }
            this.state = this.stateScroll;
        } else if (this.state == this.stateScroll) {
            // The crawl ends once the buffer's top is above -400, i.e. fully off screen; from 304
            // that takes 705 frames at step 1 or 141 at step 5.
            if (this.scrollOffset < -this.bufferHeight) {
                this.frameBuffer = null;
                this.frameBuffer = Image.createImage(240, 320);
                this.frameGraphics = this.frameBuffer.getGraphics();
                this.messageBox.renderText(
                        "树林中,卡拉蒙等3人正在赶路中...",
                        "卡拉蒙", false, true);
                // Each role sprite uses 16x32 frames with the start frame alternating by role
                // index; animStep holds the role index so later steps can single out roles 1 and
                // 2.
                for (int roleIndex = 0; roleIndex < this.roleList.size(); roleIndex++) {
                    SkillEntry roleData = (SkillEntry)
                            this.roleList
                                    .elementAt(roleIndex);
                    this.currentSprite = new AnchoredSprite(
                            this.spriteManager, GameUtil.loadImage(
                            roleData.imageName), 16, 32,
                            String.valueOf(roleIndex));
                    this.currentSprite
                            .setFrameSequence(this.frameSequences[this.roleFrameIndex[roleIndex]]);
                    this.currentSprite.setAnchor(1, 2);
                    this.currentSprite.placeAt(
                            this.rolePositions[0][0][roleIndex],
                            this.rolePositions[0][1][roleIndex]);
                    this.currentSprite.setDrawPosition(
                            this.rolePositions[1][0][roleIndex],
                            this.rolePositions[1][1][roleIndex]);
                    this.currentSprite.playFrame(-1);
                    this.currentSprite.setFrame(roleIndex % 2);
                    this.currentSprite.setAnimation(1, 3);
                    this.currentSprite.animRepeat = 1;
                    this.currentSprite.animStep = roleIndex;
                    this.currentSprite.phase = 0;
                    this.spriteManager.add(this.currentSprite);
                }
                // The NPC gets animStep -1, which stateRoleIntro uses to give it frame sequence 4.
                this.currentSprite = new AnchoredSprite(
                        this.spriteManager,
                        GameUtil.loadImage(this.npcSprite.imageName), 16,
                        32, "-1");
                this.currentSprite
                        .setFrameSequence(this.frameSequences[this.npcFrameIndex[0]]);
                this.currentSprite.setAnchor(1, 2);
                this.currentSprite.placeAt(this.npcPositions[0][0][0],
                        this.npcPositions[0][1][0]);
                this.currentSprite.setDrawPosition(
                        this.npcPositions[1][0][0],
                        this.npcPositions[1][1][0]);
                this.currentSprite.playFrame(-1);
                this.currentSprite.setAnimation(1, 4);
                this.currentSprite.animRepeat = 1;
                this.currentSprite.animStep = -1;
                this.currentSprite.phase = 0;
                this.spriteManager.add(this.currentSprite);
                // scrollOffset becomes the 3000 limit of the intro timer; elapsedTime is zeroed
                // first so the subtraction below leaves 3000 intact.
                this.scrollOffset = 3000;
                this.elapsedTime = 0;
                this.state = this.stateRoleIntro;
            }
            // During the crawl, this moves the buffer up by the step render set for this frame.
            this.scrollOffset -= this.elapsedTime;
        } else if (this.state == this.stateRoleIntro) {
            boolean spritesBusy = false;
            for (int spriteIndex = 0; spriteIndex < this.spriteManager.sprites
                    .size(); spriteIndex++) {
                this.currentSprite = (AnchoredSprite) this.spriteManager.sprites
                        .elementAt(spriteIndex);
                // Each sprite that has finished its walk-in while still in phase 0 switches
                // sequence once; phase 1 stops it from repeating.
                if (!this.currentSprite.animating && this.currentSprite.phase == 0) {
                    if (this.currentSprite.animStep == -1) {
                        this.currentSprite
                                .setFrameSequence(this.frameSequences[4]);
                    } else {
                        this.currentSprite
                                .setFrameSequence(this.frameSequences[5]);
                    }
                    this.currentSprite.setFrame(spriteIndex % 2);
                    this.currentSprite.phase = 1;
                    this.currentSprite.animRepeat = 4;
                    this.currentSprite.playFrame(-1);
                }
                if (this.currentSprite.animating) {
                    spritesBusy = true;
                }
            }
            // The timer adds 100 per frame from 0, so the first dialog starts on the 31st frame of
            // this state; -1 fails both tests and stops the timer.
            if (this.elapsedTime >= this.scrollOffset) {
                // -1 marks that the first dialog has been started
                this.elapsedTime = -1;
                this.dialogPlayer.mode = 2;
                this.dialogPlayer.showText("dialog1_g");
                this.dialogPlayer.begin();
            } else if (this.elapsedTime >= 0) {
                this.elapsedTime += 100;
            }
            if (this.elapsedTime == -1 && !this.dialogPlayer.idle) {
                spritesBusy = true;
            }
            // The state moves on as soon as no sprite is animating and, if the first dialog has
            // started, the dialog is idle.
            if (!spritesBusy) {
                this.state = this.stateDialogTwo;
                this.dialogPlayer.mode = 2;
                this.dialogPlayer.showText("dialog2_g");
                this.dialogPlayer.begin();
            }
        } else if (this.state == this.stateDialogTwo) {
            // advanced from render once the dialog has closed
        } else if (this.state == this.stateReveal) {
            boolean animLock = false;
            for (int spriteIndex = 0; spriteIndex < this.spriteManager.sprites
                    .size(); spriteIndex++) {
                AnchoredSprite spriteRef = (AnchoredSprite) this.spriteManager.sprites
                        .elementAt(spriteIndex);
                // Waits only on roles 1 and 2, which render sent toward role 0's spot when the
                // second dialog closed.
                if (spriteRef.animStep == 1 || spriteRef.animStep == 2) {
                    if (spriteRef.animating) {
                        animLock = true;
                        break;
                    }
                }
            }
            if (!animLock) {
                this.state = this.stateWaitRole;
                // Index 2 is removed before index 1 so that index 1 still names the second role;
                // the other order would shift the third role down and leave no index 2.
                this.roleList.removeElementAt(2);
                this.roleList.removeElementAt(1);
                this.spriteManager.removeById(1);
                this.spriteManager.removeById(2);
                // The hero and the NPC both head to (100, 352), below the bottom of the 320-pixel
                // screen.
                AnchoredSprite heroSprite = this.spriteManager.findById(0);
                heroSprite.setDrawPosition(this.rolePositions[2][0][0],
                        this.rolePositions[2][1][0]);
                heroSprite.setFrameSequence(this.frameSequences[1]);
                heroSprite.animRepeat = 2;
                heroSprite.setAnimation(1, 4);
                AnchoredSprite npcSpriteRef = this.spriteManager
                        .findById(-1);
                npcSpriteRef.setDrawPosition(this.npcPositions[2][0][0],
                        this.npcPositions[2][1][0]);
                npcSpriteRef.setFrameSequence(this.frameSequences[1]);
                npcSpriteRef.animRepeat = 2;
                npcSpriteRef.setAnimation(1, 4);
                this.state = this.stateWaitRole;
                // Loads the Item for GameData.areaId and shows its labelA text.
                Item remoteItem = ItemSelector
                        .load(GameData.areaId);
                this.messageBox.renderText(remoteItem.labelA, "",
                        true, true);
            }
        } else if (this.state == this.stateIdle) {
            // idle state
        } else if (this.state == this.stateWaitRole) {
            // Exits once the hero stops moving, whether or not the NPC has.
            this.currentSprite = this.spriteManager.findById(0);
            if (!this.currentSprite.animating) {
                this.state = this.stateExit;
            }
        } else if (this.state == this.stateExit) {
            // showNextScreen clears initialized, so render no longer calls updateState and this
            // runs once.
            this.showNextScreen();
        }
    }

    /**
     * Performs the exit cleanup sequence: stops music, releases resources,
     * reloads the map renderer, switches to the map scene and starts the
     * new-game task.
     */
    private void showNextScreen() {
        MusicPlayer.stopPlayback();
        this.initialized = false;
        this.frameGraphics = null;
        this.backdropImage = null;
        this.frameBuffer = null;
        this.roleList = null;
        this.introText = null;
        System.gc();
        // The loading scene is advanced and shown before the new-game task is started.
        MainCanvas.loadingScene.nextLine();
        MainCanvas.setScene(MainCanvas.loadingScene);
        new SaveLoadTask("newgame", "");
    }

    /** Handles skip requests from the player to jump ahead to the next stage. */
    public final void update() {
        // While ImageAssets.code2 is in the history, input goes only to the dialog, and the return
        // keeps it from also skipping the crawl.
        if (MainCanvas.searchHistory(ImageAssets.code2) > 0) {
            this.dialogPlayer.requestAdvance();
            return;
        }
        if (MainCanvas.peekHistory().equals(ImageAssets.code11)) {
            if (this.state == this.stateScroll) {
                // -401 is just past the end test, so the next updateState leaves the crawl.
                this.scrollOffset = -this.bufferHeight - 1;
            }
        }
    }

    /** Renders the full-screen intro animation, dialogue, and player prompts. */
    public final boolean render(Graphics g) {
        // The screen is cleared to black every frame before any drawing.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (GameUtil.isEnabled) {
            try {
                if (this.initialized) {
                    if (this.state == this.stateScroll) {
                        // Step 1 when no input is pending and nothing is busy, otherwise 5;
                        // updateState subtracts it right after.
                        if (!GameUtil.hasPending && !GameUtil.isBusy) {
                            this.elapsedTime = this.scrollStep;
                        } else {
                            this.elapsedTime = this.fastScrollStep;
                        }
                    } else if (this.state == this.stateRoleIntro
                            || this.state == this.stateDialogTwo
                            || this.state == this.stateReveal
                            || this.state == this.stateIdle
                            || this.state == this.stateWaitRole) {
                        // The forest scene is rebuilt in frameBuffer each frame, with the backdrop
                        // first and the sprites on top.
                        this.frameGraphics.drawImage(this.backdropImage, 0,
                                                     0, 0);
                        this.spriteManager.updateAndPaint(this.frameGraphics, 0, 0);
                    }
                    updateState();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.state == this.stateScroll) {
                MainCanvas.clearScreen(g);
                g.drawImage(this.frameBuffer, this.bufferX, this.scrollOffset, 0);
                // The band from y 304 to 320 hides the crawl beneath the skip hint.
                g.fillRect(0, 304, 240, 16);
                // introText is no longer needed after layout, so it is overwritten with the hint,
                // which is then centered; for example, width 120 gives x 60.
                this.introText = "按任意键(或屏幕)跳过";
                int textWidth = TextRenderer.measureText(this.introText);
                int textX = (240 - textWidth) / 2;
                TextRenderer.drawStyledText(this.introText, this.introText, 1, textX, 306, 0, g);
                MainCanvas.drawBorders(g);
            } else if (this.frameBuffer != null) {
                g.drawImage(this.frameBuffer, 0, 0, 0);
            }
        }
        // The dialog renders while GameUtil.isSelected is set; if rendering clears it, the dialog
        // has closed.
        if (GameUtil.isSelected) {
            this.dialogPlayer.render();
            if (!GameUtil.isSelected) {
                // Only the end of the second dialog triggers the reveal; the first dialog ends
                // during stateRoleIntro and is ignored here.
                if (this.state != this.stateRoleIntro
                        && this.state == this.stateDialogTwo) {
                    for (int spriteIndex = 0; spriteIndex < this.spriteManager.sprites
                            .size(); spriteIndex++) {
                        this.currentSprite = (AnchoredSprite) this.spriteManager.sprites
                                .elementAt(spriteIndex);
                        if (this.currentSprite.animStep == 1
                                || this.currentSprite.animStep == 2) {
                            // Roles 1 and 2 are sent to (140, 229), one pixel above role 0's stage
                            // 1 spot, and the scene then enters stateReveal.
                            this.currentSprite
                                    .setDrawPosition(
                                            this.rolePositions[1][0][0],
                                            this.rolePositions[1][1][0] - 1);
                            this.currentSprite.playFrame(-1);
                            this.currentSprite.setAnimation(1, 2);
                            this.currentSprite.setFrame(spriteIndex % 2);
                            this.currentSprite.animRepeat = 2;
                            this.currentSprite.phase = 0;
                        }
                    }
                    this.state = this.stateReveal;
                }
            }
        }
        // Always returns false.
        return false;
    }

    /**
     * These Scene hooks have no work to do; setup happens in the constructor and teardown in
     * showNextScreen.
     */
    public final void show() {
    }

    public final void hide() {
    }

    public final void dispose() {
    }
}
