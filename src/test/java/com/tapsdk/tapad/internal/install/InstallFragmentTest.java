/*
 * Drives InstallFragment inside a Robolectric activity. Each test attaches the fragment with
 * commitNow, calls startInstall through a helper that appends every callback to calls and then
 * idles the main looper, and reads started-for-result intents from the shadow activity; install
 * outcomes are fed back with receiveResult.
 */
package com.tapsdk.tapad.internal.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InstallFragmentTest {

    /**
     * Callback events in arrival order, compared as one string at the end.
     */
    private final List<String> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final InstallFragment fragment = new InstallFragment();

    private void startInstall(File apk, AdInfo adInfo) {
        fragment.startInstall(new ApkInstaller.Callback() {
            @Override
            public void onInstallResult(boolean success) {
                calls.add("installed " + success);
            }
        }, apk, adInfo, new InstallManager.Completion() {
            @Override
            public void onComplete() {
                calls.add("complete");
            }
        });
        // Idles the main looper so work posted by startInstall runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsInstallerWithContentUriAndReportsResult() throws Exception {
        MockWebServer server = new MockWebServer();
        // One empty 200 reply, for the single install-start monitor ping.
        server.enqueue(new MockResponse());
        activity.getFragmentManager().beginTransaction().add(fragment, InstallFragment.TAG).commitNow();
        File apk = new File(activity.getCacheDir(), "game.apk");
        new FileOutputStream(apk).close();
        AdInfo adInfo = new AdInfo();
        adInfo.installStartMonitorUrls = Collections.singletonList(server.url("/install_start").toString());

        startInstall(apk, adInfo);

        // The ping goes out on background threads, so the test waits up to 5 seconds for it.
        assertEquals("/install_start", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        server.shutdown();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.getAction());
        // The APK is handed to the installer as a file-provider content URI ending in the file
        // name, not as a file path.
        assertEquals("content://com.tapsdk.tapad.com.tds.ad.fileprovider/tapad_apk/game.apk", started.intent.getDataString());
        // EXTRA_RETURN_RESULT asks the installer to report back, which the receiveResult calls
        // below then simulate.
        assertTrue(started.intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));

        // A second startInstall with null adInfo starts no new installer activity.
        startInstall(apk, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Both results go to the same installer intent; each yields complete before installed, so
        // OK then CANCELED gives [complete, installed true, complete, installed false].
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[complete, installed true, complete, installed false]", calls.toString());
    }

    @Test
    public void missingFileStartsNothing() {
        activity.getFragmentManager().beginTransaction().add(fragment, InstallFragment.TAG).commitNow();
        // With the file absent no installer activity is started.
        startInstall(new File(activity.getCacheDir(), "missing.apk"), null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
