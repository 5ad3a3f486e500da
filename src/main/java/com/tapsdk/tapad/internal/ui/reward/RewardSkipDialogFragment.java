/*
 * Fixed-size dialog asking the user whether to keep watching a rewarded ad or give up the reward.
 * newInstance stores the remaining seconds in the arguments and keeps the callback in a field.
 * onViewCreated rounds the corners, then binds and wires the three text views. onStart sizes the
 * window, makes it full screen and makes it non-cancelable. Either button first notifies the
 * callback and then dismisses the dialog.
 */
package com.tapsdk.tapad.internal.ui.reward;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.widget.dialog.BaseDialogFragment;
import com.tapsdk.tapad.internal.utils.DisplayUtils;

import android.support.annotation.Nullable;

public class RewardSkipDialogFragment extends BaseDialogFragment {

    public static final String TAG = "RewardSkipDialogFragment";

    /**
     * Sentinel for the argument: it selects the default hint text instead of a formatted
     * countdown.
     */
    public static final int NO_LEFT_TIME = -1;
    public static final String ARG_LEFT_TIME = "argument_left_time_in_seconds";

    private RewardSkipInterface skipInterface;

    private TextView resumePlayTextView;
    private TextView abortTextView;
    private TextView hintTextView;

    /**
     * @param leftTimeInSeconds 剩余播放时间, 单位s. 为-1时将显示默认提示语
     */
    public static RewardSkipDialogFragment newInstance(int leftTimeInSeconds, RewardSkipInterface rewardSkipInterface) {
        RewardSkipDialogFragment fragment = new RewardSkipDialogFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LEFT_TIME, leftTimeInSeconds);
        fragment.setArguments(args);

        // Checked after the arguments are attached, so a null callback throws
        // IllegalArgumentException and the half-built fragment is discarded.
        if (rewardSkipInterface == null) {
            throw new IllegalArgumentException("rewardSkipInterface can't be null");
        }

        // The callback is held only in a field, not in the Bundle, so an instance created any
        // other way has no callback; the click handlers check for null.
        fragment.skipInterface = rewardSkipInterface;

        return fragment;
    }


    /**
     * 将标题栏分隔线设为透明
     */
    public static void removeTitleDivider(Dialog dialog) {
        try {
            // Looks up the platform's title divider by resource name. If no such view is found
            // nothing changes, and any exception is only printed.
            int titleDividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
            View titleDivider = dialog.findViewById(titleDividerId);
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void bindView(View rootView) {
        resumePlayTextView = rootView.findViewById(R.id.resumePlayAdTextView);
        abortTextView = rootView.findViewById(R.id.abortRewardTextView);
        hintTextView = rootView.findViewById(R.id.rewardHintTextView);
    }

    private void initView() {
        resumePlayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipInterface != null) {
                    skipInterface.onResumePlay();
                }
                dismissIfShowing();
            }
        });

        abortTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipInterface != null) {
                    skipInterface.onAbortReward();
                }
                dismissIfShowing();
            }
        });


        // Example: an argument of 12 fills the hint template with 12, while -1 or missing
        // arguments show the default hint.
        int leftTimeInSeconds = NO_LEFT_TIME;
        if (getArguments() != null) {
            leftTimeInSeconds = getArguments().getInt(ARG_LEFT_TIME, NO_LEFT_TIME);
        }

        if (NO_LEFT_TIME == leftTimeInSeconds) {
            hintTextView.setText(getString(R.string.tapad_abort_reward_hint_default));
        } else {
            hintTextView.setText(getString(R.string.tapad_abort_reward_hint, leftTimeInSeconds));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless window styled with the Material alert dialog theme.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tapad_ad_dialog_reward_skip, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        Dialog dialog = getDialog();
        // Skips all window setup when the host activity is gone or the dialog has no window yet,
        // so the code below never touches a null window.
        if (activity == null || activity.isDestroyed() || dialog == null || dialog.getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Sized as 300 by 336 dp, converted to pixels for the current screen density.
        layoutParams.width = DisplayUtils.dp2px(activity, 300);
        layoutParams.height = DisplayUtils.dp2px(activity, 336);

        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            View decorView = window.getDecorView();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On Android 9 and later, lets the window extend into short-edge display cutouts.
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);

            }

            decorView.setSystemUiVisibility(uiOptions); //全屏展示所需的 flag

        }
        // Outside taps and the back key cannot close the dialog, so the user must choose one of
        // the two buttons.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setCancelable(false);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        removeTitleDivider(dialog);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Clips the root view to an 8 dp rounded rectangle that matches its current size.
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0,
                        0,
                        view.getWidth(),
                        view.getHeight(),
                        DisplayUtils.dp2px(RewardSkipDialogFragment.this.getActivity(), 8));
            }
        });
        view.setClipToOutline(true);

        // bindView has to come before initView, which sets listeners and text on the views it
        // assigns.
        bindView(view);

        initView();
    }


    /**
     * Each method is called before the dialog dismisses itself.
     */
    public interface RewardSkipInterface {
        void onAbortReward(); //放弃奖励按钮点击后调用

        void onResumePlay(); //继续播放去领奖按钮点击后调用
    }
}
