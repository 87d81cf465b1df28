package unnamed;

public final class GameState {
	
	/**
	 * The id of the current state (title, menu, play, pause, prompt and so on), shared program-wide.
	 */
	public static byte current = 0;

}
