/*
 * Runs the game screen through static fields that other classes read and write: one current Scene,
 * a frame thread and the input handlers. The thread started by init loops about every 100 ms; it
 * repeats a held pointer press, calls dispose on the current scene and requests a repaint. paint
 * draws the scene, then the message box and yes/no dialog on top, then blacks out everything
 * outside a 240 by 320 area. Key and pointer presses store their input in GameUtil, tick the
 * message box and call the scene's update, while releases call its show. A stack of scene-name
 * strings records navigation.
 */
package stone.main;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import stone.data.Callback;
import stone.screen.BattleScreen;
import stone.ui.BattleScene;
import stone.ui.LoadingScene;
import stone.ui.MapScene;
import stone.ui.MessageBox;
import stone.ui.Overlay;
import stone.ui.Scene;
import stone.ui.YesNoDialog;
import stone.util.GameUtil;
import stone.util.SaveManager;

public final class MainCanvas extends Canvas implements Runnable {
        private static Scene currentScene;
        public static GameMIDlet midlet;

        private static int screenWidth;
        private static int screenHeight;
        public static boolean active;

        public static MapScene gameState;
        public static BattleScene inputHandler;
        public static BattleScreen soundPlayer;
        public static MessageBox graphicsManager;
        public static LoadingScene loadingScene;
        public static YesNoDialog yesNoDialog;
        public static SaveManager world;
        public static Graphics graphicsContext;
        public static Stack history = new Stack();
        public static MainCanvas instance;

        /**
         * Anchors of the two touch targets tested by isInBox and isInButtonBox; init places them
         * at the bottom corners of the 240 by 320 area.
         */
        public static int boxLeft, boxTop = 0, buttonLeft, buttonTop = 0;
        public static boolean keyRepeatEnabled = false;
        private Thread thread;
        public static boolean dialogOpen = false;
        /**
         * Frames a pointer must stay down before run starts repeating pointerPressed; holdCounter
         * counts them, and only pointerReleased resets it.
         */
        private int holdFrames = 7;
        private int holdCounter = 0;
        public static Vector items = new Vector(1);
        public static Overlay overlay;

        public MainCanvas() {
                instance = this;
        }

        public final void init() {
                world = new SaveManager();
                graphicsManager = new MessageBox();
                yesNoDialog = new YesNoDialog();
                loadingScene = new LoadingScene();
                this.setFullScreenMode(true);
                screenWidth = this.getWidth();
                screenHeight = this.getHeight();

                boxLeft = 1;
                boxTop = 307;
                buttonLeft = 227;
                buttonTop = boxTop;

                this.thread = new Thread(this);
                this.thread.setPriority(Thread.MAX_PRIORITY);
                this.thread.start();
        }

        /**
         * Hit test around the left anchor using the last pointer position stored in GameUtil: with
         * boxLeft 1 and boxTop 307 it accepts x from 1 to 21 and y from 299 to 319, bounds
         * included.
         */
        public static boolean isInBox() {
                if (GameUtil.pointerX <= boxLeft + 12 + 8
                                && GameUtil.pointerX >= boxLeft
                                && GameUtil.pointerY <= boxTop + 12
                                && GameUtil.pointerY >= boxTop - 8) {
                        return true;
                } else {
                        return false;
                }
        }

        /**
         * Same test around the right anchor, with the slack on the left: with buttonLeft 227 it
         * accepts x from 219 to 239 and y from 299 to 319.
         */
        public static boolean isInButtonBox() {
                if (GameUtil.pointerX <= buttonLeft + 12
                                && GameUtil.pointerX >= buttonLeft - 8
                                && GameUtil.pointerY <= buttonTop + 12
                                && GameUtil.pointerY >= buttonTop - 8) {
                        return true;
                } else {
                        return false;
                }
        }

        public final void run() {
                try {
                        while (!midlet.destroyed) {
                                long frameStart = System.currentTimeMillis();
                                // a held pointer repeats the press after a short delay
                                if (GameUtil.isBusy && keyRepeatEnabled) {
                                        // With holdFrames 7 and a 100 ms frame, the first repeat
                                        // comes on the eighth frame after the press, about 0.8 s
                                        // later, then once per frame until release.
                                        if (holdCounter < holdFrames) {
                                                holdCounter++;
                                        } else {
                                                this.pointerPressed(GameUtil.pointerX, GameUtil.pointerY);
                                        }
                                }

                                if (currentScene != null) {
                                        currentScene.dispose();
                                }

                                this.repaint();
                                long frameTime = System.currentTimeMillis() - frameStart;
                                // Pads each pass to 100 ms: a pass that took 30 ms sleeps 70 ms,
                                // and a pass of 100 ms or more only yields.
                                if (frameTime < 100L) {
                                        Thread.sleep(100L - frameTime);
                                } else {
                                        Thread.yield();
                                }
                        }
                } catch (Exception ex) {
                        // Any exception thrown in the loop ends the frame thread after printing
                        // its trace, and nothing here restarts it.
                        ex.printStackTrace();
                }
        }

