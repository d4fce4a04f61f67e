/*
 * Adds FrameLayout gravity setters to the fluent LayoutBuilder chain for the pending view. Each
 * setter gets params from getParams, which reuses the view's FrameLayout.LayoutParams or installs
 * new wrap_content ones, and then edits gravity in place. center overwrites gravity, while the
 * align and centerHorizontal setters OR bits onto it, so they combine: alignRight then alignBottom
 * yields RIGHT|BOTTOM.
 */
package com.weltezo.android.widget.layout;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FrameLayoutBuilder extends LayoutBuilder<FrameLayoutBuilder, FrameLayout>{

	FrameLayoutBuilder(FrameLayout layout) {
		super(layout);
	}

	public FrameLayoutBuilder center() {
		ViewGroup.MarginLayoutParams layoutParams = getParams();
		// The instanceof check also fails on the null that getParams returns when no view is
		// pending, so the gravity setters do nothing then.
		if(layoutParams instanceof FrameLayout.LayoutParams) {
			((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
		}
		return this;
	}
	
	public FrameLayoutBuilder centerHorizontal() {
		ViewGroup.MarginLayoutParams layoutParams = getParams();
		if(layoutParams instanceof FrameLayout.LayoutParams) {
			// Bits already set are kept, so calling alignLeft after alignRight leaves both LEFT
			// and RIGHT set.
			normalizeGravity((FrameLayout.LayoutParams)layoutParams).gravity |= Gravity.CENTER_HORIZONTAL;
		}
		return this;
	}
	
	public FrameLayoutBuilder alignLeft() {
		ViewGroup.MarginLayoutParams layoutParams = getParams();
		if(layoutParams instanceof FrameLayout.LayoutParams) {
			normalizeGravity((FrameLayout.LayoutParams)layoutParams).gravity |= Gravity.LEFT;
		}
		return this;
	}
	
	public FrameLayoutBuilder alignRight() {
		ViewGroup.MarginLayoutParams layoutParams = getParams();
		if(layoutParams instanceof FrameLayout.LayoutParams) {
			normalizeGravity((FrameLayout.LayoutParams)layoutParams).gravity |= Gravity.RIGHT;
		}
		return this;
	}
	
	public FrameLayoutBuilder alignBottom() {
		ViewGroup.MarginLayoutParams layoutParams = getParams();
		if(layoutParams instanceof FrameLayout.LayoutParams) {
			normalizeGravity((FrameLayout.LayoutParams)layoutParams).gravity |= Gravity.BOTTOM;
		}
		return this;
	}
	
	// The default gravity (-1) would swallow the bits being OR-ed in.
	private FrameLayout.LayoutParams normalizeGravity(FrameLayout.LayoutParams params) {
		if(params.gravity == -1) {
			params.gravity = 0;
		}
		return params;
	}
	
	@Override
	protected ViewGroup.MarginLayoutParams getParams() {
		if(view == null) {
			return null;
		}
		FrameLayout.LayoutParams layoutParams = null;
		if(view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
			layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
		}
		if(layoutParams == null) {
			// Replacing non-frame params drops their width, height and margins, so later calls
			// start again from wrap_content.
			layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(layoutParams);
		}
		return layoutParams;
	}
	

}
