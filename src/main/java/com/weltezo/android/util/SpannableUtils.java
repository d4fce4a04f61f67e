/*
 * Builds a SpannableString from text segments, each carrying its own character styles. A builder
 * keeps the segments in order along with a pointer to the latest one, so setStyle and
 * setFontFamily apply to the segment added most recently. build then joins the texts and applies
 * each segment's spans over its own character range.
 */
package com.weltezo.android.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import java.util.ArrayList;
import java.util.List;

public class SpannableUtils {

    public static class SpanBuilder {
        private List<SpanSegment> segments;
        /**
         * Latest segment added; the constructor always sets it, so style calls made before any
         * explicit addSegment apply to the initial segment.
         */
        private SpanSegment current;

        private SpanBuilder(String initialSegment) {
            segments = new ArrayList<>();
            addSegment(initialSegment);
        }

        public SpanBuilder addSegment(String segment) {
            current = new SpanSegment(segment);
            segments.add(current);
            return this;
        }

        public SpannableString build() {
            StringBuilder sb = new StringBuilder();
            for (SpanSegment segment : segments) {
                sb.append(segment.text);
            }

            SpannableString spanString = new SpannableString(sb);
            int s = 0;
            int e = 0;
            // Offsets run cumulatively: for segments "12" and "km", the first gets 0 to 2 and the
            // second 2 to 4.
            for (SpanSegment segment : segments) {
                e += segment.text.length();
                segment.applySpans(spanString, s, e);
                s = e;
            }
            return spanString;
        }

        public SpanBuilder setStyle(int style) {
            if (current == null) {
                return this;
            }
            // A fresh span per call keeps segments from sharing one span object, which setSpan
            // would move rather than duplicate.
            current.addStyle(new StyleSpan(style));
            return this;
        }

        public SpanBuilder setFontFamily(String family) {
            if (current == null) {
                return this;
            }
            current.addStyle(new TypefaceSpan(family));
            return this;
        }
    }

    private static class SpanSegment {
        String text;
        List<CharacterStyle> styles;

        SpanSegment(String text) {
            this.text = text;
            styles = new ArrayList<>();
        }

        void addStyle(CharacterStyle style) {
            styles.add(style);
        }

        void applySpans(SpannableString s, int start, int end) {
            for (CharacterStyle style : styles) {
                // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the segment from
                // inheriting its style.
                s.setSpan(style, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public static SpanBuilder createBuilder(String s) {
        return new SpanBuilder(s);
    }

    /**
     * The number is the initial segment and gets the futura_lt_heavy typeface span; segments added
     * after it stay unstyled unless styled themselves.
     */
    public static SpanBuilder createNumberBuilder(int n) {
        SpanBuilder builder = new SpanBuilder(String.valueOf(n));
        builder.setFontFamily("futura_lt_heavy");
        return builder;
    }
}
