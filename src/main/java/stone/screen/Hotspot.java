package stone.screen;

/**
 * A touch area of InGameMenuScreen. A tap copies each int that is not Integer.MIN_VALUE into the
 * screen's state of the same name (keyCode into the key it replays), and each boolean that is set.
 * It only reacts while the screen's popupOpen equals popup.
 */
public final class Hotspot {
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public int state = Integer.MIN_VALUE;
	public int selection = Integer.MIN_VALUE;
	public int goodsIndex = Integer.MIN_VALUE;
	public int magicIndex = Integer.MIN_VALUE;
	public int systemIndex = Integer.MIN_VALUE;
	public int equipIndex = Integer.MIN_VALUE;
	public int saveSlot = Integer.MIN_VALUE;
	public int roleIndex = Integer.MIN_VALUE;
	public int popupIndex = Integer.MIN_VALUE;
	public int goodsType = Integer.MIN_VALUE;
	public int keyCode = Integer.MIN_VALUE;
	public boolean redraw = false;
	public boolean refresh = false;
	public boolean pendingClick = false;
	public boolean popup = false;
	public boolean listRow = false;

	public Hotspot() {
	}
}
