/*
 * Drives QRScanPlugin through the qrscan channel as Dart would, using DartSide to send calls and
 * collect both replies and the calls that reach Dart. The camera the plugin opened is read from
 * its mCamera field by reflection. It is then inspected, or fed preview frames, through
 * Robolectric's ShadowCamera. A custom shadow makes the first open fail. Each test registers a
 * fresh plugin in register(), so no test inherits a camera from another.
 */
package io.flutter.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QRScanPluginTest {

    private final DartSide dart = new DartSide();

    @Before
    public void register() {
        QRScanPlugin.registerWithRegistrar(dart.registrar);
    }

    /**
     * Reads the plugin's mCamera field by name, so renaming that field breaks every test that
     * calls this.
     */
    private Camera camera() {
        return ReflectionHelpers.getField(dart.registrar.messenger().handler("qrscan"), "mCamera");
    }

    @Test
    public void startPreviewsOnATextureAndRepliesItsIdAgain() {
        Object id = dart.send("qrscan", "start");
        assertEquals(id, dart.send("qrscan", "start"));
        // The preview is expected at 640x480 in NV21, the layout the frame test builds by hand.
        Camera.Parameters parameters = camera().getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    /** A camera that another app holds the first time it is opened. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        /**
         * Static, so it is set from the test before the plugin opens the camera; open clears it on
         * the first failure, so exactly one open fails.
         */
        static boolean busy;

        @Implementation
        protected static Camera open() {
            if (busy) {
                busy = false;
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void startOpensTheCameraOnceItIsNoLongerBusy() {
        ShadowBusyCamera.busy = true;
        // The failed open is replied as error code INVOKE, and the next start must open the camera
        // rather than stay failed.
        assertEquals("error INVOKE", dart.send("qrscan", "start"));
        dart.send("qrscan", "start");
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void aCodeAtTheCentreOfAFrameReachesDartAndABlankFrameNothing() throws Exception {
        dart.send("qrscan", "start");
        // 640*480*3/2 = 460800 bytes: 307200 luma bytes, then 153600 chroma bytes; filling all
        // with 255 gives a white frame holding no code.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        shadowOf(camera()).invokePreviewCallback(frame);
        assertEquals(0, dart.calls.size());

        // A 200x200 code at x 220, y 140 is centred in the 640x480 luma plane: (640-200)/2 = 220
        // and (480-200)/2 = 140. Only dark modules are written, as 0, over the white frame.
        BitMatrix code = new QRCodeWriter().encode("door 7", BarcodeFormat.QR_CODE, 200, 200);
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (code.get(x, y)) frame[(140 + y) * 640 + 220 + x] = 0;
        shadowOf(camera()).invokePreviewCallback(frame);
        assertEquals("scan", dart.calls.get(0).method);
        assertEquals(Map.of("code", "door 7"), dart.calls.get(0).arguments);
    }

    @Test
    public void torchTurnsTheFlashOnAndOff() {
        // Before start there is no camera, yet torch still replies 0.
        assertEquals(0, dart.send("qrscan", "torch", "ctrl", 1));
        dart.send("qrscan", "start");
        dart.send("qrscan", "torch", "ctrl", 1);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(0, dart.send("qrscan", "torch", "ctrl", 0));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void autoFocusAsksTheCameraForFocus() {
        dart.send("qrscan", "start");
        assertEquals(0, dart.send("qrscan", "autoFocus"));
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
    }

    @Test
    public void closeReleasesTheCameraAndRepliesZeroBeforeStartAndTwice() {
        assertEquals(0, dart.send("qrscan", "close"));
        dart.send("qrscan", "start");
        // Held in a local so the camera can still be checked for release once close has run.
        Camera camera = camera();
        assertEquals(0, dart.send("qrscan", "close"));
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(0, dart.send("qrscan", "close"));
    }

    @Test
    public void aMethodThePluginLacksIsNotImplemented() {
        // zoom stands for any method the channel does not handle.
        assertEquals("notImplemented", dart.send("qrscan", "zoom"));
    }
}
