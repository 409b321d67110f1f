/*
 * Checks that launching Main11Activity with fine location granted and GPS enabled shows a
 * ProtectDialog with the protect string, and that clicking its protectText3 view starts
 * Main10Activity.
 */
package com.fenrovo.intelligentcabinet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsAgreementThenLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and GPS state are set before the activity is built, because setup() runs the
        // create-to-resume lifecycle at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Main11Activity activity = Robolectric.buildActivity(Main11Activity.class).setup().get();

        // Only the most recently shown dialog is examined, so ProtectDialog must be the last one
        // shown during setup.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProtectDialog);
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.protectText2);
        assertEquals(app.getString(R.string.protect), text.getText().toString());

        dialog.findViewById(R.id.protectText3).performClick();
        // Advances the main looper one second so tasks the click posted within that delay run
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Main10Activity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
