/*
 * Plain data holder for a comment's id, content type, text and author, with a toString that prints
 * every field.
 */
package com.weltezo.android.polo;

/**
 * 评论
 */
public class Comment {
    public int commentId;
    public int contentType;
    public String text;
    public User userInfo;

    @Override
    public String toString() {
        return "Comment{" +
                "commentId=" + commentId +
                ", contentType=" + contentType +
                ", text='" + text + '\'' +
                ", userInfo=" + userInfo +
                '}';
    }
}
