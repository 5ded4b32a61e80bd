/*
 * Robolectric tests for the setup pager's SSL page and its background certificate check. The first
 * test walks to the third page and waits for the install button. It then checks the KeyChain
 * install intent against the bundled debug certificate and feeds back an OK result. The second
 * test runs the page's queued task by hand after the activity is destroyed, so it only passes if
 * that late result doesn't crash the app.
 */
package com.quasato.apps.webd;

import static com.quasato.apps.webd.TestData.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.security.KeyChain;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Test
    public void sslPageInstallsTheDebugCertificate() throws Exception {
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.setup_pager);
        // The SSL page is the last of three, at index 2.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        // The pager builds pages lazily and the button text changes once the background check
        // finishes, so both are waited for instead of read at once.
        await(() -> activity.findViewById(R.id.install_ca_certificate) != null);
        Button install = (Button) activity.findViewById(R.id.install_ca_certificate);
        await(() -> install.getText().toString().equals(activity.getString(R.string.install_cert)));

        install.performClick();
        // The click starts the install for a result; Robolectric records the intent instead of
        // launching it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyChain.createInstallIntent().getAction(), request.getAction());
        byte[] certificate;
        try (InputStream in = activity.getAssets().open("debugcert.cer")) {
            certificate = ByteStreams.toByteArray(in);
        }
        // The intent must carry the exact bytes of the bundled asset, compared here byte for byte.
        assertArrayEquals(certificate, request.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE));
        assertEquals("Debug Proxy CA", request.getStringExtra(KeyChain.EXTRA_NAME));

        // Delivering RESULT_OK marks the button installed and disables it, so it can't be clicked
        // twice.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.cert_installed), install.getText().toString());
        assertFalse(install.isEnabled());
    }

    @Test
    public void certificateCheckOutlivesItsPage() {
        List<Runnable> checks = new ArrayList<>();
        // Async tasks are queued in this list instead of run, so the test controls when the check
        // executes.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.setup_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the SSL page queues exactly one certificate check.
        assertEquals(1, checks.size());
        // The activity is torn down before the check runs; running it and idling must not throw.
        controller.pause().stop().destroy();
        checks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
