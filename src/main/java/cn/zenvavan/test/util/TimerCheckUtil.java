package cn.zenvavan.test.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs doTimerCheckWork once per interval on a timer thread, not the UI thread. When the given
 * number of checks has passed without exit(), doTimeOutWork is called once.
 */
public abstract class TimerCheckUtil {

	private Timer timer;
	private int count;

	public abstract void doTimerCheckWork();

	public abstract void doTimeOutWork();

	public synchronized void start(final int times, int interval) {
		exit();
		count = 0;
		timer = new Timer();
		final Timer current = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isRunning(current)) {
					return;
				}
				count++;
				doTimerCheckWork();
				if (count >= times && isRunning(current)) {
					exit();
					doTimeOutWork();
				}
			}
		}, interval, interval);
	}

	private synchronized boolean isRunning(Timer current) {
		return timer == current;
	}

	public synchronized void exit() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
