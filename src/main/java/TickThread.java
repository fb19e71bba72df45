/**
 * Renders CGame.canvas repeatedly while Globals.adsBusy holds, pausing at least 100 ms between
 * frames; setting stopped ends it at the next check.
 */
final class TickThread extends Thread
{
	volatile boolean stopped;

	public TickThread() {
		this.stopped = false;
	}

	public final void run() {
		while (Globals.adsBusy) {
			if (stopped)
				return;
			try {
				// 约每100毫秒驱动一次游戏
				CGame.canvas.render();
				long newtime = System.currentTimeMillis() + 100;
				while (System.currentTimeMillis() <= newtime) {

					Thread.yield();
					Thread.sleep(50);
				}

			}
			catch (Exception e) {
			}
		}
	}
}
