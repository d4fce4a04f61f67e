/*
 * Supplies LinearLayout.LayoutParams to the LayoutBuilder chain. It reuses the view's params if
 * they are already LinearLayout ones, and otherwise installs new wrap_content params.
 */
package com.weltezo.android.widget.layout;

import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LinearLayoutBuilder extends LayoutBuilder<LinearLayoutBuilder, LinearLayout>{

	LinearLayoutBuilder(LinearLayout layout) {
		super(layout);
	}

	@Override
	protected ViewGroup.MarginLayoutParams getParams() {
		// With no pending view this returns null, so a width or margin call made before setView
		// throws NullPointerException.
		if(view == null) return null;
		LinearLayout.LayoutParams params = null;
		if(view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			params = (LinearLayout.LayoutParams) view.getLayoutParams();
		}
		if(params == null) {
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
		}
		return params;
	}


}
