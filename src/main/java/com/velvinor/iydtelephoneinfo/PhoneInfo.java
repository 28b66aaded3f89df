/*
 * Answers SIM questions and sends SMS on dual-SIM phones by handing each request to one of four
 * device-specific helpers, all built once from the same Context. Every public method picks the
 * first helper whose isSupport() is true, in the fixed order zhanxun, mtk, lenovo, hisense, so a
 * device claimed by several helpers is always served by the earliest. The default-card methods
 * fall back to the platform TelephonyManager or SmsManager when no helper applies or no slot is
 * ready. The per-slot lookups return null in those cases instead. Slots are addressed as index 0
 * and 1 throughout.
 */
package com.velvinor.iydtelephoneinfo;

import android.app.PendingIntent;
import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

/**
 * 获取各种SIM卡信息的工具集
 */
public class PhoneInfo {
    LenovoPhoneInfo lenovo;
    MtkPhoneInfo mtk;
    ZhanXun zhanxun;
    Hisense hisense;
    /**
     * Used only by the platform fallbacks, to look up the telephony service.
     */
    Context mContext;

    /**
     * All four helpers are built here, and ZhanXun runs its reflective probe in its constructor,
     * so its isSupport() answer is fixed for the life of this object.
     */
    public PhoneInfo(Context context) {
        mContext = context;
        lenovo = new LenovoPhoneInfo(mContext);
        mtk = new MtkPhoneInfo(mContext);
        zhanxun = new ZhanXun(mContext);
        hisense = new Hisense(mContext);
    }

