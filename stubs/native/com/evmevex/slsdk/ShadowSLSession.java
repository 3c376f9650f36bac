// Stand-in for the native slsdk library, which can't be had here: the session's natives, as a
// Robolectric shadow, a plain sign-in and call service.
package com.evmevex.slsdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(SLSession.class)
public class ShadowSLSession {

    private static long nextHandle = 1;

    @RealObject private SLSession real;
    private boolean loggedIn;

    @Implementation
    protected long _alloc() {
        return nextHandle++;
    }

    @Implementation
    protected void _login(long self, String account, String passwd, int type, String sip, Object callback) {
        loggedIn = !isEmpty(account) && !isEmpty(passwd);
        reply(callback, loggedIn, "account and password are needed");
    }

    @Implementation
    protected void _dial(long self, String account, int process, Object callback) {
        reply(callback, !isEmpty(account), "account is needed");
    }

    @Implementation
    protected void _call(long self, String caller, String callee, Object callback) {
        reply(callback, loggedIn && !isEmpty(callee), loggedIn ? "callee is needed" : "not logged in");
    }

    @Implementation
    protected void _close(long self) {
        loggedIn = false;
        ReflectionHelpers.callInstanceMethod(real, "onDisconnect");
    }

    @Implementation
    protected void _release(long self) {
        loggedIn = false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void reply(Object callback, boolean ok, String failure) {
        ((SLSession.Callback) callback).on(ok ? 0 : -1, ok ? "ok" : failure);
    }
}
