/*
 * Shows a timed message on black with a candle image, pushing code13 and starting the night music
 * on construction. Each render while code13 is what peekHistory returns redraws the screen and the
 * shared box and resets elapsed. After 5000 at 100 per call it resets the history to code12 and
 * returns to the game state and its music.
 */
package stone.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import stone.main.MainCanvas;
import stone.util.ImageAssets;
import stone.util.MusicPlayer;

public final class TimedScene implements Scene {
    private MessageBox box;
    private String title;
    private String body;
    private int elapsed;
    private int duration = 5000;

    public TimedScene(String title, String body) {
        this.title = title;
        this.body = body;
        this.box = MainCanvas.graphicsManager;
        MainCanvas.pushHistory(ImageAssets.code13);
        MusicPlayer.playForScreen("night", true);
    }

    public final void update() {
    }

    public final boolean render(Graphics g) {
        if (MainCanvas.peekHistory().equals(ImageAssets.code13)) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            elapsed = 0;
            // With autoClose false this adds code9 to the history when absent; elapsed only grows
            // past 100 on renders where peekHistory does not return code13.
            box.renderText(title, body, false, false);
            Image candleImg = ImageAssets.getCandleImage();
            g.drawImage(candleImg, 0, 320 - candleImg.getHeight(), 0);
        }

        elapsed += 100;
        if (elapsed >= duration) {
            box.dismiss();
            MainCanvas.clearHistory();
            MainCanvas.pushHistory(ImageAssets.code12);
            MainCanvas.setScene(MainCanvas.gameState);
            MusicPlayer.playForScreen(MainCanvas.gameState.layer.musicName, true);
        }

        return false;
    }

    public final void show() {
    }

    public final void hide() {
    }

    public final void dispose() {
    }
}
