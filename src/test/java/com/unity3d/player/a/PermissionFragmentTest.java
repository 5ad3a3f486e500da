/*
 * Robolectric tests for the d_2 permission fragment, driven the way the engine adds it and the
 * system answers it. The helper adds the fragment with the permission names as an argument and
 * captures the activity it starts for result. It then feeds back an answer intent, or none. Plain
 * callbacks are expected to be posted to the main looper, while a ModalWaitForPermissionResponse
 * is expected to be called inline. After answering, the fragment is expected to remove itself.
 * Every callback appends a prefixed line to one list, so the order and the kind of each answer can
 * be checked.
 */
package com.unity3d.player.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.IPermissionRequestCallbacks;
import com.unity3d.player.UnityPermissions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    /**
     * Prefixes tell the callback kind apart: "granted", "denied", "never", and "modal ..." for the
     * modal waiter.
     */
    private final List<String> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private final IPermissionRequestCallbacks callbacks = new IPermissionRequestCallbacks() {
        @Override
        public void onPermissionGranted(String permission) {
            calls.add("granted " + permission);
        }

        @Override
        public void onPermissionDenied(String permission) {
            calls.add("denied " + permission);
        }

        @Override
        public void onPermissionDeniedAndDontAskAgain(String permission) {
            calls.add("never " + permission);
        }
    };

    /**
     * The modal overrides only granted and denied, so a don't-ask-again answer would leave no
     * entry.
     */
    private final UnityPermissions.ModalWaitForPermissionResponse modal = new UnityPermissions.ModalWaitForPermissionResponse() {
        @Override
        public void onPermissionGranted(String permission) {
            calls.add("modal granted " + permission);
        }

        @Override
        public void onPermissionDenied(String permission) {
            calls.add("modal denied " + permission);
        }
    };

    /**
     * Adds the fragment as the engine does, and answers its request as the system would: with the
     * given results, or with none at all when results is null.
     */
    private ShadowActivity.IntentForResult request(IPermissionRequestCallbacks callbacks, int[] results, String... permissions) {
        d_2 fragment = new d_2(activity, callbacks);
        Bundle args = new Bundle();
        // The fragment reads the names to request under this argument key.
        args.putStringArray("PermissionNames", permissions);
        fragment.setArguments(args);
        // Container id 0 adds the fragment without a view. commitNow makes its request start
        // before the next line looks for it.
        activity.getFragmentManager().beginTransaction().add(0, fragment).commitNow();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = null;
        if (results != null) {
            // Names and results pair by index, so in the first test CAMERA maps to GRANTED and MIC
            // to DENIED.
            answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        }
        // A RESULT_OK with null data models an answer with no results; the tests expect every name
        // to be reported denied then.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        return request;
    }

    @Test
    public void requestsPermissionsAndPostsEachResult() {
        ShadowActivity.IntentForResult request = request(callbacks,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, CAMERA, MIC);

        // The request code is asserted as a fixed value, and the first requested name keeps its
        // argument order.
        assertEquals(96489, request.requestCode);
        assertEquals(CAMERA, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // No callback has run yet, which shows the results are posted rather than delivered inside
        // receiveResult.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[granted " + CAMERA + ", denied " + MIC + "]", calls.toString());
        // Once it has answered, the fragment has removed itself from the manager.
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void emptyResultDeniesEachRequestedPermission() {
        request(callbacks, null, CAMERA, MIC);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[denied " + CAMERA + ", denied " + MIC + "]", calls.toString());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void modalWaiterIsCalledAtOnce() {
        request(modal, new int[] {PackageManager.PERMISSION_GRANTED}, CAMERA);
        request(modal, null, MIC);
        // There is no looper idle here, so both entries prove the modal waiter was called
        // synchronously.
        assertEquals("[modal granted " + CAMERA + ", modal denied " + MIC + "]", calls.toString());
    }
}
