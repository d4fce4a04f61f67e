/*
 * Groups one replier's replies to a post with list-view state for showing them expanded or shrunk.
 */
package com.weltezo.android.polo;

import java.util.List;

public class UserResponse {
    public static final int INVALID_ID = -1;
    public int publishId;
    public String publishTitle;
    public User replierUserInfo;
    public long latestReplyTime;
    public int userReplyCount;

    public int replyExpandState = 0;//默认不展开样式
    public List<ReplyItem> shrinkReplyItems; // 展开缩起的item
    public boolean hasRepliedBack; // 是否已回复

    public int position;

    /**
     * Returns the first reply's id, or INVALID_ID (-1) when userReplyList is null or empty,
     * because the resulting exception is caught.
     */
    public int getFirstReplyId() {
        try {
            return userReplyList.get(0).replyId;
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return INVALID_ID;
    }

    public List<ReplyItem> userReplyList;

}
