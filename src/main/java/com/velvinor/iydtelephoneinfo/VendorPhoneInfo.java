/*
 * Common base for the vendor dual-SIM wrappers. A subclass stores its reflected manager object in
 * manager and sets isSupport. These getters then call getSimState, getSimSerialNumber or
 * getSubscriberId on that object with the card index.
 */
package com.velvinor.iydtelephoneinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 厂商双卡管理对象的公共部分: 按卡号反射调用 getSimState/getSimSerialNumber/getSubscriberId。
 */
class VendorPhoneInfo {
    Context mContext;
    Object manager;
    boolean isSupport = false;

    VendorPhoneInfo(Context context) {
        mContext = context;
    }

    /**
     * 是否支持
     */
    public boolean isSupport() {
        return isSupport;
    }

    public int getSimState(int simIndex) {
        // The getters test manager rather than isSupport, so they still call a manager that was
        // found even when isSupport is false.
        if (manager != null) {
            Integer state = (Integer) Tools.callMethod(manager, "getSimState", simIndex);
            // Tools.callMethod gives null when the call fails, which is mapped here to
            // SIM_STATE_UNKNOWN.
            if (state != null) {
                return state;
            }
        }
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }

    public String getSimSerialNumber(int simIndex) {
        if (manager != null) {
            return (String) Tools.callMethod(manager, "getSimSerialNumber", simIndex);
        }
        return null;
    }

    public String getSubscriberId(int simIndex) {
        if (manager != null) {
            return (String) Tools.callMethod(manager, "getSubscriberId", simIndex);
        }
        return null;
    }
}
