/*
 * Launches the system package installer for a downloaded APK from inside a Fragment and passes
 * back the outcome. startInstall stores the completion and drops calls that come within one second
 * of the last accepted one. It then posts the work to a Handler, which reports the install-start
 * monitor URLs, stores the callback and starts an ACTION_INSTALL_PACKAGE intent for result. When
 * the installer returns, onActivityResult runs the completion and tells the stored callback
 * whether the result was RESULT_OK, so the two fields carry state from startInstall to that later
 * call.
 */
package com.tapsdk.tapad.internal.install;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;

import com.tapsdk.tapad.internal.install.ApkInstaller.Callback;
import com.tapsdk.tapad.internal.install.InstallManager.Completion;
import com.tapsdk.tapad.internal.monitor.MonitorReporter;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.io.File;

public class InstallFragment extends Fragment {

    public final static String TAG = "InstallFragment";
    public final static int REQUEST_CODE_INSTALL = 0x01;

    /**
     * -1 means no start has been accepted yet. elapsedRealtime is monotonic, so changes to the
     * wall clock cannot shorten or stretch the one-second window.
     */
    private volatile long lastStartTime = -1L;
    private Callback callback;
    private Completion completion;

    public InstallFragment() {
    }

    public void startInstall(final Callback callback, final File apkFile, final AdInfo adInfo, Completion completion) {
        // The completion is replaced before the debounce check, so a repeat call that is rejected
        // still swaps the completion that the pending install will run.
        this.completion = completion;
        // Ignore repeated install requests within one second
        if (lastStartTime == -1L || SystemClock.elapsedRealtime() - lastStartTime > 1000L) {
            // Example: last accepted start at 5000 ms; a call at 5800 ms gives 800, which is not
            // above 1000, so it returns; a call at 6200 ms gives 1200 and is accepted.
            lastStartTime = SystemClock.elapsedRealtime();
        } else {
            return;
        }
        // The no-argument Handler binds to the calling thread's Looper, so the install work runs
        // on a later pass of that thread's loop, not inside this call.
        Handler mainHandler = new Handler();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adInfo != null && adInfo.materialInfo != null)
                    TapADLogger.d("startInstall " + adInfo.appInfo.packageName);
                if (adInfo != null && adInfo.installStartMonitorUrls != null && adInfo.installStartMonitorUrls.size() > 0) {
                    MonitorReporter.getInstance().report(adInfo.installStartMonitorUrls);
                }
                // The callback is stored even when the file check below returns early; in that
                // case no activity starts and the callback is not invoked.
                InstallFragment.this.callback = callback;
                if (apkFile == null || !apkFile.exists()) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                Uri uri;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Context context = InstallFragment.this.getContext();
                    if (context != null) {
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".com.tds.ad.fileprovider", apkFile);
                    } else {
                        uri = null;
                    }
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    uri = Uri.fromFile(apkFile);
                }
                // uri is null only on API 24+ when the fragment has no context; then nothing
                // starts.
                if (uri != null) {
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    startActivityForResult(intent, REQUEST_CODE_INSTALL);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (completion != null) {
            completion.onComplete();
        }

        TapADLogger.d("install callback:" + requestCode);

        if (requestCode == REQUEST_CODE_INSTALL) {
            if (data != null) {
                TapADLogger.d("install callback:" + data.toString());
                if (data.getExtras() != null) {
                    TapADLogger.d("install callback result:" + data.getExtras());
                }
            }
            if (callback != null) {
                callback.onInstallResult(resultCode == Activity.RESULT_OK);
                return;
            }
        }

        if (callback != null) {
            callback.onInstallResult(false);
        }
    }

    public void onStart() {
        super.onStart();
    }

}
