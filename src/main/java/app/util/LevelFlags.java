/*
 * Offers two level constants and two static methods that accept any int and change no state.
 */
package app.util;

public class LevelFlags
{
	public static final int LEVEL_ONE = 1;
	public static final int LEVEL_TWO = 2;

	public static void setLevelMode(int mode)
	{
		// Intentionally empty.
	}

	public static void applyLevel(int level)
	{
		// Intentionally empty.
	}
}
