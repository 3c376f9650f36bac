package io.flutter.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import com.evmevex.slsdk.SLSession;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * The host's part of the app, with Robolectric as the Android host: it registers both plug-ins as
 * the app does, then sends the Dart calls of the file named by -Dcalls (example/calls.txt where
 * none is named), one a line, and prints each reply and each call that reaches Dart.
 *
 * <pre>
 * CHANNEL METHOD key=value ...   a call on the channel; whole numbers go as Integer, the rest as String
 * camera FILE                    shows the picture FILE to the camera that qrscan's start opened
 * session METHOD key=value ...   login, dial, call, close, release or version on one SLSession
 * gallery DIR                    copies the pictures that the gallery holds into DIR
 * </pre>
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final PluginRegistry.Registrar registrar = new PluginRegistry.Registrar();
    private final SLSession session = new SLSession(() -> System.out.println("  session: disconnected"));

    @Test
    public void run() throws Exception {
        QRScanPlugin.registerWithRegistrar(registrar);
        SLPlayerPlugin.registerWithRegistrar(activity, activity, registrar);
        registrar.messenger().setDart((channel, method, arguments) ->
                System.out.println("  to Dart: " + channel + " " + method + " " + arguments));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println(line);
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "camera": show(new File(words[1])); break;
                case "session": callSession(words[1], arguments(words)); break;
                case "gallery": copyGallery(new File(words[1])); break;
                default:
                    registrar.messenger().handler(words[0])
                            .onMethodCall(new MethodCall(words[1], arguments(words)), printer);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Map<String, Object> arguments(String[] words) {
        Map<String, Object> arguments = new HashMap<>();
        for (String word : Arrays.copyOfRange(words, 2, words.length)) {
            String key = word.substring(0, word.indexOf('=')), value = word.substring(word.indexOf('=') + 1);
            arguments.put(key, value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value);
        }
        return arguments;
    }

    private final MethodChannel.Result printer = new MethodChannel.Result() {
        @Override public void success(Object result) { System.out.println("  reply: " + result); }
        @Override public void error(String code, String message, Object details) {
            System.out.println("  error: " + code + " " + message);
        }
        @Override public void notImplemented() { System.out.println("  notImplemented"); }
    };

    /** The device's part: the picture's luma centred in a 640x480 NV21 preview frame. */
    private void show(File picture) throws Exception {
        BufferedImage image = ImageIO.read(picture);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, 640 * 480, (byte) 255);
        int left = (640 - image.getWidth()) / 2, top = (480 - image.getHeight()) / 2;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getRGB(x, y);
                int luma = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                frame[(top + y) * 640 + left + x] = (byte) luma;
            }
        }
        Camera camera = ReflectionHelpers.getField(registrar.messenger().handler("qrscan"), "mCamera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private void callSession(String method, Map<String, Object> a) {
        SLSession.Callback callback = (code, msg) -> System.out.println("  callback: " + code + " " + msg);
        switch (method) {
            case "login": session.login(text(a, "account"), text(a, "passwd"), (Integer) a.getOrDefault("type", 0), text(a, "sip"), callback); break;
            case "dial": session.dial(text(a, "account"), (Integer) a.getOrDefault("process", 0), callback); break;
            case "call": session.call(text(a, "caller"), text(a, "callee"), callback); break;
            case "close": session.close(); break;
            case "release": session.release(); break;
            case "version": System.out.println("  version: " + session.version()); break;
            default: System.out.println("  no such session call");
        }
    }

    private static String text(Map<String, Object> a, String key) {
        return a.containsKey(key) ? a.get(key).toString() : null;
    }

    private static void copyGallery(File dir) throws Exception {
        dir.mkdirs();
        File[] pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        for (File picture : pictures == null ? new File[0] : pictures) {
            Files.copy(picture.toPath(), new File(dir, picture.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("  copied: " + new File(dir, picture.getName()));
        }
    }
}
