/*
 * Lifecycle hooks for a screen: update, render with a boolean result, show, hide, dispose.
 */
package stone.ui;

import javax.microedition.lcdui.Graphics;

public interface Scene {
    void update();

    boolean render(Graphics g);

    void show();

    void hide();

    void dispose();
}
