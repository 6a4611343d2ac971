/*
 * Starts the game from the constructor rather than from startApp. It links itself to MainCanvas,
 * loads the shared images and font, initialises TaskRequest, and starts the canvas frame thread.
 * It then shows the canvas and opens on a SplashScene. The MIDlet lifecycle callbacks are left
 * empty; quit ends the frame loop through the destroyed flag and then tells the platform the
 * MIDlet has finished.
 */
package stone.main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import stone.data.TaskRequest;
import stone.ui.SplashScene;
import stone.util.ImageAssets;
import stone.util.TextRenderer;

public class GameMIDlet extends MIDlet implements CommandListener {
        public Display display;
        /** Handed to the billing SDK with every request. */
        public Display config;
        public MainCanvas canvas;
        public boolean destroyed = false;

        public GameMIDlet() {
                this.getAppProperty("MIDlet-Vendor");
                this.getAppProperty("MIDlet-Name");
                // Must come before canvas.init, because the frame thread that init starts reads
                // midlet.destroyed on every pass.
                MainCanvas.midlet = this;
                this.canvas = new MainCanvas();
                ImageAssets.loadImages();
                TextRenderer.loadAssets();
                TaskRequest.init();
                this.canvas.init();
                this.display = Display.getDisplay(this);
                this.config = this.display;
                this.display.setCurrent(this.canvas);
                MainCanvas.setScene(new SplashScene());
        }

        public void destroyApp(boolean unconditional) {
        }

        public void pauseApp() {
        }

        public void startApp() {
        }

        public void commandAction(Command c, Displayable d) {
        }

        /**
         * Puts the game's canvas back on the display, after a screen of the platform (such as the
         * network permission prompt of an upload) took it.
         */
        public final void continueGame() {
                this.display.setCurrent(this.canvas);
        }

        public final void quit() {
                // Set first so the frame loop in MainCanvas.run stops at its next check instead of
                // painting after exit.
                this.destroyed = true;
                this.destroyApp(false);
                this.notifyDestroyed();
        }
}
