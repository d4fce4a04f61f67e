/*
 * Builds and shows an AlertDialog that lists string options under a custom title and subtitle,
 * then reports which option was tapped. The listener is set fluently before showOptionDialog is
 * called. A tap dismisses the dialog that was stored by the latest show, then passes the position
 * and its string to the listener.
 */
package com.weltezo.android.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltezo.android.R;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;

public class SimpleOptionListDialog {

	private Context context;
	private ItemClickListener itemClickListener;
	/**
	 * Holds the dialog from the most recent showOptionDialog call, and onItemClick dismisses
	 * whichever dialog this refers to.
	 */
	private AlertDialog dialog;

	public SimpleOptionListDialog(Context context) {
		this.context = context;
	}

	public SimpleOptionListDialog setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
		return this;
	}

	public AlertDialog showOptionDialog(String[] items, String title, String subtitle) {
		LayoutInflater inflater = LayoutInflater.from(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		View mContentView = inflater.inflate(R.layout.list_dialog, null);
		builder.setView(mContentView);

		View titleView = inflater.inflate(R.layout.list_dialog_title, null);
		builder.setCustomTitle(titleView);

		TextView title_tv = titleView.findViewById(R.id.tv_list_dialog_title);
		title_tv.setText(title);

		TextView title_bg = titleView.findViewById(R.id.tv_title_bg);
		title_bg.setText(subtitle);

		ListView lv = (ListView) mContentView.findViewById(R.id.lv_content);
		lv.setDivider(new ColorDrawable(context.getResources().getColor(R.color.divider_color)));
		lv.setDividerHeight(ScreenUtils.dpToPx(1.0F));
		lv.setAdapter(new ArrayAdapter(context, R.layout.list_dialog_item, items));
		// The lambda captures this call's items array, so the string sent to the listener comes
		// from the same array the adapter displays.
		lv.setOnItemClickListener((parent, view, position, id) -> onItemClick(items, parent, view, position, id));

		// builder.show() creates and displays the dialog. The window then gets a width equal to
		// the screen width minus the horizontal margin on each side, keeps its current height, and
		// gets a white background with 20dp rounded corners.
		dialog = builder.show();
		int margin = context.getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
		int width = ScreenUtils.getScreenWidth() - margin * 2;
		dialog.getWindow().setLayout(width, dialog.getWindow().getAttributes().height);
		dialog.getWindow().getDecorView().setBackground(
				DrawableUtils.createSolidDrawable(Color.WHITE, ScreenUtils.dpToPx(20.0F)));

		return dialog;
	}

	private void onItemClick(String[] items, AdapterView parent, View view, int position, long id) {
		if (dialog != null) {
			dialog.dismiss();
		}

		if (itemClickListener != null) {
			// position indexes items directly, which matches the row because the adapter was built
			// from this same array.
			itemClickListener.onClickItem(position, items[position]);
		}
	}

	public interface ItemClickListener {
		void onClickItem(int index, String item);
	}

}
