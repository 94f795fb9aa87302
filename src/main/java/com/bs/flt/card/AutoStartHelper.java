/*
 * Reads the system build.prop once, at construction, and uses which keys are present in it to pick
 * a vendor's auto-start manager screen to open. On API 23 and above, openAutoStartSettings tries
 * that screen first and falls back to the general Settings screen if the launch throws.
 * hasSmartBar is a separate probe that checks, by reflection, whether Build has a hasSmartBar
 * method.
 */
package com.bs.flt.card;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

public class AutoStartHelper{
	private Properties buildProps = new Properties();
	private static final String MIUI_VERSION_CODE_PROP = "ro.miui.ui.version.code";
	private static final String MIUI_VERSION_NAME_PROP = "ro.miui.ui.version.name";	
	private static final String MIUI_STORAGE_PROP = "ro.miui.internal.storage";	
	
	//华为EMUI系统属性
	private static final String EMUI_API_LEVEL_PROP = "ro.build.hw_emui_api_level";
	
	public AutoStartHelper() {
		try {
			// If reading fails, the stack trace is printed and buildProps stays empty, so isMiui
			// and isEmui both return false afterwards.
			buildProps.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isMiui(){
		
		// Only the presence of a key counts, not its value; any one of the three keys is enough.
		return buildProps.getProperty(MIUI_VERSION_CODE_PROP, null) != null || 
				buildProps.getProperty(MIUI_VERSION_NAME_PROP, null) != null  ||
				buildProps.getProperty(MIUI_STORAGE_PROP, null) != null;	
		
	}

	private boolean isEmui(){
		
		return buildProps.getProperty(EMUI_API_LEVEL_PROP, null) != null;
		
	}
	
	public boolean hasSmartBar() {
	    try {
	        // 通过反射检查Build是否提供hasSmartBar()
	       Method method = Build.class.getMethod("hasSmartBar");
	        return method != null;
	    } catch (Exception  e) {
	        return false;
	    }
	}
	
	public void openAutoStartSettings(Context context) {
		
		// Below API 23 the method does nothing at all.
		if(Build.VERSION.SDK_INT >= 23) {
			Intent intent = new Intent();
			// EMUI is checked first, so a build.prop carrying keys of both kinds opens the Huawei
			// screen.
			if(isEmui()) { //华为手机
		            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"));
		    } else if (isMiui()) {
		        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));	    	
		   	}  
			// For other vendors the intent has no component or action; anything the launch throws
			// leads to the fallback below.
			try {
		        context.startActivity(intent);
		    } catch (Exception e) {
		    	Intent i = new Intent(Settings.ACTION_SETTINGS);
		        // The flag lets the fallback start from a non-Activity context; the fallback's own
		        // launch is not guarded.
		        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(i);
		    }
        }
	}

}
