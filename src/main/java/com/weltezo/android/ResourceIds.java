package com.weltezo.android;

/**
 * Aliases for R constants that custom views read by fixed index, so those views reference this
 * class rather than R directly.
 */
public final class ResourceIds {

    /**
     * Attribute arrays for obtainStyledAttributes. Each array is the generated styleable, so it is
     * sorted by attribute id as obtainStyledAttributes requires; the views read these indices, so
     * the attribute order of each declare-styleable must keep the meanings listed here.
     */
    public static final class Styleable {
        /**
         * RotateBackground: 0 first circle radius, 1 second circle radius (both dimensions).
         */
        public static final int[] RotateBackground = R.styleable.RotateBackground;
        /**
         * ResizeSrcImageView: 0 show the bottom bar (boolean, read by BottomBgTextView),
         * 1 source height, 2 source width (dimensions, read by ResizeSrcImageView).
         */
        public static final int[] ResizeSrcImageView = R.styleable.ResizeSrcImageView;
        /**
         * WaveformView: 1 colour, 2 fill colour, 3 stroke width (float); 0 (background colour) is
         * not read.
         */
        public static final int[] WaveformView = R.styleable.WaveformView;
        /**
         * RoundLayout: 0 max audio duration in seconds (int), 1 min audio duration in seconds (int),
         * 2 min bar width (dimension), all read by CoolAudioLayout; 3 corner radius (dimension),
         * read by RoundFrameLayout.
         */
        public static final int[] RoundLayout = R.styleable.RoundLayout;
    }
}
