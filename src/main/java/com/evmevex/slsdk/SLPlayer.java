/*
 * Wraps one native player instance: the constructor allocates a native handle bound to the given
 * Surface, and each public method passes that handle to its native counterpart. Results of start
 * and the events handled by the private on* methods are posted to the main looper before reaching
 * the caller, and events carry the id given at construction. release frees the native instance and
 * then the Surface, so no other method should be called after it.
 */
package com.evmevex.slsdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;

public class SLPlayer {

    public interface Notify {
        void onStopPlayer(long texture);
        void onCapture(Bitmap bitmap);
        void onDisplayTime(long texture, long dt);
    }

    /**
     * Main-looper handler, so Notify methods and start callbacks run on the UI thread whatever
     * thread produced the event.
     */
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());
    private final Surface _surface;
    /**
     * Echoed back in onStopPlayer and onDisplayTime so one Notify shared by several players can
     * tell them apart; SLPlayerPlugin passes a texture id, or -1 for its talk player.
     */
    private final long _id;
    private final long _ins;
    private final Notify _notify;

    public SLPlayer(long id, Surface surface, Notify notify) {
        _surface = surface;
        _id = id;
        // surface may be null, which SLPlayerPlugin does for its talk player; release checks for
        // that.
        _ins = _alloc(surface);
        _notify = notify;
    }

    public void release() {
        _release(_ins);
        if (this._surface != null)
            this._surface.release();
    }

    public void _stop() { _stop(_ins); }
    public void start(String uri, SLSession.Callback callback) {
        _start(_ins, uri, (SLSession.Callback) (code, msg) -> {
            _mainHandler.post(() -> callback.on(code, msg));
        });
    }

    public void ctrlVoice(int voice) {
        _ctrlVoice(_ins, voice);
    }

    public void capture() {
        _capture(_ins);
    }

    public long speed() { return _speed(_ins); }



    private void onDisconnect() {
        _mainHandler.post(() -> {
            _notify.onStopPlayer(_id);
        });
    }

    private void onDisplayTime(long t) {
        _mainHandler.post(() -> {
            _notify.onDisplayTime(_id, t);
        });
    }
    /**
     * RGB_565 uses 2 bytes per pixel, so data must hold at least width*height*2 bytes (640x480
     * needs 614,400) or copyPixelsFromBuffer throws; only delivery of the finished bitmap is
     * posted.
     */
    private void onYUVData(byte[] data, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
        _mainHandler.post(() -> {
            _notify.onCapture(bitmap);
        });
    }


    private native long _alloc(Object surface);
    private native void _release(long self);
    private native void _stop(long self);
    private native void _start(long self, String uri, Object callback);
    private native void _ctrlVoice(long self, int mute);
    private native void _capture(long self);
    private native long _speed(long self);
}
