/*
 * Shows a report-reason dialog with four options and the tag "REPORT"; the caller's listener
 * receives the item clicks, so it decides what a chosen reason does.
 */
package com.weltezo.android.report;

import android.content.Context;

import com.weltezo.android.popup.SimpleOptionListDialog;

public class ReportDialogHelper {

    public static void showReportDialog(Context context, SimpleOptionListDialog.ItemClickListener itemClickListener) {
        String[] dialogOptions = new String[]{"黄色言论", "内容重复", "涉嫌犯罪", "其他"};
        new SimpleOptionListDialog(context)
                .setItemClickListener(itemClickListener)
                .showOptionDialog(dialogOptions, "举报的原因?", "REPORT");
    }

}
