/*
 * Static helpers that read the app's version name and, through TelephonyManager, the device id and
 * line number. Every failure is logged and turns into null.
 */
package cn.velvinor.valrifen_apk;

import android.content.Context;
import android.telephony.TelephonyManager;

public class system {

	public static String getVersionName(Context context){
		try {
			// Reads this app's own package with flags 0; a NameNotFoundException or any other
			// error falls through to null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	//缺少电话权限时返回null
	public static String getIMEI(Context context){
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getTelnumber(Context context){
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// As in getIMEI, a refused read or a missing telephony service ends in null rather
			// than an exception.
			return tm.getLine1Number();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
