/*
 * Wraps a native session handle and loads the native library that SLPlayer's native methods also
 * resolve against. dial, login and call pass the handle and a wrapping callback to native code,
 * and the wrapper re-posts each (code, msg) result onto the main looper before invoking the
 * caller's callback. onDisconnect likewise posts to Notify on the main thread, and release frees
 * the native instance.
 */
package com.evmevex.slsdk;

import android.os.Handler;
import android.os.Looper;

public class SLSession {

    public interface Notify { void onDisconnect(); }

    public interface Callback {
        void on(int code, String msg);
    }

    static {
        // Runs when SLSession is first initialized; SLPlayer has no loader of its own, so its
        // native calls depend on this library already being loaded.
        System.loadLibrary("slsdk");
    }

    /**
     * Returns a fixed string; nothing is asked of the native side.
     */
    public String version() {
        return "V5.0.1(201910)";
    }

    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Native handle from _alloc, passed first to every native call until release.
     */
    private final long _ins;
    private final Notify _notify;

    public SLSession(Notify notify) {
        _notify = notify;
        _ins = _alloc();
    }

    public void release() {
        _release(_ins);
    }

    public void dial(String account, int process, Callback callback) {
        // The lambda, not the caller's callback, is handed to native code, so the result always
        // hops to the main thread; login and call use the same wrapping.
        _dial(_ins, account, process, (Callback) (code, msg) -> {
            _mainHandler.post(() -> {
                callback.on(code, msg);
            });
        });
    }

    public void login(String account, String passwd, int type, String sip, Callback callback) {
        _login(_ins, account, passwd, type, sip, (Callback) (code, msg) -> {
            _mainHandler.post(() -> {
                callback.on(code, msg);
            });
        });
    }

    public void call(String caller, String callee, Callback callback) {
        _call(_ins, caller, callee, (Callback) (code, msg) -> {
            _mainHandler.post(() -> {
                callback.on(code, msg);
            });
        });
    }

    /**
     * Calls _close with the same handle; only release pairs with _alloc.
     */
    public void close() {
        _close(_ins);
    }

    private void onDisconnect() {
        _mainHandler.post(() -> {
            _notify.onDisconnect();
        });

    }

    private native long _alloc();
    private native void _dial(long self, String account, int process, Object callback);
    private native void _login(long self, String account, String passwd, int type, String sip, Object callback);
    private native void _call(long self, String caller, String callee, Object callback);
    private native void _release(long self);
    private native void _close(long self);
}
