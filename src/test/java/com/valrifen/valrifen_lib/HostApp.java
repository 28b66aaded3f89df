/*
 * Builds a Robolectric world in which the library talks to the real pay service and to the
 * PayHostStub server. start launches the stub and builds ValrifenService. It keeps the service's
 * binder as an IPay proxy and registers that binder so that bindService on
 * com.valrifen.service_com connects to it. It then returns a plain host Activity. Tests drive the
 * pay screen with startPayScreen and click, and use await to pump the main looper while background
 * threads finish. awaitUnbind must follow each library call that binds the service, before the
 * next such call.
 */
package com.valrifen.valrifen_lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import cn.velvinor.valrifen_apk.IPay;
import cn.velvinor.valrifen_apk.ValrifenActivity;
import cn.velvinor.valrifen_apk.ValrifenService;

import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;

import payhost.PayHostStub;

/** Plays the host app's and Android's part: starts the server stand-in and binds the real pay service. */
public class HostApp {
    /** The pay service's binder as the library gets it. */
    public static IPay service;

    /**
     * Takes org.apache.http whole from httpclient, as a device takes it whole from its platform, and
     * not partly from android-all.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // doNotAcquirePackage keeps Robolectric's instrumenting class loader away from
            // org.apache.http, so those classes load from the test classpath instead.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http").build();
        }
    }

    public static Activity start() throws Exception {
        PayHostStub.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.valrifen.service_com").setPackage(app.getPackageName());
        // onBind is called once and the same binder goes to both the proxy and the shadow, so the
        // tests' direct calls and the library's bound calls reach one Valrifen object.
        IBinder binder = Robolectric.buildService(ValrifenService.class, bind).create().get().onBind(bind);
        // Tests use this proxy to read the service's own state, for example checkRegist after
        // init.
        service = IPay.Stub.asInterface(binder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, ValrifenService.class), binder);
        // A bare Activity serves as the host, so that startActivityForResult calls made from it
        // can be read back from its shadow.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Android's part of startActivityForResult: starts the pay screen and waits for its dialog or its end. */
    public static ValrifenActivity startPayScreen(Intent intent) throws InterruptedException {
        // setup runs onCreate through onResume, but onCreate only starts a thread that posts
        // showConfirm later, hence the wait that follows.
        ValrifenActivity screen = Robolectric.buildActivity(ValrifenActivity.class, intent).setup().get();
        // Waiting for either outcome covers the failure path, which finishes the screen without
        // ever showing a dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null || screen.isFinishing());
        return screen;
    }

    /** A tap on a button of the dialog on screen. */
    public static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs what the click posted, such as setting the result, finishing, or showing a
        // follow-up dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10000 ms; each pass idles the main looper, because callbacks from worker
        // threads are posted there, and sleeps 10 ms so that those threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs whatever was posted together with the change that made the condition
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the library has unbound the service after its call. It drops its binder only after
     * unbindService has posted the disconnect, which then runs here and not during the next call.
     */
    public static void awaitUnbind(Valrifen library) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Both must hold: the shadow lists no bound connection and the library's valrifen field
        // has been cleared.
        await(() -> shadowOf(app).getBoundServiceConnections().isEmpty() && library.valrifen == null);
    }
}
