/*
 * Checks SLSession's replies from the Java side. Each test records callback codes and the
 * disconnect notice into one list, and replies() idles Robolectric's main looper before returning
 * that list. An assertion made before idling therefore shows whether a reply was queued on the
 * looper or given during the call itself.
 */
package com.evmevex.slsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SLSessionTest {

    /**
     * Both listeners below write here, so the order of entries is the order in which replies and
     * the disconnect notice ran.
     */
    private final List<String> seen = new ArrayList<>();
    private final SLSession session = new SLSession(() -> seen.add("disconnect"));
    private final SLSession.Callback callback = (code, msg) -> seen.add(String.valueOf(code));

    /** Idles the main looper, where every reply arrives, and gives what was seen. */
    private List<String> replies() {
        shadowOf(Looper.getMainLooper()).idle();
        return seen;
    }

    @Test
    public void loginRepliesOnTheMainLooper() {
        session.login("alice", "secret", 0, "sip", callback);
        // Still empty before idling: login's reply is posted to the main looper, not delivered
        // inside the login call.
        assertEquals(List.of(), seen);
        assertEquals(List.of("0"), replies());
    }

    @Test
    public void dialReplies() {
        session.dial("alice", 1, callback);
        assertEquals(List.of("0"), replies());
    }

    @Test
    public void callRepliesAfterLogin() {
        session.login("alice", "secret", 0, "sip", callback);
        session.call("alice", "bob", callback);
        // login and call each add "0", in call order; call is made after login because the
        // expected success depends on being signed in.
        assertEquals(List.of("0", "0"), replies());
    }

    @Test
    public void closeReachesNotifyOnDisconnect() {
        session.close();
        assertEquals(List.of(), seen);
        assertEquals(List.of("disconnect"), replies());
        // After release the session still answers version, with the fixed text below.
        session.release();
        assertEquals("V5.0.1(201910)", session.version());
    }
}
