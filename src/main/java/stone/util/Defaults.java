package stone.util;

public final class Defaults {
	/** Level files start at Level_<key>_1. */
	public static int INITIAL_LEVEL = 1;
}
