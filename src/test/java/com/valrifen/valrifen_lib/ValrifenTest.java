/*
 * Tests the library against the real pay service and the PayHostStub server. It covers
 * registration, getPayment from the server, from cache and from given data, failures, query,
 * payOrder, the plugin download, and the pay screen for SMS, cancel, an unknown product and
 * Huafubao. setUp gives each test a fresh host Activity and library; init registers and waits for
 * the unbind. getPayment clears the listener's fields, starts the call and waits for either
 * callback. The pay tests go through payScreen, which starts the screen from the intent the
 * library recorded.
 */
package com.valrifen.valrifen_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;

import cn.velvinor.valrifen_apk.IydBuffer;
import cn.velvinor.valrifen_apk.IydHelper;
import cn.velvinor.valrifen_apk.ValrifenActivity;
import cn.velvinor.valrifen_apk.ValrifenUser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import payhost.PayHostStub;

@RunWith(HostApp.Runner.class)
public class ValrifenTest {
    Activity activity;
    Valrifen valrifen;
    /**
     * The result fields are volatile because callbacks set them on other threads while the test
     * thread polls them.
     */
    volatile String succ;
    volatile String fail;
    /**
     * Counts every failure callback, since one call can report failure more than once.
     */
    final AtomicInteger fails = new AtomicInteger();
    volatile String result;

    final ValrifenGetPaymentListener listener = new ValrifenGetPaymentListener() {
        public void onPaymentResultSucc(String data) {
            succ = data;
        }

        public void onPaymentResultFail(String msg) {
            fail = String.valueOf(msg);
            fails.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = HostApp.start();
        valrifen = new Valrifen(activity);
    }

    void init() throws Exception {
        assertTrue(valrifen.valrifenInit("m-1", "app-1", "user-1"));
        HostApp.awaitUnbind(valrifen);
    }

    String getPayment(Map<String, String> para) throws Exception {
        succ = null;
        fail = null;
        // When only the failure callback fires, succ stays null, so callers check failure with
        // assertNull.
        assertTrue(valrifen.getPayment(listener, para));
        HostApp.await(() -> succ != null || fail != null);
        return succ;
    }

    /**
     * For example, para("a","1","b","2") gives {a=1, b=2}; an odd number of arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, String> para(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void valrifenInitRegistersWithTheService() throws Exception {
        // The service built in setUp reports itself unregistered until init runs.
        assertFalse(HostApp.service.checkRegist());
        init();
        assertTrue(valrifen.checkRegist());
        HostApp.awaitUnbind(valrifen);
        assertTrue(HostApp.service.checkRegist());
        ValrifenUser user = ValrifenUser.getInstance(activity);
        assertEquals("m-1", user.getMerchantId());
        assertEquals("user-1", user.getUser());
        // The channel id comes from the IydCfg config read by getCfg, not from init's arguments.
        assertEquals("10000", user.getChannelId());
    }

    @Test
    public void getPaymentFromServerIsSortedAndCached() throws Exception {
        init();
        JSONObject data = new JSONObject(getPayment(para("carrier", "cmcc")));
        JSONArray info = data.getJSONArray("billingInfo");
        // The list comes back sorted into the order sms, umpay_huafubao, alipay-mobile.
        assertEquals("sms", info.getJSONObject(0).getString("type"));
        assertEquals("umpay_huafubao", info.getJSONObject(1).getString("type"));
        assertEquals("alipay-mobile", info.getJSONObject(2).getString("type"));
        assertEquals("sms-1", info.getJSONObject(0).getJSONArray("product").getJSONObject(1).getString("id"));
        assertEquals("将收取信息费2元", info.getJSONObject(0).getString("notice"));
        // The cache is keyed by the library's jsonparam and holds the server's answer, including
        // its url field.
        String cached = new IydBuffer(activity).getBuffer(valrifen.jsonparam);
        assertEquals("http://billing.example/billing/notify", new JSONObject(cached).getString("url"));

        PayHostStub.setFailing(true);
        // With the server failing, "cache" set to "true" still yields all 3 entries, so they must
        // come from the cache.
        JSONObject fromCache = new JSONObject(getPayment(para("carrier", "cmcc", "cache", "true")));
        assertEquals(3, fromCache.getJSONArray("billingInfo").length());
    }

    @Test
    public void getPaymentWithGivenDataAsksNoServer() throws Exception {
        init();
        PayHostStub.setFailing(true);
        // Data passed as "valrifen-data" is used in place of a server answer; the failing server
        // proves that no request was made.
        String given = "{\"productList\":{\"helpInfo\":\"h\",\"billingInfo\":[{\"type\":\"sms\",\"title\":\"t\","
                + "\"desc\":\"d\",\"order_by\":1,\"product\":[{\"title\":\"p\",\"price\":3}]}]}}";
        JSONObject data = new JSONObject(getPayment(para("valrifen-data", given)));
        assertEquals(3, data.getJSONArray("billingInfo").getJSONObject(0).getJSONArray("product")
                .getJSONObject(0).getInt("price"));
    }

    @Test
    public void getPaymentFailsUnregisteredOrOnServerError() throws Exception {
        // With no init, the call ends in the failure callback.
        assertNull(getPayment(null));
        assertNotNull(fail);
        init();
        PayHostStub.setFailing(true);
        // The count reaches 3: one failure from the unregistered call above, plus two from this
        // server error.
        assertNull(getPayment(para("carrier", "cmcc")));
        // IydNet reports the HTTP status, then the library the missing list.
        HostApp.await(() -> fails.get() == 3);
    }

    @Test
    public void queryGivesTheServersAnswer() throws Exception {
        Map<String, String> para = para("receipt", "{\"type\":\"sms\",\"receipt_data\":\"{}\"}");
        // Each paid state maps to status 1 with "paid" or status 0 with "not paid".
        for (boolean paid : new boolean[] {false, true}) {
            PayHostStub.setPaid(paid);
            result = null;
            // query is run without init here.
            assertTrue(valrifen.query(json -> result = json, para));
            HostApp.await(() -> result != null);
            JSONObject json = new JSONObject(result);
            assertEquals(paid ? 1 : 0, json.getInt("status"));
            assertEquals(paid ? "paid" : "not paid", json.getString("message"));
        }
    }

    @Test
    public void payOrderGivesTheServersAnswer() throws Exception {
        init();
        Map<String, String> para = para("order_id", "o-1", "order_price", "6.5");
        for (boolean paid : new boolean[] {false, true}) {
            PayHostStub.setPaid(paid);
            result = null;
            assertTrue(valrifen.payOrder(json -> result = json, para));
            HostApp.await(() -> result != null);
            assertEquals(paid ? 1 : 0, new JSONObject(result).getInt("status"));
        }
    }

    @Test
    public void detectDownloadsANewerPlugin() throws Exception {
        // With the app at an older version, detect downloads the newer plugin into the cache
        // directory and returns its path.
        String path = new IydHelper(activity).detect();
        assertTrue(new File(path).length() > 0);
        assertEquals(activity.getCacheDir(), new File(path).getParentFile());

        // A download that fails gives no path.
        PayHostStub.setPackageMissing(true);
        assertNull(new IydHelper(activity).detect());
        assertNull(new IydHelper(activity).download(
                "https://release.payhost.example/upgrade/valrifen-" + PayHostStub.LATEST_VERSION + ".apk"));

        // Once this app reports the latest version, there is nothing newer to fetch, so detect
        // gives null.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .versionName = PayHostStub.LATEST_VERSION;
        assertNull(new IydHelper(activity).detect());
    }

    /** Starts the pay screen from the intent that pay() asked Android to start. */
    ValrifenActivity payScreen(String payId) throws Exception {
        init();
        // Loads the payment list so the pay screen can find the product; the answer itself is not
        // needed.
        getPayment(null);
        assertTrue(valrifen.pay(payId, "e1", null, null, null));
        HostApp.awaitUnbind(valrifen);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Valrifen.PAY_REQCODE, started.requestCode);
        // The screen receives the library's jsonparam as "param", so it reads the same cached
        // list.
        assertEquals(valrifen.jsonparam, started.intent.getStringExtra("param"));
        return HostApp.startPayScreen(started.intent);
    }

