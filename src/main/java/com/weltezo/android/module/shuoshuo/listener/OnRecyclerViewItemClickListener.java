/*
 * Callback that receives the clicked item's view and its position in the list.
 */
package com.weltezo.android.module.shuoshuo.listener;

import android.view.View;

public interface OnRecyclerViewItemClickListener {

    void onItemClick(View view, int position);
}