    /**
     * 获得指定卡的状态
     *
     * @return 5为卡已就绪
     */
    public int getSimState(int simIndex) {
        // The index goes to the helper unchanged; only the platform fallback ignores it and
        // reports the single default SIM state, so any index gives the same answer there.
        if (zhanxun.isSupport()) {
            return zhanxun.getSimState(simIndex);
        } else if (mtk.isSupport()) {
            return mtk.getSimState(simIndex);
        } else if (lenovo.isSupport()) {
            return lenovo.getSimState(simIndex);
        } else if (hisense.isSupport()) {
            return hisense.getSimState(simIndex);
        } else {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getSimState();
            }
        }
        // SIM_STATE_UNKNOWN is also returned when the telephony service is unavailable.
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * 获取双卡状态
     */
    public int getSimState() {
        // Reduces two slots to one state: READY if either slot is ready, else the first slot state
        // that is not UNKNOWN, else UNKNOWN. Example: slot 0 ABSENT (1) and slot 1 READY (5) give
        // READY; slot 0 UNKNOWN (0) and slot 1 PIN_REQUIRED (2) give PIN_REQUIRED.
        if (zhanxun.isSupport()) {
            int phoneId = zhanxun.getDefaultSms();
            // With zhanxun, the default SMS slot's state is returned as is, even when not READY.
            // ZhanXun.getDefaultSms turns a failed reflective call into 0, so the two-slot scan
            // below runs only when the call itself yields a negative id.
            if (phoneId >= 0) {
                return zhanxun.getSimState(phoneId);
            }
            int i1 = zhanxun.getSimState(0);
            int i2 = zhanxun.getSimState(1);
            if (i1 == TelephonyManager.SIM_STATE_READY || i2 == TelephonyManager.SIM_STATE_READY) {
                return TelephonyManager.SIM_STATE_READY;
            } else if (i1 != TelephonyManager.SIM_STATE_UNKNOWN) {
                return i1;
            } else if (i2 != TelephonyManager.SIM_STATE_UNKNOWN) {
                return i2;
            } else {
                return TelephonyManager.SIM_STATE_UNKNOWN;
            }
        } else if (mtk.isSupport()) {
            int sms = mtk.getDefaultSms();
            if (sms >= 0) {
                int i = mtk.getSimState(sms);
                if (i == TelephonyManager.SIM_STATE_READY) {
                    return i;
                }
                // Unlike the zhanxun branch, a non-ready default slot does not settle the answer.
                // READY on either slot still wins, and only otherwise is the default slot's own
                // state returned, even if that is UNKNOWN.
                int i0 = mtk.getSimState(0);
                int i1 = mtk.getSimState(1);
                if (i0 == TelephonyManager.SIM_STATE_READY || i1 == TelephonyManager.SIM_STATE_READY) {
                    return TelephonyManager.SIM_STATE_READY;
                } else {
                    return i;
                }
            }
            // Reached when mtk reports a negative default SMS slot; the same two-slot reduction is
            // used as for the other helpers.
            int i0 = mtk.getSimState(0);
            int i1 = mtk.getSimState(1);
            if (i0 == TelephonyManager.SIM_STATE_READY || i1 == TelephonyManager.SIM_STATE_READY) {
                return TelephonyManager.SIM_STATE_READY;
            } else if (i0 != TelephonyManager.SIM_STATE_UNKNOWN) {
                return i0;
            } else if (i1 != TelephonyManager.SIM_STATE_UNKNOWN) {
                return i1;
            } else {
                return TelephonyManager.SIM_STATE_UNKNOWN;
            }
        } else if (lenovo.isSupport()) {
            // lenovo and hisense have no default-slot query here, so both slots are always read
            // and reduced.
            int i1 = lenovo.getSimState(0);
            int i2 = lenovo.getSimState(1);
            if (i1 == TelephonyManager.SIM_STATE_READY || i2 == TelephonyManager.SIM_STATE_READY) {
                return TelephonyManager.SIM_STATE_READY;
            } else if (i1 != TelephonyManager.SIM_STATE_UNKNOWN) {
                return i1;
            } else if (i2 != TelephonyManager.SIM_STATE_UNKNOWN) {
                return i2;
            } else {
                return TelephonyManager.SIM_STATE_UNKNOWN;
            }
        } else if (hisense.isSupport()) {
            int i1 = hisense.getSimState(0);
            int i2 = hisense.getSimState(1);
            if (i1 == TelephonyManager.SIM_STATE_READY || i2 == TelephonyManager.SIM_STATE_READY) {
                return TelephonyManager.SIM_STATE_READY;
            } else if (i1 != TelephonyManager.SIM_STATE_UNKNOWN) {
                return i1;
            } else if (i2 != TelephonyManager.SIM_STATE_UNKNOWN) {
                return i2;
            } else {
                return TelephonyManager.SIM_STATE_UNKNOWN;
            }
        } else {
            // Platform fallback: one state for the device's default SIM, with no per-slot view.
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getSimState();
            }
        }
        return TelephonyManager.SIM_STATE_UNKNOWN;
    }

    /**
     * 默认短信卡的sim序列号
     */
    public String getSimSerialNumber() {
        // Picks the slot to read in this order: the default SMS slot where the helper offers one,
        // then slot 0 if READY, then slot 1 if READY. If neither slot is ready, the platform value
        // for the default subscription is read.
        if (zhanxun.isSupport()) {
            int phoneId = zhanxun.getDefaultSms();
            if (phoneId >= 0) {
                return zhanxun.getSimSerialNumber(phoneId);
            }
            // Only reached when the reflected default-SIM call returns a negative id.
            int i1 = zhanxun.getSimState(0);
            int i2 = zhanxun.getSimState(1);
            if (i1 == TelephonyManager.SIM_STATE_READY) {
                return zhanxun.getSimSerialNumber(0);
            } else if (i2 == TelephonyManager.SIM_STATE_READY) {
                return zhanxun.getSimSerialNumber(1);
            } else {
                return getSimSerialNumber_api();
            }
        } else if (mtk.isSupport()) {
            int sms = mtk.getDefaultSms();
            if (sms >= 0) {
                int i = mtk.getSimState(sms);
                if (i == TelephonyManager.SIM_STATE_READY) {
                    return mtk.getSimSerialNumber(sms);
                }
                int i0 = mtk.getSimState(0);
                int i1 = mtk.getSimState(1);
                if (i0 == TelephonyManager.SIM_STATE_READY) {
                    return mtk.getSimSerialNumber(0);
                } else if (i1 == TelephonyManager.SIM_STATE_READY) {
                    return mtk.getSimSerialNumber(1);
                } else {
                    // Neither slot is ready: the mtk default slot is still read here, not the
                    // platform value, so the result may come from a card that is not ready.
                    return mtk.getSimSerialNumber(sms);
                }
            }
            int i0 = mtk.getSimState(0);
            int i1 = mtk.getSimState(1);
            if (i0 == TelephonyManager.SIM_STATE_READY) {
                return mtk.getSimSerialNumber(0);
            } else if (i1 == TelephonyManager.SIM_STATE_READY) {
                return mtk.getSimSerialNumber(1);
            } else {
                return getSimSerialNumber_api();
            }
        } else if (lenovo.isSupport()) {
            // Slot 0 is preferred whenever both slots are READY.
            int i1 = lenovo.getSimState(0);
            int i2 = lenovo.getSimState(1);
            if (i1 == TelephonyManager.SIM_STATE_READY) {
                return lenovo.getSimSerialNumber(0);
            } else if (i2 == TelephonyManager.SIM_STATE_READY) {
                return lenovo.getSimSerialNumber(1);
            } else {
                return getSimSerialNumber_api();
            }
        } else if (hisense.isSupport()) {
            int i1 = hisense.getSimState(0);
            int i2 = hisense.getSimState(1);
            if (i1 == TelephonyManager.SIM_STATE_READY) {
                return hisense.getSimSerialNumber(0);
            } else if (i2 == TelephonyManager.SIM_STATE_READY) {
                return hisense.getSimSerialNumber(1);
            } else {
                return getSimSerialNumber_api();
            }
        } else {
            return getSimSerialNumber_api();
        }
    }

    /**
     * 返回默认短信卡的SubscriberId码
     */
    public String getSubscriberId() {
        // Mirrors getSimSerialNumber() case for case, returning the subscriber id (IMSI) of the
        // chosen slot instead of its serial number.
        if (zhanxun.isSupport()) {
            int phoneId = zhanxun.getDefaultSms();
            if (phoneId >= 0) {
                return zhanxun.getSubscriberId(phoneId);
            }
            int i1 = zhanxun.getSimState(0);
            int i2 = zhanxun.getSimState(1);
            if (i1 == TelephonyManager.SIM_STATE_READY) {
                return zhanxun.getSubscriberId(0);
            } else if (i2 == TelephonyManager.SIM_STATE_READY) {
                return zhanxun.getSubscriberId(1);
            } else {
                return getSubscriberId_api();
            }
        } else if (mtk.isSupport()) {
            int sms = mtk.getDefaultSms();
            if (sms >= 0) {
                int i = mtk.getSimState(sms);
                if (i == TelephonyManager.SIM_STATE_READY) {
                    return mtk.getSubscriberId(sms);
                }
                int i0 = mtk.getSimState(0);
                int i1 = mtk.getSimState(1);
                if (i0 == TelephonyManager.SIM_STATE_READY) {
                    return mtk.getSubscriberId(0);
                } else if (i1 == TelephonyManager.SIM_STATE_READY) {
                    return mtk.getSubscriberId(1);
                } else {
                    // As in getSimSerialNumber(), the mtk default slot is read even when no slot
                    // is READY.
                    return mtk.getSubscriberId(sms);
                }
            }
            int i0 = mtk.getSimState(0);
            int i1 = mtk.getSimState(1);
            if (i0 == TelephonyManager.SIM_STATE_READY) {
                return mtk.getSubscriberId(0);
            } else if (i1 == TelephonyManager.SIM_STATE_READY) {
                return mtk.getSubscriberId(1);
            } else {
                return getSubscriberId_api();
            }
        } else if (lenovo.isSupport()) {
            int i1 = lenovo.getSimState(0);
            int i2 = lenovo.getSimState(1);
            if (i1 == TelephonyManager.SIM_STATE_READY) {
                return lenovo.getSubscriberId(0);
            } else if (i2 == TelephonyManager.SIM_STATE_READY) {
                return lenovo.getSubscriberId(1);
            } else {
                return getSubscriberId_api();
            }
        } else if (hisense.isSupport()) {
            int i1 = hisense.getSimState(0);
            int i2 = hisense.getSimState(1);
            if (i1 == TelephonyManager.SIM_STATE_READY) {
                return hisense.getSubscriberId(0);
            } else if (i2 == TelephonyManager.SIM_STATE_READY) {
                return hisense.getSubscriberId(1);
            } else {
                return getSubscriberId_api();
            }
        } else {
            return getSubscriberId_api();
        }
    }

    /**
     * 用默认短信卡发送短信
     */
    public void sendTextMessage(String destinationAddress, String scAddress, String text,
                                PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // Sends through one path only: either the chosen helper's per-slot sender or the platform
        // default SmsManager. Nothing is returned, so the outcome is only visible through
        // sentIntent and deliveryIntent.
        if (zhanxun.isSupport()) {
            int phoneId = zhanxun.getDefaultSms();
            if (phoneId >= 0) {
                zhanxun.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent, phoneId);
                return;
            }
            int i1 = zhanxun.getSimState(0);
            int i2 = zhanxun.getSimState(1);
            // Slot 0 wins when both slots are READY; the platform sender is used when neither is.
            if (i1 == TelephonyManager.SIM_STATE_READY) {
                zhanxun.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent, 0);
            } else if (i2 == TelephonyManager.SIM_STATE_READY) {
                zhanxun.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent, 1);
            } else {
                sendTextMessage_api(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            }
        } else if (mtk.isSupport()) {
            int sms = mtk.getDefaultSms();
            // When the mtk default SMS slot is ready, the message goes through the platform
            // default SmsManager, and the mtk sender is used only for the explicit slot 0 or slot
            // 1 fallbacks. Slot states are re-queried for each condition rather than cached.
            if (sms >= 0 && mtk.getSimState(sms) == TelephonyManager.SIM_STATE_READY) {
                sendTextMessage_api(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            } else if (mtk.getSimState(0) == TelephonyManager.SIM_STATE_READY) {
                mtk.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent, 0);
            } else if (mtk.getSimState(1) == TelephonyManager.SIM_STATE_READY) {
                mtk.sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent, 1);
            } else {
                sendTextMessage_api(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            }
        } else if (lenovo.isSupport()) {
            // lenovo's sender is sendsms, with the slot index as its last argument.
            int i1 = lenovo.getSimState(0);
            int i2 = lenovo.getSimState(1);
            if (i1 == TelephonyManager.SIM_STATE_READY) {
                lenovo.sendsms(destinationAddress, scAddress, text, sentIntent, deliveryIntent, 0);
            } else if (i2 == TelephonyManager.SIM_STATE_READY) {
                lenovo.sendsms(destinationAddress, scAddress, text, sentIntent, deliveryIntent, 1);
            } else {
                sendTextMessage_api(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
            }
        } else {
            // There is no hisense branch, so devices served only by hisense send through the
            // platform default SmsManager, as do devices no helper supports.
            sendTextMessage_api(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
        }

    }

    /**
     * Reads the default subscription's value; null when the telephony service cannot be obtained.
     */
    private String getSimSerialNumber_api() {
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getSimSerialNumber();
        }
        return null;
    }

    /**
     * Same lookup as getSimSerialNumber_api, returning the subscriber id instead.
     */
    private String getSubscriberId_api() {
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getSubscriberId();
        }
        return null;
    }

    /**
     * The caller cannot choose a slot here; the platform's default SmsManager decides which
     * subscription sends.
     */
    private void sendTextMessage_api(String destinationAddress, String scAddress, String text,
                                     PendingIntent sentIntent, PendingIntent deliveryIntent) {
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(destinationAddress, scAddress, text, sentIntent,
                deliveryIntent);
    }

    /**
     * 返回指定卡的SubscriberId码
     */
    public String getSubscriberId(int SimIndex) {
        // Returns a value only when the first supported helper reports this slot READY. A slot
        // that is not ready, or a device with no supported helper, gives null, because unlike
        // getSubscriberId() there is no platform fallback.
        if (zhanxun.isSupport()) {
            if (TelephonyManager.SIM_STATE_READY == zhanxun.getSimState(SimIndex)) {
                return zhanxun.getSubscriberId(SimIndex);
            }
        } else if (mtk.isSupport()) {
            if (TelephonyManager.SIM_STATE_READY == mtk.getSimState(SimIndex)) {
                return mtk.getSubscriberId(SimIndex);
            }
        } else if (lenovo.isSupport()) {
            if (TelephonyManager.SIM_STATE_READY == lenovo.getSimState(SimIndex)) {
                return lenovo.getSubscriberId(SimIndex);
            }
        } else if (hisense.isSupport()) {
            if (TelephonyManager.SIM_STATE_READY == hisense.getSimState(SimIndex)) {
                return hisense.getSubscriberId(SimIndex);
            }
        }
        return null;
    }

    /**
     * 获得指定卡的sim序列号
     */
    public String getSimSerialNumber(int SimIndex) {
        // Same rule as getSubscriberId(int): null unless the requested slot is READY under the
        // first supported helper.
        if (zhanxun.isSupport()) {
            if (TelephonyManager.SIM_STATE_READY == zhanxun.getSimState(SimIndex)) {
                return zhanxun.getSimSerialNumber(SimIndex);
            }
        } else if (mtk.isSupport()) {
            if (TelephonyManager.SIM_STATE_READY == mtk.getSimState(SimIndex)) {
                return mtk.getSimSerialNumber(SimIndex);
            }
        } else if (lenovo.isSupport()) {
            if (TelephonyManager.SIM_STATE_READY == lenovo.getSimState(SimIndex)) {
                return lenovo.getSimSerialNumber(SimIndex);
            }
        } else if (hisense.isSupport()) {
            if (TelephonyManager.SIM_STATE_READY == hisense.getSimState(SimIndex)) {
                return hisense.getSimSerialNumber(SimIndex);
            }
        }
        return null;
    }
}
