package com.weltezo.android.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A water surface: a filled sine wave whose level, height and phase are set as ratios of the area
 * inside the padding. startMotion makes the wave flow by animating the shift ratio; a second wave
 * a quarter wavelength behind is drawn too unless setShowSingle(true).
 */
public class WaveView extends View {

    /**
     * The outline the water is clipped to: a circle inscribed in the padded area, or the whole
     * padded area.
     */
    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    private static final float DEFAULT_AMPLITUDE_RATIO = 0.05f;
    private static final float DEFAULT_WATER_LEVEL_RATIO = 0.5f;
    private static final int DEFAULT_FRONT_COLOR = 0x60FFFFFF;
    private static final int DEFAULT_BEHIND_COLOR = 0x30FFFFFF;
    /** One full wavelength passes in this time while in motion. */
    private static final long SHIFT_DURATION_MS = 1000;
    /** How long an animated level change takes. */
    private static final long LEVEL_DURATION_MS = 100;
    /** Horizontal distance between computed points of the wave outline, in pixels. */
    private static final int STEP_PX = 4;

    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path clipPath = new Path();

    private int frontStartColor = DEFAULT_FRONT_COLOR;
    private int frontEndColor = DEFAULT_FRONT_COLOR;
    private int behindStartColor = DEFAULT_BEHIND_COLOR;
    private int behindEndColor = DEFAULT_BEHIND_COLOR;

    private ShapeType shapeType = ShapeType.CIRCLE;
    private float amplitudeRatio = DEFAULT_AMPLITUDE_RATIO;
    private float waterLevelRatio = DEFAULT_WATER_LEVEL_RATIO;
    private float waveShiftRatio;
    private boolean showWave = true;
    private boolean showSingle;

    private boolean shadersDirty = true;
    private int shaderTop;
    private int shaderBottom;

    private ValueAnimator shiftAnimator;
    private ValueAnimator levelAnimator;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frontPaint.setStyle(Paint.Style.FILL);
        behindPaint.setStyle(Paint.Style.FILL);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    /**
     * True draws only the front wave.
     */
    public void setShowSingle(boolean showSingle) {
        this.showSingle = showSingle;
        invalidate();
    }

    /**
     * False draws nothing; the animation state is kept.
     */
    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    /**
     * Wave height above and below the level, as a share of the padded height.
     */
    public void setAmplitudeRatio(float amplitudeRatio) {
        this.amplitudeRatio = amplitudeRatio;
        invalidate();
    }

    /**
     * Water level from the bottom, as a share of the padded height: 0 empty, 1 full.
     */
    public void setWaterLevelRatio(float waterLevelRatio) {
        setWaterLevelRatio(waterLevelRatio, false);
    }

    /**
     * With animate, the level moves to the new value over a short time instead of jumping; a newer
     * call replaces a running move.
     */
    public void setWaterLevelRatio(float waterLevelRatio, boolean animate) {
        float target = Math.max(0f, Math.min(1f, waterLevelRatio));
        if (levelAnimator != null) {
            levelAnimator.cancel();
            levelAnimator = null;
        }
        if (!animate) {
            this.waterLevelRatio = target;
            invalidate();
            return;
        }
        levelAnimator = ValueAnimator.ofFloat(this.waterLevelRatio, target);
        levelAnimator.setDuration(LEVEL_DURATION_MS);
        levelAnimator.addUpdateListener(animation -> {
            WaveView.this.waterLevelRatio = (float) animation.getAnimatedValue();
            invalidate();
        });
        levelAnimator.start();
    }

    /**
     * Horizontal phase of the wave as a share of one wavelength (0 to 1).
     */
    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public void setFrontWaveColor(int startColor, int endColor) {
        this.frontStartColor = startColor;
        this.frontEndColor = endColor;
        shadersDirty = true;
        invalidate();
    }

    public void setBehindWaveColor(int startColor, int endColor) {
        this.behindStartColor = startColor;
        this.behindEndColor = endColor;
        shadersDirty = true;
        invalidate();
    }

    /**
     * Starts the wave flowing; a running motion is left as it is.
     */
    public void startMotion() {
        if (shiftAnimator != null && shiftAnimator.isRunning()) {
            return;
        }
        shiftAnimator = ValueAnimator.ofFloat(0f, 1f);
        shiftAnimator.setDuration(SHIFT_DURATION_MS);
        shiftAnimator.setRepeatCount(ValueAnimator.INFINITE);
        shiftAnimator.setInterpolator(new LinearInterpolator());
        shiftAnimator.addUpdateListener(animation -> {
            WaveView.this.waveShiftRatio = (float) animation.getAnimatedValue();
            invalidate();
        });
        shiftAnimator.start();
    }

    /**
     * Stops the flow and any level move; the wave stays where it is.
     */
    public void cancelMotion() {
        if (shiftAnimator != null) {
            shiftAnimator.cancel();
            shiftAnimator = null;
        }
        if (levelAnimator != null) {
            levelAnimator.cancel();
            levelAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelMotion();
        super.onDetachedFromWindow();
    }

    /**
     * The colours run top to bottom over the padded area; rebuilt when the colours or that area
     * change.
     */
    private void updateShaders(int top, int bottom) {
        if (!shadersDirty && top == shaderTop && bottom == shaderBottom) {
            return;
        }
        frontPaint.setShader(new LinearGradient(0, top, 0, bottom,
                frontStartColor, frontEndColor, Shader.TileMode.CLAMP));
        behindPaint.setShader(new LinearGradient(0, top, 0, bottom,
                behindStartColor, behindEndColor, Shader.TileMode.CLAMP));
        shaderTop = top;
        shaderBottom = bottom;
        shadersDirty = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        if (!showWave || right <= left || bottom <= top) {
            return;
        }

        updateShaders(top, bottom);
        canvas.save();
        clipPath.reset();
        if (shapeType == ShapeType.CIRCLE) {
            float radius = Math.min(right - left, bottom - top) / 2f;
            clipPath.addCircle((left + right) / 2f, (top + bottom) / 2f, radius, Path.Direction.CW);
        } else {
            clipPath.addRect(left, top, right, bottom, Path.Direction.CW);
        }
        canvas.clipPath(clipPath);

        if (!showSingle) {
            // The back wave trails the front one by a quarter wavelength.
            buildWavePath(left, top, right, bottom, waveShiftRatio + 0.25f);
            canvas.drawPath(wavePath, behindPaint);
        }
        buildWavePath(left, top, right, bottom, waveShiftRatio);
        canvas.drawPath(wavePath, frontPaint);
        canvas.restore();
    }

    /**
     * One wavelength spans the padded width: y = level - amplitude * sin(2π (x / width + shift)),
     * filled down to the bottom.
     */
    private void buildWavePath(int left, int top, int right, int bottom, float shiftRatio) {
        float width = right - left;
        float height = bottom - top;
        float level = bottom - waterLevelRatio * height;
        float amplitude = amplitudeRatio * height;
        double omega = 2 * Math.PI / width;

        wavePath.reset();
        wavePath.moveTo(left, bottom);
        for (float x = 0; x <= width; x += STEP_PX) {
            float y = level - amplitude * (float) Math.sin(omega * x + 2 * Math.PI * shiftRatio);
            wavePath.lineTo(left + x, y);
        }
        float endY = level - amplitude * (float) Math.sin(omega * width + 2 * Math.PI * shiftRatio);
        wavePath.lineTo(right, endY);
        wavePath.lineTo(right, bottom);
        wavePath.close();
    }
}
