/*
 * EventBus message carrying a tab tag; `MainActivity` switches to the tab named by `target`.
 */
package com.weltezo.android;

public class SwitchTabEvent {
    public String target;
}
