/*
 * Asks for permission to write to external storage and sets the screen orientation from
 * Main.layouts and the screen size. It also normalizes the directory typed into etPath into the
 * static dirname, and asks the media scanner to index a written file. A subclass must assign
 * etPath before it calls setDirname. dirname is static, so every instance and caller shares the
 * last value stored.
 */
package net.cyvotix.networkhostmonitor;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.EditText;

import java.io.File;

public class ExportActivity extends Activity {
	
	// для экспорта/импорта
	public static String dirname = "Download";
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult acts only on this
	 * value.
	 */
	static final int PERMISSION_REQUEST_CODE = 101;
	public EditText etPath;
	
	/**
	 * Needs API 23, because checkSelfPermission and requestPermissions exist only from that level;
	 * callers check the SDK version first.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected void makeRequest() {
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.d("myLogs", "Permission now not granted");
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_REQUEST_CODE);
		}
		else {
			Log.d("myLogs", "Permission already granted");
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// The outcome is only logged, so nothing here blocks export when the user denies the
		// permission.
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length == 0
						|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Log.d("myLogs", "Permission has been denied by user");
				}
				else {
					Log.d("myLogs", "Permission has been granted by user");
				}
				return;
			}
		}
	}
	
	protected void onResume() {
		// Masking keeps only the size bits, so a value above SCREENLAYOUT_SIZE_LARGE means an
		// extra-large screen. With layouts 0 on such a screen the first test is true and landscape
		// is chosen; layouts 2 forces portrait even there, and any other case follows the sensor.
		int scrSize = getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;
		// 1 - только альбомная, 2 - только книжная
		if (Main.layouts == 1 || scrSize > Configuration.SCREENLAYOUT_SIZE_LARGE && Main.layouts != 2)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			if (Main.layouts == 2)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onResume();
	}
	
	/**
	 * Trims the text, then strips at most one leading and one trailing slash, so " /Docs/out/ "
	 * becomes "Docs/out" and "//a" becomes "/a". The result is later appended after the storage
	 * root and a slash.
	 */
	protected void setDirname(){
		dirname=etPath.getText().toString();
		dirname=dirname.trim();
		if(dirname.startsWith("/")) dirname=dirname.substring(1);
		if(dirname.endsWith("/")) dirname=dirname.substring(0,dirname.length()-1);
	}
	
	protected void mediaScan(String fullPath) {
		// On API 18 and below the helper class connects and scans step by step; later versions use
		// the one-call static scanFile with no callback.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			new SingleMediaScanner(this, new File(fullPath));
		}
		else {
			MediaScannerConnection.scanFile(this,
					new String[]{fullPath}, null, null);
		}
	}
	
	/**
	 * Owns one scanner connection for one file: the constructor connects, the connect callback
	 * starts the scan, and the completion callback disconnects.
	 */
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mMs;
		private File mFile;
		
		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			//подключение к сервису сканирования
			mMs.connect();
		}
		
		@Override
		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}
		
		@Override
		public void onScanCompleted(String path, Uri uri) {
			mMs.disconnect();
		}
	}
}
