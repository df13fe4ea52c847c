/*
 * Switches a manifest component on or off at runtime, given its fully qualified class name. Both
 * methods share the same lookup and differ only in the enabled state they write.
 */
package com.dortalix.audiostudio;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ReceiverUtil {

	public static void disableReceiver(Context context, String className){
		try {
			Class<?> c;

						
			// An unknown name throws ClassNotFoundException, which is printed, and the component's
			// state is left unchanged.
			c = Class.forName(className);
			
			ComponentName receiver = new ComponentName(context,c);
			PackageManager pm = context.getPackageManager();
			// DONT_KILL_APP keeps the running process alive while the setting changes.
			pm.setComponentEnabledSetting(receiver,
						   PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						   PackageManager.DONT_KILL_APP);
		
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		
	}

	public static void enableReceiver(Context context, String className){
		try {
			Class<?> c;

						
			c = Class.forName(className);
			
			ComponentName receiver = new ComponentName(context,c);
			PackageManager pm = context.getPackageManager();
			pm.setComponentEnabledSetting(receiver,
						   PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
						   PackageManager.DONT_KILL_APP);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		
	}
	
}
