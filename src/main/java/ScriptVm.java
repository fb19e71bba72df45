/*
 * The game script's hold on the frame bank that text and game frames are drawn from.
 */
public final class ScriptVm {
	public static Flags map;
}
