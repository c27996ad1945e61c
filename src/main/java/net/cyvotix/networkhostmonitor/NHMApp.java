package net.cyvotix.networkhostmonitor;

import android.app.Application;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Holds the one opened database of the app and reads the settings at start, so screens, receivers
 * and the service started without Main find them.
 */
public class NHMApp extends Application {
	public DBTools db;

	@Override
	public void onCreate() {
		super.onCreate();
		Main.sp = PreferenceManager.getDefaultSharedPreferences(this);
		Main.readPreferences("NHMApp");
		db = new DBTools(this);
		db.open();
	}

	/**
	 * The manifest's versionCode, written into exported host files and compared on import.
	 */
	public int GetAppCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("myLogs", "GetAppCode: " + e);
			return 0;
		}
	}
}
