/*
 * Starts CacheService with this app's package name when the Application is created, and stops it
 * in onTerminate.
 */
package cn.zenvavan.test;

import android.app.Application;

import cn.shellinfo.wall.cache.CacheService;

public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		CacheService.start(getPackageName());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		CacheService.stop();
	}

}
