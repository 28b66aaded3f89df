/*
 * Reads per-card SIM data through MediaTek's TelephonyManagerEx, found by reflection. It sends SMS
 * and finds the default SMS card through the platform SubscriptionManager and SmsManager.
 * isSupport is true only if TelephonyManagerEx answers getSimState for card 0, and the two SMS
 * methods never look at it.
 */
package com.velvinor.iydtelephoneinfo;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

/**
 * MTK双卡: 通过反射使用 com.mediatek.telephony.TelephonyManagerEx 按卡读取信息。
 */
public class MtkPhoneInfo extends VendorPhoneInfo {
    public static String TAG = "MTK";

    public MtkPhoneInfo(Context context) {
        super(context);
        init();
    }

    /**
     * isSupport is settled once: true only when TelephonyManagerEx exists and answers for card 0.
     */
    private void init() {
        try {
            manager = Tools.callMethod("com.mediatek.telephony.TelephonyManagerEx", "getDefault");
            isSupport = manager != null && Tools.callMethod(manager, "getSimState", 0) != null;
        } catch (Exception ex) {
            ex.printStackTrace();
            isSupport = false;
        }
    }

    /**
     * 获取默认短信卡, -1为未知
     */
    public int getDefaultSms() {
        try {
            // Maps the default SMS subscription id to its slot, for example 0 or 1; any exception
            // gives -1.
            return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultSmsSubscriptionId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * 用指定卡发送短信
     */
    public void sendTextMessage(String destinationAddress, String scAddress, String text,
                                PendingIntent sentIntent, PendingIntent deliveryIntent, int simIndex) {
        try {
            // For a slot with no active subscription the lookup returns null, the chained call
            // then throws, and the catch below swallows it, so no message is sent and nothing is
            // reported.
            int subId = SubscriptionManager.from(mContext).getActiveSubscriptionInfoForSimSlotIndex(simIndex)
                    .getSubscriptionId();
            SmsManager.getSmsManagerForSubscriptionId(subId).sendTextMessage(destinationAddress, scAddress,
                    text, sentIntent, deliveryIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
