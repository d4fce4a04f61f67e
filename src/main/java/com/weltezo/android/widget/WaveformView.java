/*
 * Draws audio samples as a smoothed curve of per-bucket amplitudes and can overlay playback
 * progress on it. Sample and size changes feed drawWaveform, which records into a Picture on API
 * 23+ with hardware acceleration or into a Bitmap otherwise, while onDraw only replays those
 * caches. In ENTIRE mode the curve is rebuilt with the gradient stroke; in PLAYING mode the path
 * from the last ENTIRE build is drawn gray, with a gradient copy clipped to the elapsed width on
 * top. startPlay runs a timer that advances mCurrentTime every 60 ms and redraws, switching back
 * to ENTIRE when it finishes or is cancelled.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.weltezo.android.R;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.ResourceIds;
import com.weltezo.android.util.CustomCountDownTimer;
import com.weltezo.android.util.ScreenUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class WaveformView extends View {
    // 刷新时间间隔
    private static final int PROGRESS_REFRESH_INTERVAL = 60;

    /**
     * drawWaveform draws any mode other than PLAYING as ENTIRE, while setSamples appends for any
     * mode other than ENTIRE.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
        int ENTIRE = 1;
        int PLAYING = 3;
    }

    // 音频相关属性
    private int mSampleRate;
    private int mSampleBit;
    private int mChannels;
    /**
     * Replaced by setSamples in ENTIRE mode, appended to in other modes.
     */
    private short[] mSamples;
    /**
     * Duration in milliseconds derived from sample count, rate and channels; it is also the timer
     * length and the denominator of the played fraction.
     */
    private int mAudioLength;
    // 绘制模式
    private int mMode = Mode.ENTIRE;

    // 绘制波形画笔
    private Paint mStrokePaint;
    // 绘制未播放区域画笔
    private Paint mUnPlayPaint;
    // 渐变渲染器
    private LinearGradient mLinearGradient;
    private Paint mFillPaint;
    private float mStrokeWidth = ScreenUtils.dpToPx(4.0F);
    private int mHeight;
    private int mWidth;
    /**
     * Built only by an ENTIRE pass; PLAYING passes reuse it instead of rebuilding.
     */
    private Path mWaveform;
    /**
     * drawWaveform fills either the Picture or the Bitmap depending on API level and hardware
     * acceleration, and onDraw prefers the Picture.
     */
    private Picture mCachedWaveform;
    private Bitmap mCachedWaveformBitmap;
    private int mShadowDy = ScreenUtils.dpToPx(5.0F);
    private int mShadowRadius = ScreenUtils.dpToPx(3.0F);
    // 阴影可占用的空间，计算画阴影的时候需要占用
    private int mShadowRange = mShadowRadius + ScreenUtils.dpToPx(4.0F);
    private Rect mDrawRect;
    /**
     * Played-portion overlay with the same Picture/Bitmap split; created only in PLAYING mode and
     * released by clearPlayedResource.
     */
    private Picture mPlayedWaveform;
    private Bitmap mPlayedWaveformBitmap;
    private Rect mPlayDrawRect;
    /**
     * Elapsed playback time in milliseconds, set by the timer callbacks.
     */
    private long mCurrentTime = 0;
    private CustomCountDownTimer mCustomCountDownTimer;
    /**
     * Number of amplitude buckets and so of curve points; read only when the ENTIRE path is
     * rebuilt.
     */
    private int mPointCount = 20;
    // 停止播放时是否需要重置
    private boolean mReset = false;

    public WaveformView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // The indices 3, 2 and 1 are positions inside ResourceIds.Styleable.WaveformView. The
        // array is recycled once the values are copied into locals.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.WaveformView, defStyle, 0);
        float strokeWidth = a.getFloat(3, 1);
        a.getColor(1, ContextCompat.getColor(context, R.color.colorAccent));
        int fillColor = a.getColor(2, ContextCompat.getColor(context, R.color.colorAccent));
        a.recycle();

        mStrokePaint = new Paint();
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // This attribute width is replaced a few lines down by mStrokeWidth, so the drawn width
        // comes from the dp default or setPathWidth.
        mStrokePaint.setStrokeWidth(strokeWidth);
        mStrokePaint.setAntiAlias(true);
        // 线条的粗细
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        // 线条两边圆角
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        // 线条绘制阴影
        mStrokePaint.setShadowLayer(mShadowRadius, 0, mShadowDy, ContextCompat.getColor(getContext(), R.color.color_shadow));

        // Gray stroke for the whole curve in PLAYING mode; it has no shadow and setPathWidth does
        // not change it.
        mUnPlayPaint = new Paint();
        mUnPlayPaint.setStyle(Paint.Style.STROKE);
        mUnPlayPaint.setStrokeWidth(strokeWidth);
        mUnPlayPaint.setAntiAlias(true);
        mUnPlayPaint.setStrokeWidth(mStrokeWidth);
        mUnPlayPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorGray));

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setColor(fillColor);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Content size excludes padding; the caches, the gradient and the x/y scaling all use this
        // inner size.
        mWidth = this.getMeasuredWidth() - getPaddingStart() - getPaddingEnd();
        mHeight = this.getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        mDrawRect = new Rect(getPaddingStart(), getPaddingTop(), getPaddingStart() + mWidth, getPaddingTop() + mHeight);
        mLinearGradient = new LinearGradient(0f, 0f, mWidth, mHeight, ContextCompat.getColor(getContext(), R.color.colorPrimaryStart), ContextCompat.getColor(getContext(), R.color.colorPrimaryEnd), Shader.TileMode.MIRROR);
        // The cached drawing is rebuilt at the new size; before layout, width and height are zero
        // and drawWaveform returns early.
        drawWaveform();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The full curve is drawn first and the played overlay after it, so progress sits on top
        // of the gray curve.
        if (mCachedWaveform != null) {
            canvas.drawPicture(mCachedWaveform);
        } else if (mCachedWaveformBitmap != null) {
            // The bitmap is scaled into the padded content rectangle.
            canvas.drawBitmap(mCachedWaveformBitmap, null, mDrawRect, null);
        }

        if (mPlayedWaveform != null) {
            canvas.drawPicture(mPlayedWaveform);
        } else if (mPlayedWaveformBitmap != null) {
            canvas.drawBitmap(mPlayedWaveformBitmap, null, mPlayDrawRect, null);
        }
    }

    /**
     * 添加音频采样点数据
     */
    public void setSamples(short[] samples) {
        if (mMode == Mode.ENTIRE) {
            mSamples = samples;
        } else {
            // Example: 3 stored samples plus 2 new ones give a 5-sample array, so the audio length
            // grows as chunks arrive.
            mSamples = combineSample(samples);
        }
        calculateAudioLength();
        onSamplesChanged();
    }

    public void setPointCount(int pointCount) {
        mPointCount = pointCount;
    }

    private short[] combineSample(short[] samples) {
        if (mSamples == null) {
            return samples;
        }
        short[] newSamples = new short[mSamples.length + samples.length];
        System.arraycopy(mSamples, 0, newSamples, 0, mSamples.length);
        System.arraycopy(samples, 0, newSamples, mSamples.length, samples.length);
        return newSamples;
    }

    public void clear() {
        mSamples = null;
        mCachedWaveform = null;
        // The bitmap is recycled to free its pixels at once; the Picture is simply dropped.
        if (mCachedWaveformBitmap != null) {
            mCachedWaveformBitmap.recycle();
            mCachedWaveformBitmap = null;
        }
        clearPlayedResource();
        invalidate();
    }

    /**
     * 清楚播放时的资源
     */
    public void clearPlayedResource() {
        mPlayedWaveform = null;
        if (mPlayedWaveformBitmap != null) {
            mPlayedWaveformBitmap.recycle();
            mPlayedWaveformBitmap = null;
        }
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int getAudioLength() {
        return mAudioLength;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.mSampleRate = sampleRate;
        calculateAudioLength();
    }

    public void setSampleBit(int sampleBit) {
        this.mSampleBit = sampleBit;
    }

    public int getChannels() {
        return mChannels;
    }

    public void setChannels(int channels) {
        this.mChannels = channels;
        calculateAudioLength();
    }

    /**
     * Only the gradient stroke changes here; the new width also alters the vertical scaling on the
     * next ENTIRE rebuild.
     */
    public void setPathWidth(int pathWidth) {
        mStrokeWidth = pathWidth;
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        invalidate();
    }

    private void calculateAudioLength() {
        // Until rate and channels are known, mAudioLength keeps its previous value instead of
        // dividing by zero; setSampleRate and setChannels retry later.
        if (mSamples == null || mSampleRate == 0 || mChannels == 0) {
            return;
        }
        mAudioLength = calculateAudioLength(mSamples.length, mSampleRate, mChannels);
    }

    /**
     * 采样数据变化后重新绘制
     */
    private void onSamplesChanged() {
        drawWaveform();
    }

    private void drawWaveform() {
        // onSizeChanged and setSamples both call here, so whichever happens last does the drawing.
        if (mWidth <= 0 || mHeight <= 0 || mSamples == null) {
            return;
        }
        Canvas canvasCache = null;
        Canvas canvasPlayed = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isHardwareAccelerated()) {
            mCachedWaveform = new Picture();
            canvasCache = mCachedWaveform.beginRecording(mWidth, mHeight);
            if (mMode == Mode.PLAYING) {
                mPlayedWaveform = new Picture();
                canvasPlayed = mPlayedWaveform.beginRecording(mWidth, mHeight);
            }
        } else {
            mCachedWaveformBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
            canvasCache = new Canvas(mCachedWaveformBitmap);
            if (mMode == Mode.PLAYING) {
                int playedWidth = (int) (mWidth * ((float) mCurrentTime / (float) mAudioLength));
                // At least 1 px wide, because Bitmap.createBitmap rejects a zero width at the
                // start of playback; example: 600 px content with 250 of 1000 ms played gives 150
                // px.
                mPlayedWaveformBitmap = Bitmap.createBitmap(playedWidth <= 0 ? 1 : playedWidth, mHeight, Bitmap.Config.ARGB_4444);
                canvasPlayed = new Canvas(mPlayedWaveformBitmap);
            }
        }
        if (mMode == Mode.PLAYING) {
            // PLAYING only redraws the path from an earlier ENTIRE build; without one the pass
            // stops here.
            if (mWaveform == null) {
                return;
            }
            canvasCache.drawPath(mWaveform, mUnPlayPaint);

            // The right edge is the played width, so only the elapsed part of the gradient curve
            // is drawn.
            mPlayDrawRect = new Rect(getPaddingStart(), getPaddingTop(), (int) (mWidth * ((float) mCurrentTime / (float) mAudioLength)), mHeight);
            mStrokePaint.setShader(mLinearGradient);
            if (canvasPlayed != null) {
                canvasPlayed.clipRect(mPlayDrawRect);
                canvasPlayed.drawPath(mWaveform, mStrokePaint);
            }
        } else {
            // 画音频波形
            if (mWaveform != null) {
                mWaveform.reset();
            }
            mWaveform = buildEntireWaveformPath(mWidth, mHeight, mSamples);
            if (mWaveform == null) {
                return;
            }
            mStrokePaint.setShader(mLinearGradient);
            canvasCache.drawPath(mWaveform, mStrokePaint);
        }

        // Recordings are ended before onDraw replays them; invalidate then schedules that redraw.
        if (mCachedWaveform != null) {
            mCachedWaveform.endRecording();
        }
        if (mPlayedWaveform != null) {
            mPlayedWaveform.endRecording();
        }
        invalidate();
    }

    Path buildEntireWaveformPath(final int width, final int height,
                                 final short[] buf) {
        if (buf == null) {
            return null;
        }
        // Draw the waveform
        Path waveform = new Path();
        // One amplitude per bucket, mPointCount of them, each becoming one curve point.
        short[] averages = getAverages(buf);

        // waveform中正常线条1份的长度
        int waveformUnitWidth = width / averages.length;
        // waveform长度按averages的大小分份，零头按份数平分
        int waveformTailWidth = width % averages.length;
        // Example: width 600 and 20 points give 30 px per point with no remainder, so points sit
        // at x = 0, 30, up to 570, and the last segment ends at x = 600.
        int firstUnitWidth = waveformUnitWidth + waveformTailWidth / averages.length;

        short max = Short.MIN_VALUE;
        short min = Short.MAX_VALUE;
        for (short s : averages) {
            if (max < s) max = s;
            if (min > s) min = s;
        }

        float maxHeight = height - mStrokeWidth - mShadowRange;
        double yScale = (double) maxHeight / (max - min);
        float halfLineWidth = mStrokeWidth / 2f;
        // The minimum amplitude maps to yMaxOffset and the maximum to halfLineWidth, leaving half
        // a stroke above for the round caps and half a stroke plus mShadowRange below for the
        // shadow.
        double yMaxOffset = halfLineWidth + height - mStrokeWidth - mShadowRange;

        waveform.moveTo(0, (float) (yMaxOffset - (averages[0] - min) * yScale));
        for (int i = 0; i < averages.length - 1; i++) {
            int aX = waveformUnitWidth * i;
            if (i == 0) {
                aX = firstUnitWidth * i;
            }
            float cX = (aX + firstUnitWidth * (i + 1)) / 2f;
            float pointY = (float) (yMaxOffset - (averages[i] - min) * yScale);
            float nextPoinY = (float) (yMaxOffset - (averages[i + 1] - min) * yScale);
            float cY = (pointY + nextPoinY) / 2f;
            // Each segment uses the point as control and ends at the midpoint toward the next
            // point, so consecutive quadratics join smoothly.
            waveform.quadTo(aX, pointY, cX, cY);
        }
        // 不足2个点就不画最后一段
        if (buf.length > 1) {
            float lastY = (float) (yMaxOffset - (averages[averages.length - 1] - min) * yScale);
            float bufLastY = (float) (yMaxOffset - (buf[buf.length - 1] - min) * yScale);
            // The last segment ends at the right edge, halfway between the last bucket's height
            // and the final raw sample scaled the same way.
            waveform.quadTo(firstUnitWidth * (averages.length - 1), lastY, width, (bufLastY + lastY) / 2f);
        }

        return waveform;
    }

    private int calculateAudioLength(int pcmLength, int sampleRate, int channels) {
        // Integer arithmetic truncates: 88200 samples, 2 channels, 44100 Hz give 1000 ms; 1000
        // mono samples at 44100 Hz give 22 ms, not 22.7.
        return (int) (pcmLength / channels * 1000 / sampleRate);
    }

    /**
     * 获取每段采样的振幅（最大值与最小值之差的一半）
     */
    private short[] getAverages(short[] buf) {
        short[] averages = new short[mPointCount];
        // An empty buffer leaves every entry 0.
        if (buf.length > 0) {
            // Samples past mPointCount * size are left out: 1005 samples and 20 points give
            // buckets of 50 covering only the first 1000.
            int size = buf.length / mPointCount;
            for (int i = 0; i < mPointCount; i++) {
                short[] values = Arrays.copyOfRange(buf, i * size, Math.min((i + 1) * size, buf.length));
                short min = Short.MAX_VALUE;
                short max = Short.MIN_VALUE;
                for (short value : values) {
                    min = (short) Math.min(min, value);
                    max = (short) Math.max(max, value);
                }
                // max - min is computed in int and is at most 65535, so half of it fits in a
                // short.
                averages[i] = (short) ((max - min) / 2);
            }
        }
        return averages;
    }

    public void startPlay() {
        // Cancelling first keeps a previous timer from running beside the new one; mCurrentTime
        // restarts at 0 so the overlay begins empty.
        stopCountDown();
        mMode = Mode.PLAYING;
        mCurrentTime = 0;
        startCountDown();
    }

    public void stopPlay(boolean reset) {
        // mReset is stored before cancelling so onCancel reads the new value.
        mReset = reset;
        stopCountDown();
    }

    /**
     * 开始倒计时，倒计时用来刷新进度
     */
    private void startCountDown() {
        mCustomCountDownTimer = new CustomCountDownTimer(mAudioLength, PROGRESS_REFRESH_INTERVAL, new CustomCountDownTimer.TimerTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed time is length minus remaining: with 1000 ms of audio and 700 ms left,
                // 300 ms have played.
                mCurrentTime = mAudioLength - millisUntilFinished;
                drawWaveform();
                Logger2.log("onTick: " + mCurrentTime);
            }

            @Override
            public void onFinish() {
                Logger2.log("onFinish");
                mCurrentTime = mAudioLength;
                // Switching to ENTIRE before redrawing rebuilds the full gradient curve as the
                // finished state.
                mMode = Mode.ENTIRE;
                drawWaveform();
            }

            @Override
            public void onCancel() {
                Logger2.log("onCancel");
                // Without reset the full gradient curve is not rebuilt; only the played overlay is
                // dropped.
                mMode = Mode.ENTIRE;
                if (mReset) {
                    drawWaveform();
                }
                clearPlayedResource();
            }
        });
        mCustomCountDownTimer.start();
    }

    private void stopCountDown() {
        if (mCustomCountDownTimer != null) {
            mCustomCountDownTimer.cancel();
            mCustomCountDownTimer = null;
        }
    }
}
