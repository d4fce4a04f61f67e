package com.weltezo.android.message.service;

import android.os.Looper;

import com.taobao.accs.ACCSClient;
import com.taobao.agoo.TaobaoRegister;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.Waits;
import com.weltezo.android.polo.User;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7.4: with no server answering (the app is pointed at a port where none listens), the push registration
 * reports its failures to AccsPushManager: the ACCS app bind is tried again, the Agoo registration fails, and
 * a user who signs in is neither bound over ACCS nor given an Agoo alias; the messenger's bind waits.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @BeforeClass
    public static void noServer() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("weltezo.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
    }

    @Test
    public void failuresReachThePushManager() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Waits.until("the app bind tried again twice", () -> ShadowLog.getLogsForTag("ACCSClient").stream()
                .filter(l -> l.msg.startsWith("[default] bindApp")).count() >= 3);
        Waits.until("the Agoo failure", () -> ShadowLog.getLogsForTag("Weltezo").stream()
                .anyMatch(l -> l.msg.equals("agoo: -1, server not reachable")));

        User user = new User();
        user.userId = 7;
        user.session = "s7";
        UserManager.getInstance().setUser(user);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ACCSClient.getAccsClient("default").getBoundUserId());
        assertNull(TaobaoRegister.getAlias());
        assertEquals(0, ACCSClient.getAccsClient("default").getSentRequests().size());
    }
}
