/*
 * Shows a round record/play control: a white-tinted centre icon under a square wave animation
 * whose water level follows audio samples. Callers drive it with the start, stop, pause and resume
 * methods for recording and playing. Each of these swaps the icon and shows or hides the wave; the
 * stored mode changes only through changeMode, never through those calls. setSample turns raw
 * sample bytes into a wave level around a fixed base. The paddings and the background are
 * recomputed from the width on every size change.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;

import com.weltezo.android.R;
import com.weltezo.android.recorder.audio.AudioClipper;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ViewUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 录音按钮
 */
public class RecordButton extends FrameLayout {

    private ImageView mIvCenter;

    private WaveView mWaveView;

    private static final float WAVE_BASE_LEVEL = 0.7f;
    private static final float WAVE_DEFAULT_AMPLITUDE = 0.08f;

    /**
     * 该按钮是用来播放还是录音的
     * 默认录音
     */
    private int mMode = Mode.RECORD_MODE;

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Paddings scale with the width relative to 70 units. For example, w = 140 gives factor 2,
        // so the centre padding is 20 on each side and the wave padding is 60 horizontally and 56
        // vertically.
        double widthFactor = w / 70.0;

        int centerPadding = (int) (20 * widthFactor / 2);
        mIvCenter.setPadding(centerPadding, centerPadding, centerPadding, centerPadding);

        int waveWidthPadding = (int) (60 * widthFactor / 2);
        int waveHeightPadding = (int) (56 * widthFactor / 2);
        mWaveView.setPadding(waveWidthPadding, waveHeightPadding, waveWidthPadding, waveHeightPadding);

        // The background is rebuilt on each size change so its radius follows the new size.
        setBackground(DrawableUtils.createGradientDrawable(ViewUtils.getViewRadius(this)));
    }

    private void init() {
        // Both children get FrameLayout's default match-parent params, so only the paddings set in
        // onSizeChanged shrink them. The wave is added second and therefore draws over the icon.
        mIvCenter = new ImageView(getContext());
        mIvCenter.setColorFilter(ContextCompat.getColor(getContext(), android.R.color.white));
        mIvCenter.setImageResource(R.drawable.ic_record_black);
        addView(mIvCenter);

        mWaveView = new WaveView(getContext());
        int whiteAndroid = ContextCompat.getColor(getContext(), android.R.color.white);
        int whiteApp = ContextCompat.getColor(getContext(), R.color.white);
        mWaveView.setBehindWaveColor(whiteAndroid, whiteApp);
        mWaveView.setFrontWaveColor(whiteAndroid, whiteApp);

        mWaveView.setWaveShiftRatio(1f);
        mWaveView.setWaterLevelRatio(WAVE_BASE_LEVEL);
        mWaveView.setAmplitudeRatio(WAVE_DEFAULT_AMPLITUDE);
        mWaveView.setShapeType(WaveView.ShapeType.SQUARE);
        // 无后层
        mWaveView.setShowSingle(true);
        addView(mWaveView);
    }

    public void startRecording() {
        showWaveViewAndStartMotion();

        mIvCenter.setImageResource(R.drawable.icon_recording_white);
    }

    public void stopRecording() {
        hideWaveViewAndStopMotion();

        mIvCenter.setImageResource(R.drawable.ic_record_black);
    }

    public void pauseRecording() {
        hideWaveViewAndStopMotion();

        mIvCenter.setImageResource(R.drawable.ic_record_black);
    }

    public void resumeRecording() {
        showWaveViewAndStartMotion();

        mIvCenter.setImageResource(R.drawable.icon_recording_white);
    }

    public void startPlaying() {
        hideWaveViewAndStopMotion();

        mIvCenter.setImageResource(R.drawable.ic_pause_black);
    }

    public void stopPlaying() {
        hideWaveViewAndStopMotion();

        mIvCenter.setImageResource(R.drawable.ic_play_black);
    }

    /**
     * Stores the mode and then puts the button into that mode's idle look: the play icon for play
     * mode, the record icon otherwise, with the wave hidden in both cases.
     */
    public void changeMode(@Mode int mode) {
        mMode = mode;
        if (mode == Mode.PLAY_MODE) {
            stopPlaying();
        } else {
            stopRecording();
        }
    }

    @Mode
    public int getMode() {
        return mMode;
    }

    public boolean isPlayMode() {
        return mMode == Mode.PLAY_MODE;
    }

    public boolean isRecordMode() {
        return mMode == Mode.RECORD_MODE;
    }

    /**
     * Always restores the idle record look and leaves mMode unchanged, even when the button is in
     * play mode.
     */
    public void reset() {
        stopRecording();
    }

    private void showWaveViewAndStartMotion() {
        mWaveView.setVisibility(VISIBLE);
        mWaveView.setShowWave(true);
        mWaveView.startMotion();
    }

    /**
     * Turns the wave off and hides it before cancelling its motion. Both stop methods,
     * pauseRecording and startPlaying all go through here.
     */
    private void hideWaveViewAndStopMotion() {
        mWaveView.setShowWave(false);
        mWaveView.setVisibility(GONE);
        mWaveView.cancelMotion();
    }

    /**
     * SOURCE retention means the annotation only serves lint checks on the int arguments and is
     * absent at runtime.
     */
    @IntDef({Mode.RECORD_MODE, Mode.PLAY_MODE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        /**
         * 录音模式
         */
        int RECORD_MODE = 1;
        /**
         * 播放模式
         */
        int PLAY_MODE = 2;
    }

    /**
     * With WAVE_BASE_LEVEL 0.7 and WAVE_DEFAULT_AMPLITUDE 0.08, an amplitude of 0 gives level
     * 0.62, and an amplitude of 0.5 gives 0.7 + 0.15 - 0.08 = 0.77. Each unit of amplitude lifts
     * the level by 0.3.
     */
    public void setSample(byte[] data) {
        float maxAmplitude = AudioClipper.calculateAmplitude(data);
        // 随着振幅的变化，在基础水位的基础上，波动水面
        mWaveView.setWaterLevelRatio(WAVE_BASE_LEVEL + maxAmplitude * 0.3f - WAVE_DEFAULT_AMPLITUDE, true);
    }
}
