/*
 * Plays a splash sequence, one step per render call: stage 0 shows startup.png centred on white,
 * stage 1 waits and then shows the second logo, stage 2 waits again, and stage 3 clears the
 * history and switches to the main menu. Waits are counted as 70 ms per call against
 * stageDuration, not read from a clock, so real timing follows how often render is called.
 */
package stone.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.main.MainCanvas;
import stone.screen.MainMenuScreen;
import stone.util.GameUtil;

public final class SplashScene implements Scene {
    private int stage = -1;
    private int stageDuration = 1000;
    private int elapsed = 0;

    public SplashScene() {
        stage = 0;
    }

    private static void drawCentered(Graphics g, Image img) {
        int imgWidth = 0;
        int imgHeight = 0;
        g.setColor(16777215);
        g.fillRect(0, 0, 240, 320);
        imgWidth = img.getWidth();
        imgHeight = img.getHeight();
        g.drawImage(img, (240 - imgWidth) / 2, (320 - imgHeight) / 2, 0);
        System.gc();
    }

    public final boolean render(Graphics g) {
        if (stage == 0) {
            elapsed = 0;

            try {
                Image img = Image.createImage("/startup.png");
                drawCentered(g, img);
            } catch (IOException e) {
                e.printStackTrace();
            }

            stage = 1;
        } else if (stage == 1) {
            elapsed += 70;
            // With 1000 ms and 70 per call the wait ends on the 15th call, at 1050.
            if (elapsed >= stageDuration) {
                elapsed = 0;
                drawCentered(g, GameUtil.loadImage("/u/logo2"));
                stage = 2;
            }
        } else if (stage == 2) {
            elapsed += 70;
            if (elapsed >= stageDuration) {
                stage = 3;
            }
        } else if (stage == 3) {
            MainCanvas.clearHistory();
            MainCanvas.setScene(new MainMenuScreen(1));
        }

        System.gc();
        return true;
    }

    public final void update() {
    }

    public final void show() {
    }

    public final void hide() {
    }

    public final void dispose() {
    }
}
