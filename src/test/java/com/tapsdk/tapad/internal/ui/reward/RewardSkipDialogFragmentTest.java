/*
 * Robolectric tests that show RewardSkipDialogFragment on a real activity and drive its dialog.
 * They check the hint text for both the default and the seconds-left case, that back press and
 * outside touches don't close the dialog, and that each button calls its listener and dismisses.
 * Both listener methods append to one shared list, so the order of callbacks across dialogs can be
 * asserted at the end.
 */
package com.tapsdk.tapad.internal.ui.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.tapsdk.tapad.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RewardSkipDialogFragmentTest {

    /**
     * JUnit makes a fresh test instance per method, so this list starts empty in each test and
     * collects "resume"/"abort" in call order.
     */
    private final List<String> calls = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private Dialog show(int leftSeconds) {
        RewardSkipDialogFragment fragment = RewardSkipDialogFragment.newInstance(leftSeconds,
                new RewardSkipDialogFragment.RewardSkipInterface() {
                    @Override
                    public void onAbortReward() {
                        calls.add("abort");
                    }

                    @Override
                    public void onResumePlay() {
                        calls.add("resume");
                    }
                });
        fragment.show(activity.getFragmentManager(), RewardSkipDialogFragment.TAG);
        // show() only queues the fragment transaction, so the main looper must run it before
        // getDialog() returns a built dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment.getDialog();
    }

    private static String hint(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.rewardHintTextView)).getText().toString();
    }

    @Test
    public void showsHintAndCannotBeCancelled() {
        // NO_LEFT_TIME selects the default hint, while show(12) below formats 12 into the other
        // hint string.
        Dialog dialog = show(RewardSkipDialogFragment.NO_LEFT_TIME);
        assertEquals(activity.getString(R.string.tapad_abort_reward_hint_default), hint(dialog));

        // A back press must leave the dialog showing, since the dialog is not cancelable.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());

        dialog.dismiss();
        assertEquals(activity.getString(R.string.tapad_abort_reward_hint, 12), hint(show(12)));
    }

    @Test
    public void eachButtonCallsItsListenerAndDismisses() {
        Dialog dialog = show(5);
        // The resume click closes the dialog at once, with no looper idle needed before the
        // assertion.
        dialog.findViewById(R.id.resumePlayAdTextView).performClick();
        assertFalse(dialog.isShowing());

        dialog = show(5);
        dialog.findViewById(R.id.abortRewardTextView).performClick();
        // Idling lets the removal transaction run, so the fragment is gone from the manager by its
        // TAG.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(activity.getFragmentManager().findFragmentByTag(RewardSkipDialogFragment.TAG));
        // Each listener fired exactly once, in the order the buttons were clicked across the two
        // dialogs.
        assertEquals("[resume, abort]", calls.toString());
    }
}
