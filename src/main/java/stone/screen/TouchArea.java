/*
 * Holds one public rectangular touch region, with id and index defaulting to Integer.MIN_VALUE,
 * plus kind, group and the enabled and pressed flags.
 */
package stone.screen;

/**
 * 触屏区域定义。
 */
public final class TouchArea {
    public int x = 0;

    public int y = 0;

    public int width = 0;

    public int height = 0;

    public int id = Integer.MIN_VALUE;

    public int index = Integer.MIN_VALUE;

    public int kind = 0;

    public int group = 0;

    public boolean enabled = false;

    public boolean pressed = false;

    public TouchArea() {
        // All defaults handled by inline field initializers
    }
}
