/*
 * Reads the SIM state, serial number and subscriber id per card on dual-SIM devices that expose
 * TelephonyManager.getDefault(int). It calls that method through reflection for cards 0 and 1
 * once, at construction. Every getter answers only when both managers were found; otherwise it
 * returns SIM_STATE_UNKNOWN or null, so callers can test isSupport first.
 */
package com.velvinor.iydtelephoneinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 海信双卡: 通过反射 TelephonyManager.getDefault(int) 取得每张卡的TelephonyManager。
 */
public class Hisense {
    public static String TAG = "海信";
    Context mContext;
    TelephonyManager tm1;
    TelephonyManager tm2;
    boolean isSupport = false;

    public Hisense(Context context) {
        mContext = context;
        init();
    }

    /**
     * isSupport becomes true only if both per-card TelephonyManagers are found. It is fixed at
     * construction.
     */
    private void init() {
        try {
            tm1 = (TelephonyManager) Tools.callMethod("android.telephony.TelephonyManager", "getDefault", 0);
            tm2 = (TelephonyManager) Tools.callMethod("android.telephony.TelephonyManager", "getDefault", 1);
            isSupport = tm1 != null && tm2 != null;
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

    private TelephonyManager getTm(int simIndex) {
        // Index 0 selects the first card, and any other index, not only 1, selects the second.
        return simIndex == 0 ? tm1 : tm2;
    }

    public int getSimState(int simIndex) {
        if (isSupport) {
            // Each card has its own TelephonyManager, so no reflection is needed after init.
            return getTm(simIndex).getSimState();
        }
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }

    public String getSimSerialNumber(int simIndex) {
        if (isSupport) {
            return getTm(simIndex).getSimSerialNumber();
        }
        return null;
    }

    public String getSubscriberId(int simIndex) {
        if (isSupport) {
            return getTm(simIndex).getSubscriberId();
        }
        return null;
    }
}
