package stone.screen;

import javax.microedition.lcdui.Graphics;

import stone.ui.Scene;

/**
 * Named by a title-menu entry that the eight-label carousel never reaches.
 */
public final class ExtrasScreen implements Scene {
    public final void update() {
    }

    public final boolean render(Graphics g) {
        return false;
    }

    public final void show() {
    }

    public final void hide() {
    }

    public final void dispose() {
    }
}
