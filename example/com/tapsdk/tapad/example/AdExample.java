/*
 * Walks one pass through the ad SDK's host-side flow inside a Robolectric test and prints what
 * happens instead of asserting anything. run builds one AdServer and then, in order, fetches ads
 * through ApiClient over an OkHttp client whose interceptors encrypt and decrypt bodies, shows the
 * reward-skip dialog, installs an empty APK through InstallFragment, and answers a camera
 * permission request made after d_2 is added. Android work is driven by idling Robolectric's main
 * looper and by reading and answering the shadow activity's started-for-result intents.
 */
package com.tapsdk.tapad.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.crypto.DecryptInterceptor;
import com.tapsdk.tapad.internal.crypto.EncryptInterceptor;
import com.tapsdk.tapad.internal.crypto.codec.AesCrypto;
import com.tapsdk.tapad.internal.install.ApkInstaller;
import com.tapsdk.tapad.internal.install.InstallFragment;
import com.tapsdk.tapad.internal.install.InstallManager;
import com.tapsdk.tapad.internal.net.ApiClient;
import com.tapsdk.tapad.internal.net.exception.ApiException;
import com.tapsdk.tapad.internal.network.MetricsInterceptor;
import com.tapsdk.tapad.internal.network.interpreter.InterceptorListener;
import com.tapsdk.tapad.internal.ui.reward.RewardSkipDialogFragment;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.TapAdReq;
import com.tapsdk.tapad.standin.AdServer;
import com.unity3d.player.IPermissionRequestCallbacks;
import com.unity3d.player.a.d_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part, once: fetch an ad from the stand-in ad server over the encrypted transport,
 * show the reward-skip dialog, install an APK, and ask for a permission as the game engine does.
 * Run it with the README's example command; Robolectric is the Android host.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

    /**
     * Given to both AdServer and AesCrypto; replies encrypted under another key fail to decrypt,
     * so the two must stay equal.
     */
    private static final String KEY = "0123456789abcdef";

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(KEY);
        try {
            fetchAds(server);
            // setup() takes the activity through create, start and resume, so the later fragment
            // transactions and the dialog can be committed on it.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            showRewardSkipDialog(activity);
            install(activity, server);
            requestPermission(activity);
        } finally {
            // In finally, so the server is stopped even when a step throws.
            server.stop();
        }
    }

    private static void fetchAds(AdServer server) throws Exception {
        AesCrypto aes = new AesCrypto(KEY);
        // The listener prints one line per request, with its id, URL, status and the difference
        // between the timing's end and start, or the exception when the call fails.
        MetricsInterceptor metrics = new MetricsInterceptor.Builder().setInterpreter(new InterceptorListener() {
            @Override
            public Response recordResponse(int requestId, MetricsInterceptor.RequestTiming timing, Request request, Response response) {
                System.out.println("request " + requestId + " " + request.url() + ": " + response.code() + " in " + (timing.endTime - timing.startTime) + " ms");
                return response;
            }

            @Override
            public void recordFailure(int requestId, MetricsInterceptor.RequestTiming timing, Request request, IOException e) {
                System.out.println("request " + requestId + " failed: " + e);
            }
        }).build();
        // Interceptors run in the order added, so the metrics interceptor wraps the encrypt and
        // decrypt steps and its timing covers them as well as the network call.
        OkHttpClient http = new OkHttpClient.Builder()
                .addInterceptor(metrics)
                .addInterceptor(new EncryptInterceptor(aes))
                .addInterceptor(new DecryptInterceptor(aes))
                .build();
        ApiClient client = new ApiClient.Builder().setBaseUrl(server.url()).setClient(http).build();

        // Two space ids are tried; an ApiException is printed with its code and message instead of
        // ending the run.
        for (long spaceId : new long[] {1001, 0}) {
            byte[] request = TapAdReq.AdRequest.newBuilder().setSpaceId(spaceId).build().toByteArray();
            try {
                // The two null arguments add nothing to the call; the printed value is the space
                // id of the first ad in the parsed response.
                System.out.println("ad for space " + spaceId + ": ad of space " + client.fetchAd("/ad", null, null, request).getAds(0).getSpaceId());
            } catch (ApiException e) {
                System.out.println("no ad for space " + spaceId + ": code " + e.getCode() + ", " + e.getMessage());
            }
        }
    }

    private static void showRewardSkipDialog(Activity activity) {
        RewardSkipDialogFragment dialog = RewardSkipDialogFragment.newInstance(15, new RewardSkipDialogFragment.RewardSkipInterface() {
            @Override
            public void onAbortReward() {
                System.out.println("reward given up");
            }

            @Override
            public void onResumePlay() {
                System.out.println("ad resumed");
            }
        });
        dialog.show(activity.getFragmentManager(), RewardSkipDialogFragment.TAG);
        // show() only schedules the transaction; idling the main looper runs it, so getDialog()
        // and its views exist for the next lines.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog hint: " + ((TextView) dialog.getDialog().findViewById(R.id.rewardHintTextView)).getText());
        dialog.getDialog().findViewById(R.id.resumePlayAdTextView).performClick();
        // Checks for a null dialog first, since a dismissed dialog fragment may no longer hold
        // one.
        System.out.println("dialog showing after click: " + (dialog.getDialog() != null && dialog.getDialog().isShowing()));
    }

    private static void install(Activity activity, AdServer server) throws Exception {
        InstallFragment fragment = new InstallFragment();
        // commitNow attaches the fragment synchronously, so it is added to the activity before
        // startInstall is called.
        activity.getFragmentManager().beginTransaction().add(fragment, InstallFragment.TAG).commitNow();
        File apk = new File(activity.getCacheDir(), "game.apk");
        // Creates an empty file only so that it exists; with a missing file startInstall starts no
        // installer.
        new FileOutputStream(apk).close();
        AdInfo adInfo = new AdInfo();
        // The install-start monitor URL points at the local server, so the ping can be awaited
        // below.
        adInfo.installStartMonitorUrls = Collections.singletonList(server.url() + "/monitor/install_start?space=1001");

        fragment.startInstall(new ApkInstaller.Callback() {
            @Override
            public void onInstallResult(boolean success) {
                System.out.println("install result: " + success);
            }
        }, apk, adInfo, new InstallManager.Completion() {
            @Override
            public void onComplete() {
                System.out.println("install complete");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The ping is sent on OkHttp's background threads, so the example waits for the server to
        // record it instead of checking at once.
        System.out.println("monitor url hit: " + server.awaitMonitorHit(5));
        ShadowActivity.IntentForResult installer = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("installer started: " + installer.intent.getAction() + " " + installer.intent.getData());
        // Feeding RESULT_OK back for the installer intent finishes the install;
        // InstallFragmentTest shows this yields onComplete and then onInstallResult(true).
        shadowOf(activity).receiveResult(installer.intent, Activity.RESULT_OK, null);
    }

    private static void requestPermission(Activity activity) {
        String[] permissions = {Manifest.permission.CAMERA};
        d_2 fragment = new d_2(activity, new IPermissionRequestCallbacks() {
            @Override
            public void onPermissionGranted(String permission) {
                System.out.println("permission granted: " + permission);
            }

            @Override
            public void onPermissionDenied(String permission) {
                System.out.println("permission denied: " + permission);
            }

            @Override
            public void onPermissionDeniedAndDontAskAgain(String permission) {
                System.out.println("permission denied, don't ask again: " + permission);
            }
        });
        Bundle args = new Bundle();
        // The permission names reach d_2 as a string array under the "PermissionNames" argument
        // key, set before it is added.
        args.putStringArray("PermissionNames", permissions);
        fragment.setArguments(args);
        // Container id 0 adds it without a view; commitNow runs the transaction before the
        // permission request is read back.
        activity.getFragmentManager().beginTransaction().add(0, fragment).commitNow();

        // The permission request shows up as an activity started for result; its request code is
        // printed and its intent is answered below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("permissions requested with code " + request.requestCode);
        // Names and results are index-aligned arrays: CAMERA at index 0 pairs with
        // PERMISSION_GRANTED at index 0.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        // Idles the main looper so any work posted while handling the result runs before the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
