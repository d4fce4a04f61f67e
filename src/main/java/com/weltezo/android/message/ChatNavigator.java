package com.weltezo.android.message;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.uc.android.library.easyipc.util.IPCUtil;

import com.weltezo.android.MainActivity;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.view.ChatActivity;

import java.util.List;

/**
 * Static helpers around opening a chat: whether the app is in front, the text of a voice row and
 * the back stack a chat push opens.
 */
public class ChatNavigator {

    /**
     * Seconds of voice per padding character in getVoiceContentText.
     */
    private static final int SECONDS_PER_PADDING = 3;
    private static final int MIN_PADDING = 4;
    private static final int MAX_PADDING = 24;

    private ChatNavigator() {
    }

    /**
     * True while the app's UI is in front. In the main process this is the activity count kept by
     * the easylib ActivityManager; from any other process (the push channel) it is the importance
     * of the main process, whose name is the package name.
     */
    public static boolean isAppInForeground(Context context) {
        if (context == null) {
            return false;
        }
        String packageName = context.getPackageName();
        String processName = IPCUtil.getProcessName(context);
        if (processName == null || processName.equals(packageName)) {
            return com.melbelio.easylib.manager.ActivityManager.getInstance().isForeground();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (packageName.equals(info.processName)) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Text of a voice message row: the recognised text when there is one, otherwise blank padding
     * that grows with the duration (4 characters, one more per 3 s, at most 24), so a longer voice
     * message gets a wider bubble.
     */
    public static String getVoiceContentText(int durationSec, String recognitionText) {
        if (!TextUtils.isEmpty(recognitionText)) {
            return recognitionText;
        }
        int length = MIN_PADDING + Math.max(0, durationSec) / SECONDS_PER_PADDING;
        length = Math.min(length, MAX_PADDING);
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Back stack for a chat push: MainActivity opened on the responses tab as from a chat
     * notification (so its chat page is selected and the click is counted under msgId), with the
     * chat of the session on top.
     */
    public static TaskStackBuilder buildChatStack(Activity activity, ChatSessionMinimal session, String msgId) {
        Intent mainIntent = new Intent(activity, MainActivity.class);
        mainIntent.putExtra("extra_from_chat_notif", true);
        mainIntent.putExtra("extra_from_chat_notif_msgid", msgId);

        Intent chatIntent = new Intent(activity, ChatActivity.class);
        chatIntent.putExtra("extra_session", session);

        return TaskStackBuilder.create(activity)
                .addNextIntent(mainIntent)
                .addNextIntent(chatIntent);
    }
}
