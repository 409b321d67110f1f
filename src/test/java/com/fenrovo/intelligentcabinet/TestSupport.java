package com.fenrovo.intelligentcabinet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrovo.intelligentcabinet.host.AccountServer;

import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.concurrent.Callable;

/** Shared by the tests: the account server stand-in, toasts and waiting for other threads. */
public final class TestSupport {

    private static AccountServer server;

    private TestSupport() {
    }

    /** The account server stand-in at the address that pom.xml gives the app, started once. */
    public static synchronized AccountServer server() {
        if (server == null) {
            server = new AccountServer(URI.create(System.getProperty("cabinet.server")).getPort(), "1.0");
            server.start();
        }
        return server;
    }

    /** The intent with which from started a screen of that class, skipping others it started. */
    public static Intent started(Activity from, Class<?> screen) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
        } while (next != null && !next.getComponent().getClassName().equals(screen.getName()));
        assertTrue(screen.getSimpleName() + " started", next != null);
        return next;
    }

    /** Clears the link state that MainActivity keeps in statics, which outlive a test. */
    public static void clearLink() {
        MainActivity.bluetoothGatt = null;
        MainActivity.bluetoothGattCharacteristic1 = null;
        MainActivity.deviceType = 0;
        MainActivity.address = null;
        MainActivity.gujianbanben = false;
        ShowToast.mToast = null;
        ActivityControl.finishAllActivity();
    }

    /** The text of the latest toast, also for ShowToast's toast whose text is its own TextView. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        String text = ShadowToast.getTextOfLatestToast();
        View view = toast.getView();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (child instanceof TextView && ((TextView) child).getText().length() > 0) {
                    return ((TextView) child).getText().toString();
                }
            }
        }
        return text;
    }

    /** Runs the main looper until the condition holds (network replies, other threads), 10 s at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
