/*
 * Walks through the library's calls in order against the stub server and prints each answer. The
 * order is init and the registration check, getPayment, query, payOrder, then pay through the pay
 * screen and a query of its receipt. Each listener reports through print, which stores the text in
 * answer; await pumps the main looper until answer is set and then clears it for the next step.
 */
package com.valrifen.valrifen_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.telephony.SmsManager;

import cn.velvinor.valrifen_apk.ValrifenActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

/** The README example: an app's Activity calling the library, with the server stand-in. */
@RunWith(HostApp.Runner.class)
public class ValrifenExample {
    /**
     * Written by listener callbacks that may run on other threads while the test thread polls it.
     */
    volatile String answer;

    void print(String step, String text) {
        System.out.println("== " + step + ": " + text);
        answer = text;
    }

    void await() throws InterruptedException {
        HostApp.await(() -> answer != null);
        answer = null;
    }

    @Test
    public void run() throws Exception {
        Activity activity = HostApp.start();
        Valrifen valrifen = new Valrifen(activity);

        valrifen.valrifenInit("merchant-1", "app-1", "user-1");
        // Waiting for the unbind first keeps checkRegist's own bind from overlapping init's.
        HostApp.awaitUnbind(valrifen);
        print("valrifenInit then checkRegist", "request sent " + valrifen.checkRegist());
        HostApp.awaitUnbind(valrifen);
        print("service says registered", String.valueOf(HostApp.service.checkRegist()));
        // The direct steps above set answer through print; without this reset the next await would
        // return at once.
        answer = null;

        valrifen.getPayment(new ValrifenGetPaymentListener() {
            public void onPaymentResultSucc(String data) {
                print("getPayment", data);
            }

            public void onPaymentResultFail(String msg) {
                print("getPayment failed", String.valueOf(msg));
            }
        });
        await();

        Map<String, String> query = new HashMap<>();
        // Same shape as the receipt that the pay screen's finishPay produces.
        query.put("receipt", "{\"type\":\"sms\",\"receipt_data\":\"{}\"}");
        valrifen.query(json -> print("query", json), query);
        await();

        Map<String, String> order = new HashMap<>();
        order.put("order_id", "order-1");
        order.put("order_price", "6.00");
        valrifen.payOrder(json -> print("payOrder", json), order);
        await();

        // The library starts the pay screen for a result; Robolectric only records that intent, so
        // the screen is then started by hand from it.
        valrifen.pay("sms-0", "info-1", null, null, null);
        HostApp.awaitUnbind(valrifen);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ValrifenActivity screen = HostApp.startPayScreen(started.intent);
        HostApp.click(DialogInterface.BUTTON_POSITIVE);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        print("pay sms-0", "result code " + shadowOf(screen).getResultCode() + ", SMS to "
                + sms.getDestinationAddress() + ": " + sms.getText());
        // The receipt the pay screen returned replaces the hand-written one for the final query.
        query.put("receipt", shadowOf(screen).getResultIntent().getStringExtra("receipt"));
        answer = null;
        valrifen.query(json -> print("query of the receipt", json), query);
        await();
    }
}
