/*
 * Holds the logged-in user and session id in memory, mirrors them to preferences, and restores
 * both when the singleton is first created. setUser, logout and stopMessenger change memory on the
 * calling thread. They hand persistence and messenger login or logout to the main process through
 * IPCUtil.runInMainProcess, while updateUser writes preferences directly. A user id of zero is
 * never treated as the current user.
 */
package com.weltezo.android.manager;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.uc.android.library.easyipc.util.IPCUtil;

import com.google.gson.Gson;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.PrefsStore;

public class UserManager {

    private static UserManager instance;
    private User user;
    private String sessionId;

    private UserManager() {
        // With these defaults, a fresh install starts with an empty session id and a User parsed
        // from an empty JSON object, not a null user.
        sessionId = PrefsStore.getStringWithDefault(AppContext.getContext(), "key_session_id", "");
        String userString = PrefsStore.getStringWithDefault(AppContext.getContext(), "KEY_USER", "{}");
        user = new Gson().fromJson(userString, User.class);
        Logger2.info("user = %s", user);
    }

    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }


    /**
     * Memory is updated at once. The messenger login and the prefs write run next, in the main
     * process only, through IPCUtil.runInMainProcess, so reads right after this already see the
     * new user.
     */
    public void setUser(@NonNull User user) {
        if (user == null) {
            return;
        }

        this.user = user;
        // The in-memory session id always follows the new user, even when user.session is empty,
        // although saveUser stores only a non-empty one.
        sessionId = user.session;
        IPCUtil.runInMainProcess(AppContext.getContext(), () -> saveUser(user));
    }

    private static void saveUser(@NonNull User user) {
        Messenger.getInstance().login(user);
        Gson gson = new Gson();
        String userString = gson.toJson(user, User.class);
        PrefsStore.putString(AppContext.getContext(), "KEY_USER", userString);
        // An empty session leaves any earlier key_session_id in place, so after a restart the
        // constructor reads that older id back.
        if (!TextUtils.isEmpty(user.session)) {
            PrefsStore.putString(AppContext.getContext(), "key_session_id", user.session);
        }
    }

    /**
     * Returns 0 when no user is held, for example after logout.
     */
    public long getUserId() {
        return user == null ? 0 : user.userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public User getUser() {
        return user;
    }

    public boolean isCurrentUserId(long userId) {
        long currentUserId = getUserId();
        // Zero never matches, so after logout every check is false, including a check for id 0.
        return userId != 0 && userId == currentUserId;
    }

    public boolean isCurrentUser(User user) {
        return user == null ? false : isCurrentUserId(user.userId);
    }

    public void updateUser(User user) {
        // Updates are accepted only for the same user id; null and other users are ignored.
        if (user == null || !isCurrentUser(user)) {
            return;
        }

        // The caller's object is modified. Its session is replaced with the held session id before
        // serialization, so the stored JSON keeps the current session.
        user.session = this.sessionId;
        Gson gson = new Gson();
        String userString = gson.toJson(user, User.class);
        PrefsStore.putString(AppContext.getContext(), "KEY_USER", userString);
        this.user = user;
    }

    /**
     * Memory is cleared first, so getters report logged out right away; prefs removal and
     * messenger logout follow through IPCUtil.runInMainProcess.
     */
    public void logout() {
        user = null;
        sessionId = "";
        IPCUtil.runInMainProcess(AppContext.getContext(), () -> clearUserCache());
        // Messenger logout is queued as a second, separate main-process task after the cache
        // clearing.
        stopMessenger();
    }

    private static void clearUserCache() {
        PrefsStore.removeKey(AppContext.getContext(), "KEY_USER");
        PrefsStore.removeKey(AppContext.getContext(), "key_session_id");
    }

    public void stopMessenger() {
        IPCUtil.runInMainProcess(AppContext.getContext(), () -> stopMessengerService());
    }

    private static void stopMessengerService() {
        Messenger.getInstance().logout();
    }
}
