/*
 * Drives a dual-SIM setup in which each slot has its own TelephonyManager and SmsManager, both
 * obtained by reflection once in the constructor. The per-slot service names come from
 * PhoneFactory.getServiceName("phone", n), and the per-slot SmsManager comes from
 * SmsManager.getDefault(int). isSupport() is true only when all four objects were obtained. Every
 * accessor then sends index 0 to the first pair and any other index to the second. The
 * default-card queries call static TelephonyManager methods reflectively and report 0 when the
 * call fails.
 */
package com.velvinor.iydtelephoneinfo;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

public class ZhanXun {
    public static String TAG = "展讯";
    Context mContext;
    TelephonyManager tm1;
    TelephonyManager tm2;
    SmsManager sms1;
    SmsManager sms2;
    /**
     * Set once by init(); PhoneInfo checks it first, so when true this class answers every
     * PhoneInfo request.
     */
    boolean isSupport = false;

    public ZhanXun(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        try {
            String servicename1 = (String) Tools.callMethod("com.android.internal.telephony.PhoneFactory",
                    "getServiceName", "phone", 0);
            String servicename2 = (String) Tools.callMethod("com.android.internal.telephony.PhoneFactory",
                    "getServiceName", "phone", 1);
            tm1 = (TelephonyManager) mContext.getSystemService(servicename1);
            tm2 = (TelephonyManager) mContext.getSystemService(servicename2);
            sms1 = (SmsManager) Tools.callMethod("android.telephony.SmsManager", "getDefault", 0);
            sms2 = (SmsManager) Tools.callMethod("android.telephony.SmsManager", "getDefault", 1);
            // All four objects must be present, so a device that exposes only one slot's managers
            // is treated as unsupported.
            if (tm1 != null && tm2 != null && sms1 != null && sms2 != null) {
                isSupport = true;
            } else {
                isSupport = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isSupport = false;
        }
    }

    /**
     * 是否支持
     */
    public boolean isSupport() {
        return isSupport;
    }

    /**
     * 使用TelephonyManager读取Sim卡信息
     */
    public String getSubscriberId(int simIndex) {
        if (tm1 != null && tm2 != null) {
            // Any index other than 0 selects the second slot, so 1, 2 or -1 all read tm2.
            if (simIndex == 0) {
                return tm1.getSubscriberId();
            } else {
                return tm2.getSubscriberId();
            }
        }
        return null;
    }

    /**
     * 获得指定卡的sim序列号
     */
    public String getSimSerialNumber(int simIndex) {
        if (tm1 != null && tm2 != null) {
            if (simIndex == 0) {
                return tm1.getSimSerialNumber();
            } else {
                return tm2.getSimSerialNumber();
            }
        }
        return null;
    }

    public int getSimState(int simIndex) {
        if (tm1 != null && tm2 != null) {
            if (simIndex == 0) {
                return tm1.getSimState();
            } else {
                return tm2.getSimState();
            }
        }
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * 获取默认短信卡
     */
    public int getDefaultSms() {
        // Calls static getDefaultSim(Context, int) with 0. If the class or method cannot be found,
        // the result is 0, the first slot, so a negative id can only come from the platform call
        // itself.
        Integer phoneId = (Integer) Tools.callMethod("android.telephony.TelephonyManager",
                "getDefaultSim", mContext, 0);
        if (phoneId != null) {
            return phoneId;
        }
        return 0;
    }

    /**
     * 获得默认数据卡
     */
    public int getDefaultDataPhoneId() {
        // Calls static getDefaultDataPhoneId(Context); 0 on failure, as above.
        Integer phoneId = (Integer) Tools.callMethod("android.telephony.TelephonyManager",
                "getDefaultDataPhoneId", mContext);
        if (phoneId != null) {
            return phoneId;
        }
        return 0;
    }

    /**
     * 通过getDefaultSim(context, 1)获取默认卡
     */
    public int getDefaultPhoneId() {
        // Same call as getDefaultSms, but with argument 1.
        Integer phoneId = (Integer) Tools.callMethod("android.telephony.TelephonyManager",
                "getDefaultSim", mContext, 1);
        if (phoneId != null) {
            return phoneId;
        }
        return 0;
    }

    /**
     * 发送短信
     */
    public void sendTextMessage(String destinationAddress, String scAddress, String text,
                                PendingIntent sentIntent, PendingIntent deliveryIntent, int simIndex) {
        // Does nothing at all when either SmsManager is absent, and no exception or intent reports
        // this.
        if (sms1 != null && sms2 != null) {
            if (simIndex == 0) {
                sms1.sendTextMessage(destinationAddress, scAddress, text, sentIntent,
                        deliveryIntent);
            } else {
                sms2.sendTextMessage(destinationAddress, scAddress, text, sentIntent,
                        deliveryIntent);
            }
        }
    }
}
