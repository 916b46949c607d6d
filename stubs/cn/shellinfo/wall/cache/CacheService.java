/*
 * Stand-in for cn.shellinfo.wall's cache service (a library no registry serves). The app only
 * starts it under its package name and stops it; the stand-in keeps which key it runs under.
 */
package cn.shellinfo.wall.cache;

public class CacheService {

	private static String runningKey;

	public static synchronized void start(String key) {
		runningKey = key;
	}

	public static synchronized void stop() {
		runningKey = null;
	}
}
