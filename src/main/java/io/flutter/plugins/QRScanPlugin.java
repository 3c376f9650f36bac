/*
 * Flutter plugin on channel "qrscan" that shows the camera preview in a Flutter texture and scans
 * every preview frame for a QR code in native code. onMethodCall dispatches each call by
 * reflection to a public method of the same name taking (Object, Result): start, close, torch and
 * autoFocus. start opens the camera and texture once and returns the texture id, and the preview
 * callback sends each decoded text back as a "scan" call with a "code" entry. close releases
 * camera and texture so start can run again, while torch and autoFocus act only while a camera is
 * open.
 */
package io.flutter.plugins;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry.Registrar;
import io.flutter.view.TextureRegistry;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class QRScanPlugin implements MethodCallHandler {

  static private final String CHANNEL = "qrscan";

  public static void registerWithRegistrar(Registrar registrar) {
    MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);
    channel.setMethodCallHandler(new QRScanPlugin(channel, registrar.textures()));
  }

  private final MethodChannel _channel;
  private final TextureRegistry texture;
  private TextureRegistry.SurfaceTextureEntry surfaceEntry = null;
  private SurfaceTexture surface = null;

  private Camera mCamera;
  /**
   * 300*450 = 135,000 bytes, the NV21 size of a 300x300 frame; the crop loop fills the first
   * 90,000 with luma rows, and the buffer is reused for every frame instead of allocating per
   * frame.
   */
  private final byte[] yuvCache = new byte[300*450];

  public QRScanPlugin(MethodChannel channel, TextureRegistry texture) {
    this._channel = channel;
    this.texture = texture;
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    try {
      // getMethod matches only public methods with exactly (Object, Result) parameters, so unknown
      // call names end in NoSuchMethodException and notImplemented.
      Method method = this.getClass().getMethod(call.method, Object.class, Result.class);
      if (method == null) {
        result.notImplemented();
      } else {
        method.invoke(this, call.arguments, result);
      }
    } catch (NoSuchMethodException e) {
      result.notImplemented();
    } catch (IllegalAccessException e) {
      result.error("INVOKE", e.getMessage(), null);
    } catch (InvocationTargetException e) {
      result.error("INVOKE", e.getMessage(), null);
    }
  }

  public void start(Object arguments, Result result) {
    // A second start while a texture exists returns the same id rather than opening the camera
    // again.
    if (this.surfaceEntry != null) {
      result.success(this.surfaceEntry.id());
      return;
    }

    mCamera = Camera.open();
    this.surfaceEntry = this.texture.createSurfaceTexture();
    this.surface = surfaceEntry.surfaceTexture();

    Camera.Parameters parameters = mCamera.getParameters();
    parameters.setPreviewSize(640, 480);
    parameters.setPreviewFormat(ImageFormat.NV21);
    // setRotation affects only captured JPEGs and setDisplayOrientation only the displayed
    // preview; neither rotates the frame bytes the preview callback receives.
    parameters.setRotation(90);
    mCamera.setParameters(parameters);
    mCamera.setDisplayOrientation(90);

    mCamera.setPreviewCallback((data, camera) -> {
        // Reads the size actually in effect rather than assuming the requested 640x480.
        Camera.Parameters p = camera.getParameters();
        int w = p.getPreviewSize().width;
        int h = p.getPreviewSize().height;

        int y;
        // Centers a 300x300 window in the Y plane: at 640x480, bx = 170 and by = 90, so rows 90 to
        // 389 are copied starting at 640*y+170; this requires both preview dimensions to be at
        // least 300.
        int bx = (w - 300) / 2;
        int by = (h - 300) / 2;
        int i = 0;
        for (y = by; y < by + 300; y++) {
            System.arraycopy(data, w * y + bx, yuvCache, i, 300); // 夹持法截取
            i += 300;
        }

        String str;
        // A non-null result is the decoded text; null means no code in this crop.
        str = _QrScan(yuvCache, 300, 300);
        if (str != null) {
            Map<String, String> scan = new HashMap<>();
            scan.put("code", str);
            this._channel.invokeMethod("scan", scan);
        }
    });

    try {
      // If attaching the texture fails, the exception is only printed; startPreview and the
      // success reply still follow.
      this.mCamera.setPreviewTexture(surface);
    } catch (IOException e) {
      e.printStackTrace();
    }
    this.mCamera.startPreview();
    
    result.success(this.surfaceEntry.id());
  }

  public void close(Object arguments, Result result) {
    if (this.surfaceEntry == null) {
        result.success(0);
        return;
    }

    if (this.mCamera != null) {
        // The callback is cleared before stopping and releasing so no frame is handed to a
        // released camera.
        this.mCamera.setPreviewCallback(null);
        this.mCamera.stopPreview();
        this.mCamera.release();
        this.mCamera = null;
    }
    if (this.surfaceEntry != null) {
        this.surfaceEntry.release();
        this.surfaceEntry = null;
        this.surface = null;
    }
      // Replies 0 whether or not anything was open.
      result.success(0);
}

  public void torch(Object arguments, Result result) {
      Map<String, Object> c = (Map<String, Object>)arguments;
      // With no "ctrl" key, unboxing the null in the comparison throws, which onMethodCall reports
      // as an INVOKE error; 0 turns the flash off and any other value turns on torch mode.
      Integer ctrl = (Integer)c.get("ctrl");
      if (this.mCamera != null) {
          Camera.Parameters parms = this.mCamera.getParameters();
          if (ctrl == 0) {
              parms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          } else  {
              parms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
          }
          this.mCamera.setParameters(parms);
      }
      result.success(0);
  }


  public void autoFocus(Object arguments, Result result) {
      if (this.mCamera != null) {
          // Cancels a running focus pass before starting a new one; the outcome is only logged and
          // Dart gets 0 right away, before focusing finishes.
          this.mCamera.cancelAutoFocus();
          this.mCamera.autoFocus(
                  (success, camera) -> Log.i("flutter", "auto focus: " + success)
          );
      }
      result.success(0);
  }




  private native String _QrScan(byte[] yuv, int w, int h);
}
