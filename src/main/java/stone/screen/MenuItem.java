package stone.screen;

/**
 * A touch area of MainMenuScreen. A tap copies each int that is not Integer.MIN_VALUE into the
 * screen's state of the same name, and always copies needsRedraw.
 */
public final class MenuItem {
    public int x = 0;

    public int y = 0;

    public int width = 0;

    public int height = 0;

    public int actionId = Integer.MIN_VALUE;

    public int screenState = Integer.MIN_VALUE;

    public int optionIndex = Integer.MIN_VALUE;

    public int selectedIndex = Integer.MIN_VALUE;

    public int selectedItem = Integer.MIN_VALUE;

    public int loadMode = Integer.MIN_VALUE;

    public boolean needsRedraw = false;

    public MenuItem() {
    }
}
