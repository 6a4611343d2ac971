package stone.screen;

/**
 * ItemMenuScreen 内部使用的选单按钮数据。
 */
public final class MenuButton {
    public int x = 0;

    public int y = 0;

    public int width = 0;

    public int height = 0;

    /**
     * Integer.MIN_VALUE means a hit on this button does not change the selection.
     */
    public int id = Integer.MIN_VALUE;

    public boolean label = false;

    public boolean selectionChanged = false;

    public MenuButton() {
        // All defaults handled by inline field initializers
    }
}
