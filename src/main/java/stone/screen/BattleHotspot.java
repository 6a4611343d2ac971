package stone.screen;

/**
 * A touch area of BattleScreen. A tap inside it copies each *Value that is not Integer.MIN_VALUE
 * into the screen's state of the same name. A relative area is in the menu buffer's coordinates,
 * otherwise in screen coordinates.
 */
public final class BattleHotspot {
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;
	public boolean relative = true;
	public int phaseValue = Integer.MIN_VALUE;
	public int selectedOptionValue = Integer.MIN_VALUE;
	public int selectedRowValue = Integer.MIN_VALUE;
	public int selectedEnemyValue = Integer.MIN_VALUE;
	public int selectedTargetValue = Integer.MIN_VALUE;
	public int pendingActionValue = Integer.MIN_VALUE;
	public int menuStateValue = Integer.MIN_VALUE;
	public int targetModeValue = Integer.MIN_VALUE;

	public BattleHotspot() {
	}
}