    @Test
    public void paySmsSendsTheProductsSmsAndItsReceiptIsQueried() throws Exception {
        ValrifenActivity screen = payScreen("sms-0");
        // desc and notice are joined by a newline, as showConfirm builds the message.
        assertEquals("短信购买10金币\n将收取信息费1元",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        HostApp.click(DialogInterface.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("10660001", sms.getDestinationAddress());
        assertEquals("VALRIFEN 10", sms.getText());
        // SMS billing cannot be confirmed on the device, so the screen returns PAY_UNKNOWN.
        assertEquals(Valrifen.PAY_UNKNOWN, shadowOf(screen).getResultCode());

        String receipt = shadowOf(screen).getResultIntent().getStringExtra("receipt");
        assertTrue(valrifen.query(json -> result = json, para("receipt", receipt)));
        HostApp.await(() -> result != null);
        // The server reports the SMS receipt that was just returned as not paid.
        assertEquals(0, new JSONObject(result).getInt("status"));
    }

    @Test
    public void payScreenCancelsAndFailsOnAnUnknownProduct() throws Exception {
        // alipay-mobile-0 is in the list, so the dialog appears, and cancelling it gives
        // PAY_CANCELED.
        ValrifenActivity screen = payScreen("alipay-mobile-0");
        HostApp.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Valrifen.PAY_CANCELED, shadowOf(screen).getResultCode());

        // Clearing the last dialog lets the next check see that no new dialog was shown.
        ShadowAlertDialog.reset();
        // sms-9 is not in the list, so the screen finishes with PAY_FAIL and shows no dialog.
        screen = payScreen("sms-9");
        assertTrue(screen.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Valrifen.PAY_FAIL, shadowOf(screen).getResultCode());
    }

    @Test
    public void payHuafubaoWithoutClientOffersTheInstaller() throws Exception {
        ValrifenActivity screen = payScreen("umpay_huafubao-0");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        HostApp.click(DialogInterface.BUTTON_POSITIVE);
        // Confirming makes the helper save huafubao.apk in the screen's cache directory and then
        // show a second dialog.
        Path apk = new File(screen.getCacheDir(), "huafubao.apk").toPath();
        assertTrue(Files.size(apk) > 0);
        HostApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        // Narrowing the permissions first shows that the second click is what widens them.
        Files.setPosixFilePermissions(apk, PosixFilePermissions.fromString("rw-------"));
        HostApp.click(DialogInterface.BUTTON_POSITIVE);
        // The installer may read the package; no other app may write it.
        HostApp.await(() -> permissions(apk).contains(PosixFilePermission.OTHERS_READ));
        assertEquals("rw-r--r--", PosixFilePermissions.toString(permissions(apk)));
        // The second click opens the package with an ACTION_VIEW intent, and the screen ends with
        // PAY_FAIL.
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
        assertEquals(Valrifen.PAY_FAIL, shadowOf(screen).getResultCode());
    }

    /**
     * Wraps the checked IOException so that this method can be called inside await's lambda.
     */
    static Set<PosixFilePermission> permissions(Path path) {
        try {
            return Files.getPosixFilePermissions(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
