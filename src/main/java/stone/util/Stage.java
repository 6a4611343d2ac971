package stone.util;

import stone.main.MainCanvas;
import stone.ui.Scene;

/**
 * The scenes shown while a map or a battle loads: both are the loading screen.
 */
public final class Stage {
	public static Scene mapScreen = MainCanvas.loadingScene;
	public static Scene battleScreen = MainCanvas.loadingScene;
}
