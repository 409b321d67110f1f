/*
 * Host stand-in for a phone: starts the app the way its users do, from the launcher
 * Main11Activity, in Robolectric, with the account server stand-in on this machine and the device
 * stand-in advertising, and prints
 * the texts that the screen and its dialogs show. Run it with the README's start command.
 */
package com.fenrovo.intelligentcabinet.host;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrovo.intelligentcabinet.Main11Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AccountServer server = new AccountServer(URI.create(System.getProperty("cabinet.server")).getPort(), "1.0");
        server.start();
        new CabinetDevice("Fenrovo-S3", "00:11:22:33:44:55", -63, 3).advertise();
        try {
            Activity activity = Robolectric.buildActivity(Main11Activity.class).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName() + " ==");
            print(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog ==");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            server.stop();
        }
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
