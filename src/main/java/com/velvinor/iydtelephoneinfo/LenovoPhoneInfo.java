/*
 * Sends SMS and reads per-card data on devices with MSimTelephonyManager and MSimSmsManager, both
 * found by reflection once, at construction. The inherited VendorPhoneInfo getters call the
 * telephony manager with a card index, while sendsms calls the SMS manager directly. isSupport
 * requires both managers.
 */
package com.velvinor.iydtelephoneinfo;

import android.app.PendingIntent;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * 联想双卡: 通过反射使用 android.telephony.MSimTelephonyManager 和 MSimSmsManager。
 */
public class LenovoPhoneInfo extends VendorPhoneInfo {
    public static String TAG = "联想";
    /**
     * The MSimSmsManager instance, or null when the class or its getDefault is absent; sendsms
     * then returns without sending anything.
     */
    Object msimSms;

    public LenovoPhoneInfo(Context context) {
        super(context);
        init();
    }

    /**
     * isSupport becomes true only if both MSim managers are found. It is fixed at construction.
     */
    private void init() {
        try {
            manager = Tools.callMethod("android.telephony.MSimTelephonyManager", "getDefault");
            msimSms = Tools.callMethod("android.telephony.MSimSmsManager", "getDefault");
            isSupport = manager != null && msimSms != null;
        } catch (Exception ex) {
            ex.printStackTrace();
            isSupport = false;
        }
    }

    /**
     * 用指定卡发送短信
     */
    public void sendsms(String destinationAddress, String scAddress, String text,
                        PendingIntent sentIntent, PendingIntent deliveryIntent, int simIndex) {
        // scAddress and the intents may be null, which Tools cannot type, so the method is named
        // with its declared parameter types.
        if (msimSms == null) {
            return;
        }
        try {
            // The method is looked up anew on every call; a missing method or an exception inside
            // it is only logged, because sendsms returns nothing to its caller.
            Method method = msimSms.getClass().getMethod("sendTextMessage", String.class,
                    String.class, String.class, PendingIntent.class, PendingIntent.class, int.class);
            method.invoke(msimSms, destinationAddress, scAddress, text, sentIntent,
                    deliveryIntent, simIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
