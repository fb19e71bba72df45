/**
 * Runs the stored SoundPlayer's startTrack with the stored index on this separate thread.
 */
final class CallbackThread extends Thread {
	private int index;
	private SoundPlayer target;

	public CallbackThread(int index, SoundPlayer target) {
		this.index = index;
		this.target = target;
	}

	public final void run() {
		target.startTrack(index);
	}
}
