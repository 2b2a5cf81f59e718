/*
 * A TextView that, once startTimer is called, disables itself for 60 seconds while showing the
 * seconds left, then restores its earlier text and enables itself again.
 */
package com.galravio.mgamesdk.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 获取验证码按钮: 点击后60秒内不可用,文字显示剩余秒数
 */
public class CountDownTimerButton extends TextView {

    private static final long TOTAL_MILLIS = 60 * 1000;
    private static final long INTERVAL_MILLIS = 1000;

    private CharSequence mOriginalText;
    private CountDownTimer mTimer;

    public CountDownTimerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 开始倒计时 */
    public void startTimer() {
        // mTimer is non-null only while a countdown runs, so a second call during one is ignored;
        // onFinish clears it to allow the next start.
        if (mTimer != null) {
            return;
        }
        // Saved on each start, so onFinish restores whatever text was showing before this
        // countdown.
        mOriginalText = getText();
        setEnabled(false);
        setText(TOTAL_MILLIS / 1000 + "s");
        mTimer = new CountDownTimer(TOTAL_MILLIS, INTERVAL_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up, so a partial second shows as the next whole one: 59001 ms left gives
                // (59001+999)/1000 = 60, while 59000 ms gives 59.
                setText((millisUntilFinished + 999) / 1000 + "s");
            }

            @Override
            public void onFinish() {
                mTimer = null;
                setText(mOriginalText);
                setEnabled(true);
            }
        };
        mTimer.start();
    }
}
