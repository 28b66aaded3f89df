/*
 * Checks that PhoneInfo falls back to the default TelephonyManager and SmsManager when no dual-SIM
 * wrapper is supported. Also checks how Tools.callMethod matches arguments and how it reports
 * failures with null.
 */
package com.velvinor.iydtelephoneinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.valrifen.valrifen_lib.HostApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(HostApp.Runner.class)
public class PhoneInfoTest {

    @Test
    public void stockFallbackReadsTheDefaultCard() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so that the TelephonyManager reads below are allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimSerialNumber("89860000000000000001");
        shadowOf(tm).setSubscriberId("460001234567890");

        PhoneInfo info = new PhoneInfo(app);
        assertEquals(TelephonyManager.SIM_STATE_READY, info.getSimState());
        // The SIM state for card 1 still comes from the default card, while the per-card serial
        // and subscriber reads below give null.
        assertEquals(TelephonyManager.SIM_STATE_READY, info.getSimState(1));
        assertEquals("89860000000000000001", info.getSimSerialNumber());
        assertEquals("460001234567890", info.getSubscriberId());
        // No dual-SIM wrapper is supported here, so a given card has no answer.
        assertNull(info.getSubscriberId(0));
        assertNull(info.getSimSerialNumber(1));
    }

    @Test
    public void sendTextMessageFallsBackToSmsManager() {
        // The null service center and intents match what the pay screen passes.
        new PhoneInfo(RuntimeEnvironment.getApplication()).sendTextMessage("10660001", null, "VALRIFEN 10", null, null);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10660001", sms.getDestinationAddress());
        assertEquals("VALRIFEN 10", sms.getText());
    }

    @Test
    public void callMethodMatchesIntegerAsInt() {
        // The Integer argument 1 matches charAt(int) and gives 'b'; likewise 255 matches
        // toHexString(int) and gives "ff".
        assertEquals('b', Tools.callMethod(new StringBuilder("abc"), "charAt", 1));
        assertEquals("ff", Tools.callMethod("java.lang.Integer", "toHexString", 255));
        // Objects.toString(Object) is not found for an Integer argument.
        assertNull(Tools.callMethod("java.util.Objects", "toString", 5));
        // An unknown class or method gives null rather than throwing.
        assertNull(Tools.callMethod("no.such.Clazz", "run"));
        assertNull(Tools.callMethod("java.lang.Integer", "noSuchMethod", 1));
        assertNull(Tools.callMethod(new StringBuilder(), "noSuchMethod"));
    }
}
