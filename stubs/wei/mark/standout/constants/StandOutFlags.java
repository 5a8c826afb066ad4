/* Stand-in for StandOut's StandOutFlags: the window flag bits our windows return from getFlags. */
package wei.mark.standout.constants;

public class StandOutFlags {
	public static final int FLAG_BODY_MOVE_ENABLE = 1 << 2;
	public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 9;
}
