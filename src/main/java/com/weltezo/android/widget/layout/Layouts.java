/*
 * Hands out one shared FrameLayoutBuilder aimed at the given layout. While a view is still
 * pending, setLayout keeps the old target.
 */
package com.weltezo.android.widget.layout;

import android.widget.FrameLayout;

public class Layouts {

	private final static FrameLayoutBuilder frameBuilder = new FrameLayoutBuilder(null);
	private final static LinearLayoutBuilder linearBuilder = new LinearLayoutBuilder(null);
	private final static RelativeLayoutBuilder relativeBuilder = new RelativeLayoutBuilder(null);
	
	public static FrameLayoutBuilder frame(FrameLayout layout) {
		return frameBuilder.setLayout(layout);
	}

}
