package com.weltezo.android.host;

import com.weltezo.android.message.ChatPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Prepares two users who can chat, against the shared server stand-in (127.0.0.1:18080, as AppHost): both
 * register by phone through the app's API, A publishes a post, B comments on it, A replies to B's response,
 * which makes them friends with a chat session. -Dphones=PHONE_A,PHONE_B. Not part of the test suite:
 *
 *     mvn -q test -Dtest=ChatSetup -Dphones=13900000001,13900000002
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppHost.SharedServerApplication.class)
public class ChatSetup {

    @Test
    public void run() throws Exception {
        String[] phones = System.getProperty("phones", "13900000001,13900000002").split(",");
        ChatPair pair = ChatPair.friends(phones[0].trim(), phones[1].trim());
        System.out.println("== friends: A " + pair.a.userId + " (" + phones[0] + "), B " + pair.b.userId + " (" + phones[1] + ")");
    }
}
