/*
 * Base of a fluent, reusable builder that adds one view at a time to a ViewGroup. setView first
 * attaches the previous pending view and then makes the new one pending. Size and margin calls
 * write into that view's params, taken from the subclass's getParams. build attaches the last
 * pending view, clears the layout reference and returns the layout. Size and margin calls need a
 * pending view, because getParams returns null without one.
 */
package com.weltezo.android.widget.layout;

import android.view.View;
import android.view.ViewGroup;

abstract class LayoutBuilder<Sub, Layout extends ViewGroup> {

	/**
	 * Insert position for the next attach, where -1 means append.
	 */
	protected int index = -1;
	
	protected Layout layout;
	
	protected View view;
	
	public LayoutBuilder(Layout layout) {
		this.layout = layout;
	}
	
	@SuppressWarnings("unchecked")
	public Sub setLayout(Layout layout) {
		// While a view is pending, the new layout is ignored, so that view still goes to the old
		// layout.
		if(view != null) return (Sub)this;
		this.layout = layout;
		return (Sub)this;
	}
	
	@SuppressWarnings("unchecked")
	public Sub setView(View view) {
		// Attaching before the reassignment flushes the previous view. On the first call view is
		// null, so nothing happens.
		attachView();
		this.view = view;
		return (Sub)this;
	}
	
	@SuppressWarnings("unchecked")
	public Sub width(int width) {
		getParams().width = width;
		return (Sub)this;
	}
	
	public Sub wrapWidth() {
		return width(ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@SuppressWarnings("unchecked")
	public Sub height(int height) {
		getParams().height = height;
		return (Sub)this;
	}
	
	public Sub wrapHeight() {
		return height(ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	public Sub matchHeight() {
		return height(ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	public Sub size(int size) {
		width(size);
		return height(size);
	}
	
	public Sub wrapContent() {
		wrapWidth();
		return wrapHeight();
	}
	
	@SuppressWarnings("unchecked")
	public Sub leftMargin(int leftMargin) {
		getParams().leftMargin = leftMargin;
		return (Sub)this;
	}
	
	@SuppressWarnings("unchecked")
	public Sub topMargin(int topMargin) {
		getParams().topMargin = topMargin;
		return (Sub)this;
	}
	
	@SuppressWarnings("unchecked")
	public Sub rightMargin(int rightMargin) {
		getParams().rightMargin = rightMargin;
		return (Sub)this;
	}
	
	@SuppressWarnings("unchecked")
	public Sub bottomMargin(int bottomMargin) {
		getParams().bottomMargin = bottomMargin;
		return (Sub)this;
	}
	
	protected abstract ViewGroup.MarginLayoutParams getParams();
	
	@SuppressWarnings("unchecked")
	protected void attachView() {
		// A view that already has a parent is not added again, but it still stops being pending.
		if(view == null) return;
		else if(view.getParent() == null) {
			// index is copied and reset before addView, so a position applies to one view only.
			if(index != -1) {
				int index = this.index;
				this.index = -1;
				layout.addView(view, index);
			}else {
				layout.addView(view);
			}
		}
		this.view = null;
	}
	
	@SuppressWarnings("unchecked")
	public Layout build() {
		attachView();
		Layout layout = this.layout;
		// Clearing layout means setLayout must be called again before the builder is reused.
		this.layout = null;
		return (Layout)layout;
	}
	
	
}
