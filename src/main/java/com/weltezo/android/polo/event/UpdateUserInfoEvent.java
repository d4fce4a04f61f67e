/*
 * Empty event class with no fields or methods, so it carries no data.
 */
package com.weltezo.android.polo.event;

public class UpdateUserInfoEvent {
}
