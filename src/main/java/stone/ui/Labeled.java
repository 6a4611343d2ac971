/*
 * Gives an item a text label and an icon image.
 */
package stone.ui;

import javax.microedition.lcdui.Image;

public interface Labeled {
    String getLabel();

    Image getIcon();
}
