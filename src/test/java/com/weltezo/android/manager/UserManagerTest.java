/*
 * Walks UserManager through one session. setUser must keep the session in memory and in
 * PrefsStore, save the user JSON under KEY_USER, and bind the user id on the default ACCS client.
 * Identity checks go by user id. updateUser takes over a user with the same id, keeping the
 * session, and ignores one with another id; logout must clear every one of these. The main looper
 * is idled after setUser and after logout so work they post there has finished before the checks.
 */
package com.weltezo.android.manager;

import com.taobao.accs.ACCSClient;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    /**
     * Builds a user whose nickname derives from the id, so id 777 gives "n777". Passing a null
     * session models a copy of the user that carries none.
     */
    private static User user(long id, String session) {
        User user = new User();
        user.userId = id;
        user.session = session;
        user.nickName = "n" + id;
        return user;
    }

    /** J2.6: the session kept by setUser, who counts as the current user, an update keeping the session, logout. */
    @Test
    public void keepsAndEndsTheSession() {
        UserManager manager = UserManager.getInstance();
        manager.setUser(user(777, "s777"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("s777", manager.getSessionId());
        assertEquals("s777", PrefsStore.getString2(AppContext.getContext(), "key_session_id"));
        assertTrue(PrefsStore.getString2(AppContext.getContext(), "KEY_USER").contains("\"userId\":777"));
        assertEquals("777", ACCSClient.getAccsClient("default").getBoundUserId());

        // Only the id decides here: a copy with id 777 and no session still counts as the current
        // user.
        assertTrue(manager.isCurrentUser(user(777, null)));
        assertFalse(manager.isCurrentUser(user(778, null)));
        // Zero does not match while user 777 is set.
        assertFalse(manager.isCurrentUserId(0));

        User renamed = user(777, null);
        renamed.nickName = "renamed";
        manager.updateUser(renamed);
        assertEquals("renamed", manager.getUser().nickName);
        // The update carried a null session, yet the stored session is kept.
        assertEquals("s777", manager.getUser().session);
        manager.updateUser(user(778, null));
        // A user with a different id is not taken over by updateUser, so the id stays 777.
        assertEquals(777, manager.getUserId());

        manager.logout();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(manager.getUser());
        assertEquals(0, manager.getUserId());
        // After logout the session reads as an empty string, while the stored keys and the bound
        // id read as null.
        assertEquals("", manager.getSessionId());
        assertNull(PrefsStore.getString2(AppContext.getContext(), "KEY_USER"));
        assertNull(PrefsStore.getString2(AppContext.getContext(), "key_session_id"));
        assertNull(ACCSClient.getAccsClient("default").getBoundUserId());
    }
}
