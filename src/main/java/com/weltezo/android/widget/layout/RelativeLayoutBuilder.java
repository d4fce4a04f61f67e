/*
 * Extends the fluent builder with RelativeLayout rules. rules maps a RelativeLayout verb to an
 * anchor view, or to null for verbs that take no anchor. On attach, the pending view and each
 * anchor get ids, and every stored rule goes into the view's params. Then rules and the id set are
 * cleared.
 */
package com.weltezo.android.widget.layout;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

public class RelativeLayoutBuilder extends LayoutBuilder<RelativeLayoutBuilder, RelativeLayout>{

	
	SparseArray<View> rules = new SparseArray<>();
	
	/**
	 * Ids handed out during one attach. A view whose id is already here gets a new one, so each
	 * anchor resolves to a single view.
	 */
	Set<Integer> ids = new HashSet<>();
	
	@Override
	protected ViewGroup.MarginLayoutParams getParams() {
		return relativeParams();
	}
	
	RelativeLayoutBuilder(RelativeLayout layout) {
		super(layout);
	}
	
	protected RelativeLayout.LayoutParams relativeParams() {
		if(view == null) return null;
		RelativeLayout.LayoutParams layoutParams = null;
		if(view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
		}
		if(layoutParams == null) {
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(layoutParams);
		}
		return layoutParams;
	}
	
	/**
	 * assignId increments this before use, so the first id it issues is 43991.
	 */
	int idSeed = 43990;
	
	// Gives the view a fresh id when it has none or shares one already used in this pass.
	private int assignId(View view) {
		int id = view.getId();
		if(id == View.NO_ID || ids.contains(id)) {
			id = ++idSeed;
			view.setId(id);
		}
		ids.add(id);
		return id;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void attachView() {
		if(view == null) return;
		// super.attachView sets view to null, so the view is saved and restored here to keep
		// working on it for ids and rules.
		View view = this.view;
		super.attachView();
		this.view = view;
		assignId(this.view);
		if(rules.size() == 0) {
			this.view = null;
			ids.clear();
			return;
		}
		// This makes sure RelativeLayout params exist before the cast on the next line.
		relativeParams();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.view.getLayoutParams();
		int k = rules.size();
		for(int i = 0; i < k; i++) {
			int rule = rules.keyAt(i);
			View anchor = rules.valueAt(i);
			if(anchor == null) {
				params.addRule(rule);
			}else {
				// assignId may give the anchor a new id, for example when it shares the pending
				// view's id.
				params.addRule(rule, assignId(anchor));
			}
		}
		rules.clear();
		ids.clear();
		this.view = null;
	}
	
}
