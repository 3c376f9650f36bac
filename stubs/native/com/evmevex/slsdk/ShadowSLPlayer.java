// Stand-in for the native slsdk library, which can't be had here: the player's natives, as a
// Robolectric shadow. A stream is the resource at its uri; a picture played on a player with a
// surface is the frame that the device shows.
package com.evmevex.slsdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import javax.imageio.ImageIO;

@Implements(SLPlayer.class)
public class ShadowSLPlayer {

    private static long nextHandle = 1;

    @RealObject private SLPlayer real;
    private boolean hasSurface;
    private BufferedImage frame;
    private long delivered;
    private int voice;

    @Implementation
    protected long _alloc(Object surface) {
        hasSurface = surface != null;
        return nextHandle++;
    }

    @Implementation
    protected void _start(long self, String uri, Object callback) {
        byte[] data;
        try (InputStream in = new URL(uri).openStream()) {
            data = in.readAllBytes();
        } catch (IOException e) {
            ((SLSession.Callback) callback).on(-1, e.getMessage());
            return;
        }
        delivered = data.length;
        ((SLSession.Callback) callback).on(0, "ok");
        try {
            frame = hasSurface ? ImageIO.read(new ByteArrayInputStream(data)) : null;
        } catch (IOException e) {
            frame = null;
        }
        if (frame != null) {
            ReflectionHelpers.callInstanceMethod(real, "onDisplayTime", ClassParameter.from(long.class, 0L));
        }
    }

    @Implementation
    protected void _capture(long self) {
        if (frame == null) return;
        int w = frame.getWidth(), h = frame.getHeight();
        byte[] rgb565 = new byte[w * h * 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = frame.getRGB(x, y);
                int p = ((c >> 8) & 0xf800) | ((c >> 5) & 0x07e0) | ((c >> 3) & 0x001f);
                rgb565[(y * w + x) * 2] = (byte) p;
                rgb565[(y * w + x) * 2 + 1] = (byte) (p >> 8);
            }
        }
        ReflectionHelpers.callInstanceMethod(real, "onYUVData", ClassParameter.from(byte[].class, rgb565),
                ClassParameter.from(int.class, w), ClassParameter.from(int.class, h));
    }

    @Implementation
    protected long _speed(long self) {
        return delivered;
    }

    @Implementation
    protected void _ctrlVoice(long self, int mute) {
        voice = mute;
    }

    @Implementation
    protected void _stop(long self) {
        frame = null;
        delivered = 0;
        ReflectionHelpers.callInstanceMethod(real, "onDisconnect");
    }

    @Implementation
    protected void _release(long self) {
        frame = null;
    }
}
