/*
 * Static helpers that turn feed data into display text. They build a coarse relative-time label in
 * Chinese units, an author line of nickname plus that label, and a body with a bold, truncated
 * title prepended, and they test type codes. Shared corner-radius values are computed once, when
 * the class loads, from 6dp.
 */
package com.weltezo.android.discover;

import android.graphics.Typeface;

import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.SpannableUtils;

import java.util.concurrent.TimeUnit;

public class DiscoverFormatter {

    /**
     * The value is converted from dp during class initialization, so screen metrics must be
     * available the first time this class is touched.
     */
    public static final int cornerRadius = ScreenUtils.dpToPx(6f);

    public static final float[] cornerRadii = new float[] {
            cornerRadius, cornerRadius,
            cornerRadius, cornerRadius
    };

    public static String formatRelativeTime(long timestamp) {
        long now = System.currentTimeMillis();
        // A future timestamp more than one minute ahead yields the placeholder. Anything within a
        // minute ahead counts as just now.
        if (timestamp > now) {
            if (timestamp - now > TimeUnit.MINUTES.toMillis(1)) {
                return "###";
            }
            return "刚刚";
        }
        long diff = now - timestamp;
        // Units are checked from largest to smallest, each with a strict greater-than and integer
        // division. A year is 360 days and a month is 30 days. Example: a 10-day gap is over 7
        // days, so 10/7 = 1 gives "1周前", while exactly 7 days fails that test and gives "7天前".
        if (diff > TimeUnit.DAYS.toMillis(360)) {
            return String.format("%d年前", (int) (diff / TimeUnit.DAYS.toMillis(360)));
        }
        if (diff > TimeUnit.DAYS.toMillis(30)) {
            return String.format("%d个月前", (int) (diff / TimeUnit.DAYS.toMillis(30)));
        }
        if (diff > TimeUnit.DAYS.toMillis(7)) {
            return String.format("%d周前", (int) (diff / TimeUnit.DAYS.toMillis(7)));
        }
        if (diff > TimeUnit.DAYS.toMillis(1)) {
            return String.format("%d天前", (int) (diff / TimeUnit.DAYS.toMillis(1)));
        }
        if (diff > TimeUnit.HOURS.toMillis(1)) {
            return String.format("%d小时前", (int) (diff / TimeUnit.HOURS.toMillis(1)));
        }
        if (diff > TimeUnit.MINUTES.toMillis(1)) {
            return String.format("%d分钟前", (int) (diff / TimeUnit.MINUTES.toMillis(1)));
        }
        // Gaps of one minute or less, including zero, land here.
        return "刚刚";
    }

    public static String formatAuthorLine(User user, long timestamp) {
        StringBuilder sb = new StringBuilder();
        // A null user, or a null or empty nickname, falls back to the placeholder.
        if (user == null || user.getNickName() == null || user.getNickName().isEmpty()) {
            sb.append("###");
        } else {
            sb.append(user.getNickName());
        }
        // A timestamp of zero or less omits both the separator and the time label.
        if (timestamp > 0) {
            sb.append(" · ");
            sb.append(formatRelativeTime(timestamp));
        }
        return sb.toString();
    }

    public static CharSequence buildTitledText(ShuoshuoInfo recEntity) {
        CharSequence text = "";
        if (recEntity == null) {
            return text;
        }
        // title() must be non-null. The emptiness check runs before trimming, so a whitespace-only
        // title still takes the bold branch with an empty bold part.
        if (!recEntity.title().isEmpty()) {
            String strTitle = recEntity.title().trim();
            // A trimmed title longer than 10 characters keeps its first 10. Two spaces then
            // separate it from the body, which is appended without bold.
            if (strTitle.length() > 10) {
                strTitle = strTitle.substring(0, 10);
            }
            strTitle += "  ";
            text = SpannableUtils.createBuilder(strTitle).setStyle(Typeface.BOLD).addSegment(recEntity.text()).build();
        } else {
            text = recEntity.text();
        }
        return text;
    }

    public static boolean isReplyType(int type) {
        return 1 == type;
    }

    public static boolean isTopicType(int type) {
        // Type codes 10, 11 and 12 count as topics, and 1 alone counts as a reply.
        return 10 == type || 11 == type
                || 12 == type;
    }

    /**
     * This method and getReplyCountSuffix ignore their argument and return fixed strings.
     */
    public static String getReplyLabel(ShuoshuoInfo recEntity) {
        return "回复";
    }

    public static String getReplyCountSuffix(ShuoshuoInfo recEntity) {
        return "条回复";
    }
}
