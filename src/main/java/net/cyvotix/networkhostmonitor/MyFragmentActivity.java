package net.cyvotix.networkhostmonitor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

public class MyFragmentActivity extends Activity {
	public static final String LOG_TAG="myLogs";
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }	
    @Override
    protected void onResume() {
    	// layouts: 1 - альбомная, 2 - портретная; на больших экранах по умолчанию альбомная
    	if (Main.layouts!=1 && (!isLarge() || Main.layouts==2)) {
    		if (Main.layouts==2)
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		else
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	}
    	else    		
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	// The orientation is requested before super.onResume.
    	super.onResume();
    }    
    /**
     * Определение таблетного режима (фактор-дисплея)
     * 
     * @return true для большого экрана в альбомной ориентации
     */
    public boolean isTabletMode(){
    	boolean large=isLarge();
    	// True only when both conditions hold: the screen is landscape and larger than LARGE.
    	return getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE && large;
    }
    /**
     * Большое устройство
     * 
     * @return true, если размер экрана больше LARGE
     */
    protected boolean isLarge() {
    	// The comparison is strict, so LARGE screens themselves do not count.
    	return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >
    	                  Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