        /**
         * Drops the map objects before a map or a battle is (re)built, then collects garbage.
         */
        public static void releaseResources() {
                items.removeAllElements();
                System.gc();
        }

        public static void clearHistory() {
                while (!history.empty()) {
                        history.pop();
                }

        }

        public static void pushHistory(String sceneName) {
                history.push(sceneName);
        }

        public static String peekHistory() {
                return history.empty() ? "" : (String) history.peek();
        }

        public static String popNamed(String name) {
                // Stack.search counts from 1 at the top, so 1 means name is the top entry and only
                // then is it popped and returned. A deeper or absent name (search gives -1) leaves
                // the stack unchanged and yields an empty string.
                return history.search(name) == 1 ? (String) history.pop() : "";
        }

        public static int searchHistory(String name) {
                return history.search(name);
        }

        public static void setScene(Scene s) {
                // Only swaps the reference; the old scene gets no call here, and the next frame,
                // paint or input event uses the new one.
                currentScene = s;
                System.gc();
                System.gc();
        }

        public final void paint(Graphics g) {
                graphicsContext = g;
                if (currentScene != null) {
                        currentScene.render(g);
                }

                graphicsManager.paint(g);
                yesNoDialog.paint(g);
                // Checked after the message box has painted: a pending request while the box is no
                // longer visible calls the current scene's hide once, then clears the request.
                if (graphicsManager.requested && !graphicsManager.visible) {
                        currentScene.hide();
                        graphicsManager.requested = false;
                }

                // Drawn last so nothing rendered beyond x 240 or y 320 stays visible on a larger
                // display.
                drawBorders(g);
                System.gc();

        }

        public static void clearScreen(Graphics g) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
        }

        public static void drawBorders(Graphics g) {
                g.setColor(0);
                g.fillRect(240, 0, screenWidth - 240, screenHeight);
                g.fillRect(0, 320, screenWidth, screenHeight - 320);
        }

        private static void handleKeyInput() {
                graphicsManager.tick();
                if (currentScene != null) {
                        currentScene.update();
                }

                System.gc();
        }

        private static void handleKeyRelease() {
                if (currentScene != null) {
                        currentScene.show();
                }

        }

        protected final void keyPressed(int keyCode) {
                // Keys store their raw code while pointer events store Integer.MAX_VALUE, so
                // stateCode also shows which kind of input came last. Keys pass 1 and pointer
                // presses pass 2 to setSelectedIndex.
                GameUtil.stateCode = keyCode;
                GameUtil.hasPending = true;
                GameUtil.updateFlags();
                GameUtil.setSelectedIndex(1);
                handleKeyInput();
        }

        protected final void keyRepeated(int keyCode) {
                // Platform key repeats are dropped unless keyRepeatEnabled is set; when it is,
                // each repeat is handled as a fresh press.
                if (keyRepeatEnabled) {
                        this.keyPressed(keyCode);
                }

        }

        protected final void keyReleased(int keyCode) {
                GameUtil.stateCode = keyCode;
                GameUtil.hasPending = false;
                handleKeyRelease();
        }

        protected final void pointerPressed(int x, int y) {
                GameUtil.stateCode = Integer.MAX_VALUE;
                GameUtil.actionType = 0;
                GameUtil.pointerX = x;
                GameUtil.pointerY = y;
                GameUtil.isBusy = true;
                GameUtil.setSelectedIndex(2);
                GameUtil.updateFlags();
                handleKeyInput();
        }

        /**
         * Only moves the stored pointer position without updating the scene, but a held press
         * repeated by run uses the new coordinates.
         */
        protected final void pointerDragged(int x, int y) {
                GameUtil.stateCode = Integer.MAX_VALUE;
                GameUtil.actionType = 0;
                GameUtil.pointerX = x;
                GameUtil.pointerY = y;
        }

        protected final void pointerReleased(int x, int y) {
                GameUtil.stateCode = Integer.MAX_VALUE;
                GameUtil.actionType = 0;
                GameUtil.pointerX = x;
                GameUtil.pointerY = y;
                GameUtil.isBusy = false;
                this.holdCounter = 0;
                handleKeyRelease();
        }

        /**
         * Linear scan that returns the first element whose key equals name, or null; every element
         * of items is cast to Callback.
         */
        public static Callback findItem(String name) {
                Callback item = null;

                for (int i = 0; i < items.size(); i++) {
                        item = (Callback) items.elementAt(i);
                        if (item.key.equals(name)) {
                                return item;
                        }
                }

                return null;
        }
}
