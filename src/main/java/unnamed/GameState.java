package unnamed;

public final class GameState {
	
	/**
	 * This is one static byte shared program-wide; incrementing past 127 wraps to -128.
	 */
	public static byte counter = 0;

}
