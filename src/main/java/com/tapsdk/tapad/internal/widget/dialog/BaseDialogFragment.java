package com.tapsdk.tapad.internal.widget.dialog;

import android.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Dismisses the dialog when it is on screen; otherwise does nothing.
     */
    public void dismissIfShowing() {
        if (getDialog() != null && getDialog().isShowing()) {
            dismissAllowingStateLoss();
        }
    }
}
